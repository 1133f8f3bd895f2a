/*
 * POST request that commits the consume named by consumeId. It is sent as a secure v1.0 call with
 * the default 3-legged OAuth and shows no permission dialog. Post data must be a JSON object
 * containing a callback_url key.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeCommitMessage extends InternalRequestMessage {
    private static final String TAG = ConsumeCommitMessage.class.getSimpleName();

    public static final String INPUT_KEY_CALLBACK_URL = "callback_url";

    public ConsumeCommitMessage(Context context, String consumeId, OnApiResponseCallback callback) {
        super(context, callback);

        // consumeId is inserted as given; "abc" gives payment/user/me/app/consume/abc/:commit.
        mAction = "payment/user/me/app/consume/" + consumeId + "/:commit";
        mMethod = "POST";
        mVersion = "v1.0";
        mIsSecure = true;
    }

    @Override
    protected boolean validatePostData(String postData) {
        try {
            JSONObject json = new JSONObject(postData);
            // Only the key's presence is checked, not the type or content of its value.
            if (!json.has(INPUT_KEY_CALLBACK_URL)) {
                return false;
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return false;
        }

        return true;
    }

    @Override
    public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
        // Returning false makes the history worker release its permit immediately, with no dialog
        // and no redo.
        return false;
    }
}
