/*
 * Adds the headers each request carries to an HttpURLConnection before it is opened. These are a
 * User-Agent built from the app's package name and version, the default locale's language tag, and
 * whatever cookie the shared CookieManager holds for the connection's URL.
 */
package net.talveren.asdk.core.request;

import android.content.Context;
import android.os.Build;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.storage.CookieStorage;

/**
 * Sets the standard request headers: User-Agent, Accept-Language and the stored cookies.
 */
public class GreeHttpURLConnectionUtil {

    public void setHttpURLConnectionRequestPropety(HttpURLConnection conn) {
        conn.setRequestProperty("User-Agent", userAgent());
        conn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
        // The lookup uses the full URL string; when no cookie matches, no Cookie header is set at
        // all.
        String cookie = CookieStorage.getCookie(conn.getURL().toString());
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     * Without a context the product part stays "app"; otherwise it reads package/version, followed
     * by the Android release and "platform-sdk".
     */
    private static String userAgent() {
        String app = "app";
        Context context = Core.getInstance().getContext();
        if (context != null) {
            app = context.getPackageName() + "/" + Core.getAppVersion();
        }
        return app + " (Linux; Android " + Build.VERSION.RELEASE + ") platform-sdk";
    }
}
