package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of a request. Headers may be null on failure, because the local failures in
 * this package pass null.
 */
public interface OnResponseCallbackInternal<T> {

    /**
     * Called when the request succeeds.
     * 
     * @param statusCode
     * @param headers
     * @param response
     */
    public void onSuccess(int statusCode, Map<String, List<String>> headers, T response);

    /**
     * Called when the request fails.
     * 
     * @param statusCode
     * @param headers
     * @param debugDump
     */
    public void onFailure(int statusCode, Map<String, List<String>> headers, String debugDump);
}
