/*
 * Resolves the action to an API endpoint and sends a signed request through JsonClient. The
 * request body or query depends on the verb, and the result is passed to the caller's callback
 * when one is given.
 */
package net.talveren.asdk.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.Url;

/**
 * 3-legged signed platform call by action name; POST/PUT send the parameters as a JSON body,
 * GET/DELETE as the query.
 */
public class Request {

    public void oauthGree(String action, String method, Map<String, Object> params,
            Map<String, String> headers, boolean noReferer, boolean useSsl,
            final OnResponseCallback<String> cb) {
        String url = Url.getApiEndpointWithAction(action);
        // Locale.US keeps the case mapping independent of the device language, so "post" always
        // becomes "POST".
        String verb = method.toUpperCase(Locale.US);
        // Bridges the internal callback type to the public one; a null cb means the result is
        // dropped.
        OnResponseCallbackInternal<String> inner = new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> h, String response) {
                if (cb != null) {
                    cb.onSuccess(statusCode, h, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> h, String body) {
                if (cb != null) {
                    cb.onFailure(statusCode, h, body);
                }
            }
        };
        // Only POST and PUT carry a JSON body; every other verb puts the parameters in the URL.
        if (verb.equals("POST") || verb.equals("PUT")) {
            new JsonClient().oauth(url, verb, headers, RequestUtil.toEntityJson(params), noReferer, inner);
        } else {
            if (params != null && !params.isEmpty()) {
                // Appends "/?" and the query from toQueryString; a null or empty map leaves the
                // endpoint URL as it is.
                url += "/?" + RequestUtil.toQueryString(params);
            }
            new JsonClient().oauth(url, verb, headers, noReferer, inner);
        }
    }
}
