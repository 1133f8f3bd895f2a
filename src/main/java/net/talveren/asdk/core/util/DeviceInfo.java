/*
 * Keeps a random device UUID in private SharedPreferences: getUuid only reads it, ensureUuid
 * creates it on first need, and updateUuid hands the result to a callback on the UI thread. Every
 * path returns null while Core has no Context.
 */
package net.talveren.asdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;

/**
 * The device UUID, made and kept on the device.
 */
public final class DeviceInfo {

    private static final String PREFS = "gree_device_info";
    private static final String KEY_UUID = "uuid";

    private DeviceInfo() {
    }

    private static SharedPreferences prefs() {
        Context ctx = Core.getInstance().getContext();
        // A null Context from Core makes every caller here return null instead of throwing.
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUuid() {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(KEY_UUID, null);
    }

    /**
     * Makes and stores the UUID when none is stored; returns it (null without a Context).
     */
    public static synchronized String ensureUuid() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return null;
        }
        String uuid = prefs.getString(KEY_UUID, null);
        // The lock on ensureUuid keeps two first callers from each storing a different UUID.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously and reports the result; if the write fails, null is
            // returned so an unsaved id is never handed out.
            if (!prefs.edit().putString(KEY_UUID, uuid).commit()) {
                return null;
            }
        }
        return uuid;
    }

    public static void updateUuid(final OnResponseCallbackInternal<String> cb) {
        // The UUID is read or made on the calling thread, including any disk write, and only the
        // callback is posted to the UI thread.
        final String uuid = ensureUuid();
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if (cb == null) {
                    return;
                }
                if (uuid != null) {
                    // Success is reported like an HTTP reply, with status 200 and no headers;
                    // failure uses status 0.
                    cb.onSuccess(200, Collections.<String, List<String>>emptyMap(), uuid);
                } else {
                    cb.onFailure(0, null, "The device UUID could not be made or stored.");
                }
            }
        });
    }
}
