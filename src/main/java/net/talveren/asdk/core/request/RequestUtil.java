/*
 * Static helpers that turn a parameter map into a form-encoded query string or a JSON object
 * string. A null map gives "" for the query and "{}" for JSON.
 */
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds query strings and JSON bodies from parameter maps.
 */
public final class RequestUtil {

    private RequestUtil() {
    }

    /** k=v&k=v in the map's order, key and value URL-encoded; a null value gives "k=". */
    public static String toQueryString(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // A null map gives an empty query string.
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder uses form encoding, so spaces become "+"; e.g. {q: "a b", n: 2} gives
            // "q=a+b&n=2".
            sb.append(encode(e.getKey())).append('=');
            if (e.getValue() != null) {
                sb.append(encode(String.valueOf(e.getValue())));
            }
        }
        return sb.toString();
    }

    public static String toEntityJson(Map<String, Object> values) {
        if (values == null) {
            return "{}";
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                // Null values are written as JSON null instead of being dropped, so {a: null}
                // gives {"a":null}.
                json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
        } catch (Exception e) {
            // If a put fails, for example on a NaN number, the entries added before it are still
            // returned.
            RequestLogger.getInstance().e("RequestUtil", e.toString());
        }
        return json.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }
}
