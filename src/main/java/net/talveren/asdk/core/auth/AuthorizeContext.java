package net.talveren.asdk.core.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.talveren.asdk.core.util.DeviceInfo;

/**
 * The user key that ties the id server's pages and redirects to this device: the device UUID,
 * sent as the "context" parameter.
 */
public final class AuthorizeContext {
    private static final String PARAM_CONTEXT = "context=";

    private AuthorizeContext() {
    }

    public static String getUserKey() {
        return DeviceInfo.getUuid();
    }

    public static String appendQueryParameter(String url, String userKey) {
        if (userKey == null) {
            return url;
        }
        try {
            return url + (url.indexOf('?') < 0 ? '?' : '&') + PARAM_CONTEXT + URLEncoder.encode(userKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}
