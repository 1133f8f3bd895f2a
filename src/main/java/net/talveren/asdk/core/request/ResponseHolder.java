/*
 * Record of one reply: status code, headers and converted body. The client builds it and the
 * response handlers read it through the getters and mStatusCode.
 */
package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One response: status, headers and the converted body.
 */
public class ResponseHolder<T> {
    protected int mStatusCode;
    protected Map<String, List<String>> mHeaders;
    protected T mResponse;

    public ResponseHolder(int statusCode, Map<String, List<String>> headers, T response) {
        mStatusCode = statusCode;
        // A null header map is replaced by an empty case-insensitive one, so handlers can look up
        // headers without a null check.
        mHeaders = headers != null ? headers
                : new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        mResponse = response;
    }

    public ResponseHolder(ResponseHolder<T> other) {
        // The copy shares the other holder's header map and body objects; it does not clone them.
        this(other.mStatusCode, other.mHeaders, other.mResponse);
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public T getResponse() {
        return mResponse;
    }
}
