/*
 * Sends asynchronous OAuth-signed requests and passes the reply body, read as a String, to an
 * OnResponseCallbackInternal. The four public entry points differ only in signing type and in
 * whether a body is sent, and all of them go through send. send adds JSON Accept and Content-Type
 * defaults and builds a GreeRequest. It hands the request a ResponseHandler from responseHandler,
 * which subclasses override to change how replies are judged.
 */
package net.talveren.asdk.core.request;

import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.request.helper.MethodHelper;

/**
 * OAuth-signed JSON requests: oauth() is 3-legged (consumer and access token), oauth2() 2-legged
 * (consumer only). Asynchronous; the callback gets the raw body on the main looper.
 */
public class JsonClient {

    public void oauth(String url, String method, Map<String, String> headers, boolean noReferer,
            OnResponseCallbackInternal<String> cb) {
        send(url, method, headers, null, Constants.OAUTH_TYPE._3LEGGED, cb);
    }

    public void oauth(String url, String method, Map<String, String> headers, String entity,
            boolean noReferer, OnResponseCallbackInternal<String> cb) {
        send(url, method, headers, entity, Constants.OAUTH_TYPE._3LEGGED, cb);
    }

    public void oauth2(String url, String method, Map<String, String> headers, boolean noReferer,
            OnResponseCallbackInternal<String> cb) {
        send(url, method, headers, null, Constants.OAUTH_TYPE._2LEGGED, cb);
    }

    public void oauth2(String url, String method, Map<String, String> headers, String entity,
            boolean noReferer, OnResponseCallbackInternal<String> cb) {
        send(url, method, headers, entity, Constants.OAUTH_TYPE._2LEGGED, cb);
    }

    protected void send(String url, String method, Map<String, String> headers, String entity,
            Constants.OAUTH_TYPE type, OnResponseCallbackInternal<String> cb) {
        Map<String, String> all = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            all.putAll(headers);
        }
        // Caller headers win, because defaults are added only when absent; the TreeMap matches
        // names case-insensitively.
        if (!all.containsKey("Accept")) {
            all.put("Accept", "application/json");
        }
        // Content-Type is added only when a body is sent; a call with a null entity gets only
        // Accept.
        if (entity != null && !all.containsKey("Content-Type")) {
            all.put("Content-Type", "application/json; charset=UTF-8");
        }
        // parseString throws IllegalArgumentException for a null or unknown verb before any
        // request starts.
        new GreeRequest(url, MethodHelper.parseString(method)).oauth(type).header(all)
                .entity(entity).sync(false)
                .request(new StringConverter(), responseHandler(cb));
    }

    /**
     * Subclasses override this to decide which replies reach onSuccess and which reach onFailure.
     */
    protected ResponseHandler<String> responseHandler(OnResponseCallbackInternal<String> cb) {
        return new ResponseHandler<String>(cb);
    }
}
