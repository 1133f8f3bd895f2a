/*
 * Routes a ResponseHolder, or a transport failure, to onSuccess or onFailure of an
 * OnResponseCallbackInternal. With no callback, both methods return without doing anything.
 */
package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

/**
 * Hands a response to a callback: 2xx to onSuccess, any other status to onFailure with the body.
 */
public class ResponseHandler<T> {
    protected OnResponseCallbackInternal<T> mCallback;

    public ResponseHandler(OnResponseCallbackInternal<T> callback) {
        mCallback = callback;
    }

    public void onResponse(ResponseHolder<T> holder) {
        if (mCallback == null) {
            return;
        }
        int status = holder.mStatusCode;
        if (status >= 200 && status < 300) {
            mCallback.onSuccess(status, holder.getHeaders(), holder.getResponse());
        } else {
            T body = holder.getResponse();
            // A null body becomes an empty message; otherwise the message is String.valueOf of the
            // body, which for a String handler is the raw text.
            mCallback.onFailure(status, holder.getHeaders(), body == null ? "" : String.valueOf(body));
        }
    }

    public void onFailure(int status, Map<String, List<String>> headers, T response, String message) {
        if (mCallback != null) {
            // An explicit message takes precedence; otherwise the response's String.valueOf is
            // used, which is "null" when response is also null.
            mCallback.onFailure(status, headers, message != null ? message : String.valueOf(response));
        }
    }
}
