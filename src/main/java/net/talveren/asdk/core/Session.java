/*
 * refreshSessionId sends an OAuth-signed GET with no parameters to the session endpoint. On
 * success it first dispatches the session-refreshed platform event and then passes the response to
 * the caller's callback. On failure it logs the status as a warning and forwards the failure
 * unchanged.
 */
package net.talveren.asdk.core;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

/**
 * Renews the web session of the signed-in user; the client stores the new session cookie.
 */
public class Session {
    private static final String TAG = "Session";

    public void refreshSessionId(Context context, final OnResponseCallbackInternal<String> callback) {
        new JsonClient().oauth(Url.getApiEndpointWithAction("/session/@me/@self"), "GET", new HashMap<String, String>(), false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        // The event goes out before the caller learns of success, so event
                        // listeners see the refresh first.
                        Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(GreePlatformListener.CLASS_UNDEFINED,
                                GreePlatformListener.EVENT_SESSION_REFRESHED, null, null);
                        callback.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.w(TAG, "session refresh failed: " + statusCode);
                        callback.onFailure(statusCode, headers, response);
                    }
                });
    }
}
