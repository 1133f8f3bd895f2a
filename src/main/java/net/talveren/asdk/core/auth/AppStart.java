/*
 * request assembles the app id, app version and a fixed device value into a JSON body and posts
 * it, OAuth-signed, to the appstart endpoint for the current user and app.
 */
package net.talveren.asdk.core.auth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an app start of the signed-in user; the result is only logged.
 */
public class AppStart {
    private static final String TAG = "AppStart";

    public void request() {
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", Core.getAppId());
            body.put("app_version", Core.getAppVersion());
            body.put("device", "android");
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
        new JsonClient().oauth(Url.getApiEndpointWithAction("/appstart/@me/@self/@app"), "POST", new HashMap<String, String>(),
                body.toString(), false, new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.d(TAG, "app start sent: " + statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        // Failure logs include the response body as well as the status.
                        GLog.w(TAG, "app start failed: " + statusCode + " " + response);
                    }
                });
    }
}
