/*
 * Wraps a private SharedPreferences file, either the default one or a named one, holding strings
 * and longs. Writes use apply, so they are visible in memory at once and reach disk later.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value pairs in SharedPreferences.
 */
public class LocalStorage {

    private static final String DEFAULT_NAME = "gree_local_storage";
    private final SharedPreferences mPrefs;

    public LocalStorage(Context context) {
        this(context, DEFAULT_NAME);
    }

    public LocalStorage(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Returns null for a missing key; a key stored as another type makes this throw
        // ClassCastException.
        return mPrefs.getString(key, null);
    }

    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }
}
