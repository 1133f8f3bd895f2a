package net.talveren.asdk.core.request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * As ResponseHandler, but a 2xx body that carries a JSON-RPC "error" goes to onFailure with the
 * raw body.
 */
public class SnsResponseHandler extends ResponseHandler<String> {

    public SnsResponseHandler(OnResponseCallbackInternal<String> callback) {
        super(callback);
    }

    @Override
    public void onResponse(ResponseHolder<String> holder) {
        if (holder == null) {
            onFailure(400, null, null, "holder is null");
            return;
        }
        int status = holder.mStatusCode;
        if (mCallback != null && status >= 200 && status < 300 && hasError(holder.getResponse())) {
            mCallback.onFailure(status, holder.getHeaders(), holder.getResponse());
            return;
        }
        super.onResponse(holder);
    }

    private static boolean hasError(String body) {
        if (body == null) {
            return false;
        }
        try {
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject) {
                return !((JSONObject) value).isNull("error");
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null && !item.isNull("error")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // not JSON: no error member
        }
        return false;
    }
}
