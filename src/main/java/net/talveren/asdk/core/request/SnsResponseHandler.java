package net.talveren.asdk.core.request;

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
        if (mCallback != null && status >= 200 && status < 300
                && SnsApiClient.hasJsonRpcError(holder.getResponse())) {
            mCallback.onFailure(status, holder.getHeaders(), holder.getResponse());
            return;
        }
        super.onResponse(holder);
    }
}
