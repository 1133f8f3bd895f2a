package net.talveren.asdk.core.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.request.helper.MethodHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the platform's SNS JSON-RPC API: an OAuth-signed JSON request whose 2xx reply still
 * counts as a failure when it carries a JSON-RPC error (a single reply with an "error" member, or
 * a batch in which any element has one). Failures hand over the raw body.
 */
public class SnsApiClient extends JsonClient {

    /** Status, headers and body of one synchronous exchange (status 0: no response). */
    public static class Result {
        public final int status;
        public final Map<String, List<String>> headers;
        public final String body;

        public Result(int status, Map<String, List<String>> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        public boolean isSuccess() {
            return status >= 200 && status < 300 && !hasJsonRpcError(body);
        }
    }

    @Override
    public void oauth(String url, String method, Map<String, String> headers, String entity,
            boolean noReferer, OnResponseCallbackInternal<String> callback) {
        super.oauth(url, method, jsonHeaders(headers), entity, noReferer, callback);
    }

    /** A 2xx reply that carries a JSON-RPC error goes to onFailure. */
    @Override
    protected ResponseHandler<String> responseHandler(OnResponseCallbackInternal<String> cb) {
        return new SnsResponseHandler(cb);
    }

    /**
     * The same signed exchange as oauth, run on the calling thread (which must not be the main
     * thread).
     */
    public Result executeSync(String url, String method, Map<String, String> headers, String body) {
        final Result[] result = new Result[1];
        new GreeRequest(url, MethodHelper.parseString(method)).header(jsonHeaders(headers))
                .entity(body).sync(true)
                .request(new StringConverter(), new ResponseHandler<String>(
                        new OnResponseCallbackInternal<String>() {
                            @Override
                            public void onSuccess(int statusCode,
                                    Map<String, List<String>> responseHeaders, String response) {
                                result[0] = new Result(statusCode, responseHeaders, response);
                            }

                            @Override
                            public void onFailure(int statusCode,
                                    Map<String, List<String>> responseHeaders, String response) {
                                result[0] = new Result(statusCode, responseHeaders, response);
                            }
                        }));
        return result[0] != null ? result[0] : new Result(0, null, "no response");
    }

    private static Map<String, String> jsonHeaders(Map<String, String> headers) {
        Map<String, String> result = new HashMap<String, String>();
        if (headers != null) {
            result.putAll(headers);
        }
        if (!result.containsKey("Content-Type")) {
            result.put("Content-Type", "application/json");
        }
        return result;
    }

    /** True when the body is a JSON-RPC reply (single or batch) that carries an error. */
    public static boolean hasJsonRpcError(String body) {
        if (body == null) {
            return false;
        }
        try {
            Object json = new JSONTokener(body).nextValue();
            if (json instanceof JSONObject) {
                return hasError((JSONObject) json);
            }
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject element = array.optJSONObject(i);
                    if (element != null && hasError(element)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            // not JSON: no JSON-RPC error
        }
        return false;
    }

    private static boolean hasError(JSONObject reply) {
        return reply.has("error") && !reply.isNull("error");
    }
}
