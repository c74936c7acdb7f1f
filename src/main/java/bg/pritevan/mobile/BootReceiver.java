/*
 * Starts PriteVanNotifyService as a foreground service on any broadcast it receives, but only when
 * a saved session cookie contains pritevan_session=. The action is not checked, so both boot and
 * the service's own restart alarm reach this path.
 */
package bg.pritevan.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("pritevan_prefs", Context.MODE_PRIVATE);
        String cookie = prefs.getString("session_cookie", "");
        if (cookie == null || !cookie.contains("pritevan_session=")) {
            return;
        }

        Intent serviceIntent = new Intent(context, PriteVanNotifyService.class);
        try {
            context.startForegroundService(serviceIntent);
        } catch (Throwable ignored) {
        }
    }
}
