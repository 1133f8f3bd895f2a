/*
 * Process-wide string settings shared through static methods; nothing is saved to storage.
 */
package net.talveren.asdk.core.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform settings, every value a String. In memory only.
 */
public final class CoreData {

    private static final ConcurrentHashMap<String, String> sData = new ConcurrentHashMap<String, String>();

    private CoreData() {
    }

    public static String get(String key) {
        // ConcurrentHashMap rejects null keys, so null keys are screened here: get returns null
        // and put ignores them.
        return key == null ? null : sData.get(key);
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public static boolean containsKey(String key) {
        return key != null && sData.containsKey(key);
    }

    public static void put(String key, String value) {
        if (key == null) {
            return;
        }
        // A null value deletes the key, so after put(k, null), get(k) returns null and
        // containsKey(k) is false.
        if (value == null) {
            sData.remove(key);
        } else {
            sData.put(key, value);
        }
    }

    public static void clear() {
        sData.clear();
    }
}
