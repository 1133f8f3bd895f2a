/*
 * Stores and reads cookies through the process-wide WebView CookieManager, so cookies from HTTP
 * replies and from WebViews share one jar. setCookie(url, headers) scans reply headers for
 * Set-Cookie values and files each under the URL named by its Domain attribute. getCookie returns
 * the Cookie header text the manager holds for a URL, and sync flushes it to disk.
 */
package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.util.Url;

/**
 * Cookies shared by WebViews and HTTP calls, kept in android.webkit.CookieManager.
 */
public final class CookieStorage {

    private CookieStorage() {
    }

    public static void setCookie(Map<String, List<String>> headers) {
        // Values without a Domain attribute are filed under the URL from
        // Url.getCookieExternalDomain(null).
        setCookie(Url.getCookieExternalDomain(null), headers);
    }

    /** Stores each Set-Cookie value under its Domain attribute, else under url. */
    public static void setCookie(String url, Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // Header names are compared case-insensitively, so "set-cookie" also matches.
            if (e.getKey() == null || !"Set-Cookie".equalsIgnoreCase(e.getKey()) || e.getValue() == null) {
                continue;
            }
            for (String value : e.getValue()) {
                if (value == null) {
                    continue;
                }
                String target = url;
                for (String attr : value.split(";")) {
                    String a = attr.trim();
                    if (a.regionMatches(true, 0, "domain=", 0, 7) && a.length() > 7) {
                        target = "http://" + a.substring(7).replaceFirst("^\\.", "");
                    }
                }
                // With no Domain attribute and a null url, the value is not stored.
                if (target != null) {
                    setCookie(target, value);
                }
            }
        }
    }

    public static void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    public static String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static void sync() {
        // Writes the in-memory cookies to persistent storage.
        CookieManager.getInstance().flush();
    }
}
