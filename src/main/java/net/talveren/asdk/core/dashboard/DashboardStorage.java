/*
 * Wraps one private SharedPreferences file in static get, put and remove calls keyed by string; a
 * read of an absent key returns null, and each write is committed before the method returns.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store of the dashboard (pending image paths "image0".."image4").
 */
public final class DashboardStorage {
    /**
     * Name of the backing preferences file; changing it leaves values stored under the old name
     * unreachable.
     */
    private static final String PREFS_NAME = "gree_dashboard_storage";

    private DashboardStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit() writes synchronously, so this blocks the calling thread on disk I/O; its
        // boolean result is ignored.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
