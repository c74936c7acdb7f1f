package bg.pritevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import bg.pritevan.stub.PriteVanServerStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of PriteVan Mobile, run against the server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PriteVanMobileTest {
    private PriteVanServerStub server;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new PriteVanServerStub();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pritevan_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("server_base", " " + server.base() + "/ ").apply();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void pageFinished(MainActivity activity) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    /** Creates the service as the system would for this intent, with its 15 s schedule held idle. */
    private static PriteVanNotifyService startService(Intent intent) throws Exception {
        PriteVanNotifyService service = Robolectric.buildService(PriteVanNotifyService.class, intent).create().get();
        Field running = PriteVanNotifyService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(service, false);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private Intent serviceIntent(String action) {
        return new Intent(app, PriteVanNotifyService.class).setAction(action);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String alertText(int id, String key) {
        return shadowOf(notifications).getNotification(id).extras.getCharSequence(key).toString();
    }

    @Test
    public void openingTheAppShowsTheWebAppAndHandsTheSessionToTheServiceWhichPollsAtOnce() throws Exception {
        server.addTask("Задача", null, null, null, null, "calendar", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(server.base(), loadedUrl(activity));

        pageFinished(activity);
        assertEquals("", prefs.getString("session_cookie", null));
        assertNull(shadowOf(app).getNextStartedService());

        CookieManager.getInstance().setCookie(server.base(), server.login());
        pageFinished(activity);
        assertTrue(prefs.getString("session_cookie", "").startsWith("pritevan_session="));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PriteVanNotifyService.ACTION_POLL_NOW, started.getAction());

        startService(started);
        await(() -> prefs.getLong("last_notif_id", -1L) == 1L);
        assertEquals(1, BadgeHelper.getSavedBadge(app));
    }

    @Test
    public void notificationTabOpensInTheWebAppAlsoWhenAlreadyOpen() {
        Intent open = new Intent(app, MainActivity.class).putExtra("target_tab", "leave");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(server.base() + "/?tab=leave", loadedUrl(controller.get()));

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("target_tab", "calendar"));
        assertEquals(server.base() + "/?tab=calendar", loadedUrl(controller.get()));
    }

    @Test
    public void testNotificationMenuItemPostsNotification9999WithTheBadge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(MainActivity.MENU_TEST_NOTIFY));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PriteVanNotifyService.ACTION_TEST_NOTIFY, started.getAction());

        startService(started);
        assertNotNull(shadowOf(notifications).getNotification(9999));
        assertEquals(1, BadgeHelper.getSavedBadge(app));
    }

    @Test
    public void serverAddressDialogSavesTheTrimmedAddressAndEmptyFallsBackToTheDefault() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SERVER_BASE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(server.base(), input.getText().toString());
        input.setText("  http://127.0.0.1:8080/ ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080/", prefs.getString("server_base", null));
        assertEquals("http://127.0.0.1:8080", loadedUrl(activity));

        shadowOf(activity).clickMenuItem(MainActivity.MENU_SERVER_BASE);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PriteVanNotifyService.DEFAULT_SERVER_BASE, prefs.getString("server_base", null));
        assertEquals(PriteVanNotifyService.DEFAULT_SERVER_BASE, loadedUrl(activity));
        assertTrue(loadedUrl(activity).startsWith("https://"));
    }

    @Test
    public void bootStartsTheServiceOnlyWithASession() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("session_cookie", server.login()).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PriteVanNotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void firstPollSetsTheBaselineThenNewTasksBecomeNotificationsThatOpenTheirTab() throws Exception {
        server.addTask("Стара задача", "вече видяна", null, null, null, "calendar", true);
        server.addTask("Приключена", null, null, null, null, null, false);
        prefs.edit().putString("session_cookie", server.login()).apply();
        PriteVanNotifyService service = startService(serviceIntent(PriteVanNotifyService.ACTION_POLL_NOW));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        await(() -> prefs.getLong("last_notif_id", -1L) == 2L);
        assertEquals(1, BadgeHelper.getSavedBadge(app));
        assertNull(shadowOf(notifications).getNotification(2001));

        server.addTask("Ремонт на покрив", "Спешно", "Иван", "София", "Петър", "tasks", true);
        server.addTask(null, null, "Мария", "Пловдив", "Георги, Стоян", "leave", true);
        server.addTask(" ", null, null, null, null, null, true);
        service.onStartCommand(serviceIntent(PriteVanNotifyService.ACTION_POLL_NOW), 0, 2);
        await(() -> prefs.getLong("last_notif_id", -1L) == 5L);
        assertEquals(4, BadgeHelper.getSavedBadge(app));
        assertEquals("Ремонт на покрив", alertText(2003, Notification.EXTRA_TITLE));
        assertEquals("Спешно", alertText(2003, Notification.EXTRA_TEXT));
        assertEquals("Ново известие в PriteVan", alertText(2004, Notification.EXTRA_TITLE));
        assertEquals("Клиент: Мария • Пловдив • Георги, Стоян", alertText(2004, Notification.EXTRA_TEXT));
        assertEquals("Ново известие в PriteVan", alertText(2005, Notification.EXTRA_TITLE));
        assertEquals("Отворете PriteVan за подробности.", alertText(2005, Notification.EXTRA_TEXT));

        shadowOf(notifications).getNotification(2004).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(server.base() + "/?tab=leave", loadedUrl(activity));
    }

    @Test
    public void expiredSessionRemovesTheCookieZeroesTheBadgeAndStopsTheService() throws Exception {
        BadgeHelper.applyBadge(app, 3);
        prefs.edit().putString("session_cookie", "pritevan_session=expired").apply();
        PriteVanNotifyService service = startService(serviceIntent(PriteVanNotifyService.ACTION_POLL_NOW));
        await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(prefs.getString("session_cookie", null));
        assertEquals(0, BadgeHelper.getSavedBadge(app));
    }

    @Test
    public void swipedAwayWithASessionRestartsTheServiceThroughBootReceiver4sLater() throws Exception {
        PriteVanNotifyService service = startService(serviceIntent(null));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        service.onTaskRemoved(new Intent());
        assertNull(alarms.peekNextScheduledAlarm());

        prefs.edit().putString("session_cookie", server.login()).apply();
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 4000, alarm.getTriggerAtMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PriteVanNotifyService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void badgeIsNeverSavedBelowZeroAndItsBroadcastNamesMainActivity() {
        BadgeHelper.applyBadge(app, -2);
        assertEquals(0, BadgeHelper.getSavedBadge(app));
        Intent badge = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) badge = sent;
        }
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
