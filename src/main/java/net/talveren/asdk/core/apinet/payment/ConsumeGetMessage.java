/*
 * GET request for one consume belonging to the current OAuth user, sent as a secure v1.0 call with
 * 2-legged OAuth and platform=android as a query parameter. It accepts no post data and shows no
 * dialog.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.apinet.InternalRequestMessage;
import net.talveren.asdk.core.auth.IAuthorizer;

public class ConsumeGetMessage extends InternalRequestMessage {
    public ConsumeGetMessage(Context context, String consumeId, OnApiResponseCallback callback) {
        super(context, callback);

        // The user id is read once, at construction, so a later change of user does not alter this
        // message's mAction.
        String userId = Injector.getInstance(IAuthorizer.class).getOAuthUserId();
        mAction = "payment/user/" + userId + "/app/consume/" + consumeId;
        mMethod = "GET";
        mOAuthType = OAUTH_TYPE._2LEGGED;
        mVersion = "v1.0";
        mIsSecure = true;

        mQueryParameters = new TreeMap<String, Object>();
        mQueryParameters.put(INPUT_KEY_PLATFORM, INPUT_VALUE_PLATFORM);
    }

    @Override
    protected boolean validatePostData(String postData) {
        // Rejects all post data, so setPostDataInternal on this message always throws
        // IllegalStateException.
        return false;
    }

    @Override
    public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
        return false;
    }

}
