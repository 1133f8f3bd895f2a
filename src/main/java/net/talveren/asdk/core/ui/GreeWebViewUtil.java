/*
 * Opens a URL in whatever app handles it and reports the outcome to an optional listener. The
 * outcome is either success or one of three error codes.
 */
package net.talveren.asdk.core.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import net.talveren.asdk.core.GLog;

import org.json.JSONObject;

public final class GreeWebViewUtil {
    private static final String TAG = GreeWebViewUtil.class.getSimpleName();
    public static final int ERROR_NO_URL = 1;
    public static final int ERROR_NO_BROWSER = 2;
    public static final int ERROR_NO_ACTIVITY = 3;

    private GreeWebViewUtil() {
    }

    /** Opens params' "URL" in the device browser. */
    public static void launchNativeBrowser(Activity activity, JSONObject params, OnlaunchNativeBrowserListener listener) {
        // Null params are treated like a missing key: optString gives an empty string, so both end
        // in ERROR_NO_URL.
        String url = params == null ? "" : params.optString("URL");
        int error;
        // The URL is checked before the activity, so a call with no URL and no activity reports
        // ERROR_NO_URL.
        if (url.length() == 0) {
            error = ERROR_NO_URL;
        } else if (activity == null) {
            error = ERROR_NO_ACTIVITY;
        } else {
            try {
                // If no installed app handles the intent, ActivityNotFoundException is thrown and
                // the code becomes ERROR_NO_BROWSER.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if (listener != null) {
                    listener.onSuccess();
                }
                // Returning here keeps the failure callback below from firing after a success.
                return;
            } catch (ActivityNotFoundException e) {
                GLog.w(TAG, "no browser for " + url);
                error = ERROR_NO_BROWSER;
            }
        }
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    public interface OnlaunchNativeBrowserListener {
        void onSuccess();

        void onFailure(int code);
    }
}
