/*
 * Public base class for API messages. It extends InternalRequestMessage with setters that forward
 * to the Internal methods and return this, so a message can be configured in one chain.
 * ApiRequest.execute throws IllegalStateException when action, method or version is empty, so
 * those three setters must be given non-empty values first. Subclasses may override the public
 * showPermissionConfirmation; the default returns false.
 */
package net.talveren.asdk.api.request;

import android.content.Context;

import java.util.Map;

import net.talveren.asdk.core.apinet.InternalRequestMessage;

/**
 * APIコールに関与するメッセージ。
 */
public abstract class RequestMessage extends InternalRequestMessage {

    /**
     * Public counterpart of the internal OAuth type, which setOAuthType translates.
     */
    public static enum OAUTH_TYPE {
        THREE_LEGGED, TWO_LEGGED
    }

    public RequestMessage(final Context context, final OnApiResponseCallback callback) {
        super(context, callback);
    }

    public RequestMessage setOAuthType(final OAUTH_TYPE type) {
        // Only TWO_LEGGED maps to the internal two-legged type; THREE_LEGGED, and also a null
        // argument, map to three-legged.
        super.setOAuthType(type == OAUTH_TYPE.TWO_LEGGED ? InternalRequestMessage.OAUTH_TYPE._2LEGGED
                : InternalRequestMessage.OAUTH_TYPE._3LEGGED);
        return this;
    }

    /**
     * APIのアクションを指定する。
     * @param action
     */
    public RequestMessage setAction(final String action) {
        super.setActionInternal(action);
        return this;
    }

    public RequestMessage setMethod(final String method) {
        super.setMethodInternal(method);
        return this;
    }

    public RequestMessage setQueryParameters(final Map<String, Object> queryParameters) {
        super.setQueryParametersInternal(queryParameters);
        return this;
    }

    /**
     * The string is passed through unchanged, and validatePostData below accepts any value, so
     * nothing is checked on this path.
     */
    public RequestMessage setPostData(final String postData) {
        super.setPostDataInternal(postData);
        return this;
    }

    public RequestMessage setHeaders(final Map<String, String> headers) {
        super.setHeadersInternal(headers);
        return this;
    }

    public RequestMessage setIsSecure(final boolean isSecure) {
        super.setIsSecureInternal(isSecure);
        return this;
    }

    public RequestMessage setVersion(final String version) {
        super.setVersionInternal(version);
        return this;
    }

    public interface OnPermissionConfirmListener {
        /**
         * パーミッションの確認で「パーミッションをアップデート」ボタンが押されたことを通知する。
         *
         * 
         * @param requestMessage 本インターフェースを呼び出した対象のRequestMessageオブジェクト
         */
        public void onUpdatedPermission(final RequestMessage requestMessage);

        /**
         * パーミッションの確認で「パーミッションを更新しない」ボタンが押されたことを通知する。
         *
         *
         * @param requestMessage 本インターフェースを呼び出した対象のRequestMessageオブジェクト
         */
        public void onCanceledUpdatePermission(final RequestMessage requestMessage);
    }

    @Override
    public boolean showPermissionConfirmation(final OnPermissionConfirmInternalListener listener) {
        // Adapts the internal listener to the public interface, so a subclass overrides only the
        // public overload; a null internal listener is tolerated because each callback checks it
        // before forwarding.
        return showPermissionConfirmation(new OnPermissionConfirmListener() {
            @Override
            public void onUpdatedPermission(final RequestMessage requestMessage) {
                if (listener != null) {
                    listener.onUpdatedPermission(requestMessage);
                }
            }

            @Override
            public void onCanceledUpdatePermission(final RequestMessage requestMessage) {
                if (listener != null) {
                    listener.onCanceledUpdatePermission(requestMessage);
                }
            }
        });
    }

    /**
     * Returns false by default without calling either listener method.
     */
    public boolean showPermissionConfirmation(final OnPermissionConfirmListener listener) {
        return false;
    }

    /**
     * Accepts every post data string, including null, unless a subclass overrides this check.
     */
    @Override
    protected boolean validatePostData(final String postDataString) {
        return true;
    }

}
