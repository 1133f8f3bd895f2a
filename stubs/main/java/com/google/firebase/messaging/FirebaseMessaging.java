// Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase messaging library
// (the real one needs Google Play services and Google's servers). The registration token is made
// on the device: a random UUID kept in the SharedPreferences "firebase_stub", key "token".
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import net.talveren.asdk.core.Core;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFS = "firebase_stub";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging sInstance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        try {
            Context context = Core.getInstance().getContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            synchronized (this) {
                String token = prefs.getString(KEY_TOKEN, null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_TOKEN, token).commit();
                }
                return Task.completed(token, null);
            }
        } catch (RuntimeException e) {
            return Task.completed(null, e);
        }
    }
}
