/*
 * Stores an app-icon badge count in the app's private preferences and pushes it to the home screen
 * through several launcher-specific channels. applyBadge clamps the count, saves it under the key
 * getSavedBadge reads, then tries a generic badge broadcast, a launcher content-provider call and
 * a second launcher broadcast. Each attempt sits in its own try block, so a launcher that lacks
 * one channel does not stop the others.
 */
package bg.pritevan.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class BadgeHelper {
    private static final String PREF_NAME = "pritevan_prefs";
    private static final String KEY_BADGE = "badge_count";

    private BadgeHelper() {}

    public static int getSavedBadge(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_BADGE, 0);
    }

    /**
     * Negative counts become 0. apply() updates the in-memory preferences at once and writes to
     * disk in the background, so getSavedBadge sees the new value right away.
     */
    public static void applyBadge(Context ctx, int count) {
        int safeCount = Math.max(0, count);
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_BADGE, safeCount).apply();

        String packageName = ctx.getPackageName();
        // Each channel names MainActivity as the badged component, together with the package.
        String className = MainActivity.class.getName();

        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", safeCount);
            intent.putExtra("badge_count_package_name", packageName);
            intent.putExtra("badge_count_class_name", className);
            ctx.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }

        try {
            Bundle extras = new Bundle();
            extras.putString("package", packageName);
            extras.putString("class", className);
            extras.putInt("badgenumber", safeCount);
            ctx.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extras);
        } catch (Throwable ignored) {
        }

        try {
            Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", className);
            // The badge is shown only when the count is above 0, so 0 hides it; the count itself
            // is sent as text.
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", safeCount > 0);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(safeCount));
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName);
            ctx.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }
}
