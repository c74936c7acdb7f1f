/*
 * Runs a foreground service that polls the server for new notifications, posts them on a
 * high-importance channel and updates the icon badge through BadgeHelper. onCreate creates both
 * channels, enters the foreground and schedules pollServerOnce on a single-thread executor;
 * onStartCommand runs a test alert or an immediate poll on that same thread. The preferences file
 * is shared with BootReceiver and BadgeHelper: the session cookie gates all work, and
 * last_notif_id holds the newest id already handled. A 401 or 403 clears the cookie and stops the
 * service, and onTaskRemoved schedules a restart broadcast.
 */
package bg.pritevan.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriteVanNotifyService extends Service {
    /**
     * Used when the server_base preference is missing or blank; see serverBase.
     */
    public static final String DEFAULT_SERVER_BASE = "https://203.0.113.10:5050";
    public static final String CHANNEL_SERVICE = "pritevan_service_quiet";
    /**
     * Once a channel exists, the system keeps its importance, sound and vibration, so changes to
     * those in ensureChannels only take effect under a new id.
     */
    public static final String CHANNEL_ALERTS = "pritevan_alerts_v2";
    public static final String ACTION_POLL_NOW = "bg.pritevan.mobile.ACTION_POLL_NOW";
    public static final String ACTION_TEST_NOTIFY = "bg.pritevan.mobile.ACTION_TEST_NOTIFY";

    private static final int FOREGROUND_ID = 1001;
    private ScheduledExecutorService scheduler;
    /**
     * Volatile because it is written on the main thread and read on the executor thread. It is
     * cleared in onDestroy so that a run already queued does nothing.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels(this);
        startForegroundSafe();
        running = true;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First poll after 2 s, then 15 s after each poll finishes. Fixed delay means a slow
        // request (up to 8 s connect plus 8 s read) pushes later polls back instead of stacking
        // them.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    pollServerOnce();
                }
            }
        }, 2, 15, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeating these on every start is harmless: creating a channel with an existing id only
        // updates its name and description, and startForeground reuses FOREGROUND_ID.
        ensureChannels(this);
        startForegroundSafe();
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_TEST_NOTIFY.equals(action)) {
                // The test alert shows at least 1 even when the saved badge is 0, and that value
                // is then saved back.
                int badge = Math.max(1, BadgeHelper.getSavedBadge(this));
                postAlertNotification(9999, "PriteVan — Тестово известие", "Фоновите известия със звук и брояч работят отлично!", "calendar", badge);
                BadgeHelper.applyBadge(this, badge);
            } else if (ACTION_POLL_NOW.equals(action) && scheduler != null && !scheduler.isShutdown()) {
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        pollServerOnce();
                    }
                });
            }
        }
        // The system recreates the service after killing it and redelivers a null intent, which
        // the null check above allows.
        return START_STICKY;
    }

    private void startForegroundSafe() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Notification notif = new Notification.Builder(this, CHANNEL_SERVICE)
                .setContentTitle("PriteVan")
                .setContentText("Фоновите известия за задачи и молби са активни")
                .setSmallIcon(R.drawable.ic_stat_pritevan)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build();

        // On Q and later the data-sync type is passed. If that call throws, the two-argument form
        // is tried, and a second failure is swallowed so onCreate still goes on to schedule
        // polling.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_ID, notif);
            }
        } catch (Throwable ignored) {
            try {
                startForeground(FOREGROUND_ID, notif);
            } catch (Throwable ignored2) {
            }
        }
    }

    public static void ensureChannels(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Channel for the persistent foreground notification: minimum importance, silent, no
        // badge, no lights or vibration.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE,
                "PriteVan фонова връзка",
                NotificationManager.IMPORTANCE_MIN
        );
        serviceChannel.setDescription("Поддържа връзката със сървъра на PriteVan за получаване на известия");
        serviceChannel.setShowBadge(false);
        serviceChannel.enableLights(false);
        serviceChannel.enableVibration(false);
        serviceChannel.setSound(null, null);
        manager.createNotificationChannel(serviceChannel);

        NotificationChannel alerts = new NotificationChannel(
                CHANNEL_ALERTS,
                "PriteVan Задачи и Известия",
                NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription("Нови задачи, прикачени ремонти, молби за отпуск и болнични");
        alerts.setShowBadge(true);
        alerts.enableLights(true);
        alerts.setLightColor(Color.parseColor("#2563EB"));
        alerts.enableVibration(true);
        // Durations in milliseconds: no wait, 350 on, 150 off, 350 on.
        alerts.setVibrationPattern(new long[]{0, 350, 150, 350});
        alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        alerts.setSound(soundUri,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );

        manager.createNotificationChannel(alerts);
    }

    /**
     * A null or blank value falls back to the default. Surrounding spaces and every trailing slash
     * are removed, so a stored "…:5050// " becomes "…:5050", and appending "/api/…" never yields a
     * double slash.
     */
    static String serverBase(SharedPreferences prefs) {
        String serverBase = prefs.getString("server_base", DEFAULT_SERVER_BASE);
        if (serverBase == null || serverBase.trim().isEmpty()) {
            serverBase = DEFAULT_SERVER_BASE;
        }
        String base = serverBase.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private void pollServerOnce() {
        SharedPreferences prefs = getSharedPreferences("pritevan_prefs", Context.MODE_PRIVATE);
        String cookie = prefs.getString("session_cookie", "");
        if (cookie == null || !cookie.contains("pritevan_session=")) {
            return;
        }

        String base = serverBase(prefs);
        // -1 means no id has been recorded yet. The first successful poll only stores the server's
        // latest id and posts nothing, so older notifications are not replayed.
        long lastNotifId = prefs.getLong("last_notif_id", -1L);
        HttpURLConnection conn = null;
        // Any exception (network failure, timeout, malformed JSON) is swallowed, so the round ends
        // quietly and last_notif_id keeps whatever was already written.
        try {
            URL url = new URL(base + "/api/notifications/tasks?since_id=" + lastNotifId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "PriteVanAndroid/1.0");

            int code = conn.getResponseCode();
            // The session is no longer accepted. Removing the cookie stops later polls and
            // BootReceiver restarts, the badge is cleared, and the service stops itself.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                prefs.edit().remove("session_cookie").apply();
                BadgeHelper.applyBadge(this, 0);
                stopSelf();
                return;
            }
            // Other non-200 codes skip this round without touching last_notif_id, so the next poll
            // asks for the same range again.
            if (code != HttpURLConnection.HTTP_OK) {
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            JSONObject root = new JSONObject(builder.toString());
            long latestId = root.optLong("latest_id", lastNotifId);
            // badge_count is used first, then open_tasks_count, then 0. The badge is applied
            // before the first-run check, so it updates even on the baseline poll.
            int badgeCount = root.optInt("badge_count", root.optInt("open_tasks_count", 0));
            BadgeHelper.applyBadge(this, badgeCount);

            if (lastNotifId < 0) {
                prefs.edit().putLong("last_notif_id", latestId).apply();
                return;
            }

            JSONArray notifications = root.optJSONArray("notifications");
            // maxSeen tracks the highest item id, so last_notif_id advances even when an item's id
            // exceeds the server's latest_id.
            long maxSeen = lastNotifId;
            if (notifications != null && notifications.length() > 0) {
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject item = notifications.optJSONObject(i);
                    if (item == null) continue;
                    long notifId = item.optLong("id", 0L);
                    if (notifId > maxSeen) {
                        maxSeen = notifId;
                    }

                    String title = item.optString("title", "Ново известие в PriteVan").trim();
                    if (title.isEmpty()) title = "Ново известие в PriteVan";

                    String body = item.optString("body", "").trim();
                    // An empty body is built from client, location and employees, joined with " •
                    // ". For example, only a location and employees gives "location • employees",
                    // and none of the three gives a fixed prompt.
                    if (body.isEmpty()) {
                        StringBuilder bodyBuilder = new StringBuilder();
                        String clientName = item.optString("client_name", "").trim();
                        String location = item.optString("location", "").trim();
                        String employees = item.optString("assigned_employees", "").trim();
                        if (!clientName.isEmpty()) {
                            bodyBuilder.append("Клиент: ").append(clientName);
                        }
                        if (!location.isEmpty()) {
                            if (bodyBuilder.length() > 0) bodyBuilder.append(" • ");
                            bodyBuilder.append(location);
                        }
                        if (!employees.isEmpty()) {
                            if (bodyBuilder.length() > 0) bodyBuilder.append(" • ");
                            bodyBuilder.append(employees);
                        }
                        if (bodyBuilder.length() > 0) {
                            body = bodyBuilder.toString();
                        } else {
                            body = "Отворете PriteVan за подробности.";
                        }
                    }

                    String targetTab = item.optString("target_tab", "calendar");
                    // Maps the id into 2000..21999 so that different notifications get separate
                    // slots. For example, id 45123 gives 2000 + 5123 = 7123. Ids 20000 apart share
                    // a slot and replace each other, and FOREGROUND_ID 1001 is never hit.
                    int notifyId = 2000 + (int) (Math.abs(notifId) % 20000);
                    // Each posted alert carries a count of at least 1, even when the server
                    // reports 0 open items.
                    postAlertNotification(notifyId, title, body, targetTab, Math.max(1, badgeCount));
                }
                if (maxSeen > latestId) {
                    latestId = maxSeen;
                }
            }
            // last_notif_id only moves forward; a server latest_id below the stored value is
            // ignored.
            if (latestId > lastNotifId) {
                prefs.edit().putLong("last_notif_id", latestId).apply();
            }
        } catch (Throwable ignored) {
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // returns above.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The notification id doubles as the PendingIntent request code. Each notification therefore
     * keeps its own target_tab extra instead of FLAG_UPDATE_CURRENT overwriting one shared intent.
     */
    public void postAlertNotification(int id, String title, String content, String targetTab, int badge) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (targetTab != null && !targetTab.isEmpty()) {
            intent.putExtra("target_tab", targetTab);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, flags);

        Bitmap largeIconBitmap = null;
        // If the launcher bitmap cannot be decoded, the notification is posted without a large
        // icon.
        try {
            largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        } catch (Throwable ignored) {}

        // The count attached to the notification is never below 1.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_pritevan)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new Notification.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setNumber(Math.max(1, badge))
                .setColor(Color.parseColor("#1D4ED8"))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(contentIntent);

        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }

        manager.notify(id, builder.build());
    }

    /**
     * When the app's task is removed and a session cookie exists, a one-shot wake-up alarm is set
     * for 4 s later; it broadcasts to BootReceiver, which starts the service again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SharedPreferences prefs = getSharedPreferences("pritevan_prefs", Context.MODE_PRIVATE);
        String cookie = prefs.getString("session_cookie", "");
        if (cookie != null && cookie.contains("pritevan_session=")) {
            try {
                Intent restartIntent = new Intent(this, BootReceiver.class);
                restartIntent.setAction("bg.pritevan.mobile.ACTION_RESTART_SERVICE");
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 777, restartIntent, flags);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 4000, pendingIntent);
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before shutdownNow, so a run that is already dequeued skips polling.
        // shutdownNow drops queued runs and interrupts the running one.
        running = false;
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only in the started state.
        return null;
    }
}
