/*
 * Fetches a mood entry over the REST API. The constructor fixes the base path from the connect
 * URL, getInfo appends the owner and node ids, and request sends a synchronous GET with a JSON
 * content type through GreeRequest. The last URL and method sent are kept for the getters.
 */
package net.talveren.asdk.core.connect;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.SnsResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;

public class Mood {

    private String mApiUrl = null;
    private GreeRequest mGreeRequest = null;
    private String mRequestedUrl = null;
    private String mRequestedMethod = null;

    public String getApiUrl() {
        return mApiUrl;
    }

    public String getRequestedUrl() {
        return mRequestedUrl;
    }

    public String getRequestedMethod() {
        return mRequestedMethod;
    }

    public Mood(Url url) {
        mApiUrl = url.getConnectUrl() + "/api/rest/mood/entries/";
    }

    public void getInfo(String ownerId, String nodeId, OnResponseCallbackInternal<String> callback) {
        // For ownerId "12" and nodeId "34" the URL ends in /api/rest/mood/entries/12/34; the ids
        // are appended as given, without encoding.
        String url = new StringBuilder(mApiUrl).append(ownerId).append('/').append(nodeId).toString();

        request(url,"GET", callback);
    }

    private void request(String url, String method, OnResponseCallbackInternal<String> callback) {
        // header
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/json");

        StringConverter conv = new StringConverter();
        SnsResponseHandler handler = new SnsResponseHandler(callback);

        // request
        if(mGreeRequest == null)
        {
            new GreeRequest(url, MethodHelper.parseString(method))
                    .header(headers)
                    .sync(true)
                    .request(conv, handler);
        }
        else
        {
            mGreeRequest.entity(null)
                    .header(headers)
                    .sync(true)
                    .request(conv, handler);
        }
        // These are recorded only after the request call returns, so the getters report the most
        // recent call and stay null before the first one.
        mRequestedUrl = url;
        mRequestedMethod = method;
    }
}
