/*
 * Sends POST or GET calls to the API endpoint for an action through a new JsonClient using OAuth.
 * Each call first asks the injected IAuthorizer for an access token. Without a token, the call
 * only writes a debug log and the listener is never called. POST sends values as a JSON body,
 * while GET puts them in the query string.
 */
package net.talveren.asdk.core.request.helper;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.Url;

/**
 * Class to request to API of the OS Server.
 * 
 */
public class OsRequest {

    private static final String TAG = OsRequest.class.getName();

    public void requestPost(Map<String, Object> values, String action,
            OnResponseCallbackInternal<String> listener) {

        IAuthorizer oauth = Injector.getInstance(IAuthorizer.class);

        if (oauth.hasOAuthAccessToken()) {

            String url = Url.getApiEndpointWithAction(action);

            JsonClient client = new JsonClient();
            // values are sent as a JSON entity, with null headers, and listener is passed straight
            // to the client.
            client.oauth(url, "POST", null, RequestUtil.toEntityJson(values), false, listener);

        } else {
            // The caller is not notified here, so code waiting on the listener gets no callback.
            GLog.d(TAG, "Not login. send notification update query is skipped.");
        }
    }

    public void requestGet(Map<String, Object> values, String action,
            final OnResponseCallbackInternal<String> listener) {

        IAuthorizer oauth = Injector.getInstance(IAuthorizer.class);

        if (oauth.hasOAuthAccessToken()) {
            String url = Url.getApiEndpointWithAction(action);
            // Null or empty values leave the endpoint bare. Otherwise, "/?" and the encoded query
            // are appended, as in endpoint + "/?a=1".
            if (values != null && !values.isEmpty()) {
                url += "/?" + RequestUtil.toQueryString(values);
            }

            JsonClient client = new JsonClient();
            // This wrapper checks listener for null before forwarding each result, so a null
            // listener is allowed on the GET path.
            client.oauth(url, "get", null, false, new OnResponseCallbackInternal<String>() {

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                    if (listener != null) {
                        listener.onSuccess(statusCode, headers, response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, String debugDump) {
                    if (listener != null) {
                        listener.onFailure(statusCode, headers, debugDump);
                    }
                }
            });

        } else {
            GLog.d(TAG, "Not login. send notification update query is skipped.");
        }
    }
}
