/*
 * POST request that creates a consume at payment/user/me/app/consume/:create, sent as a secure
 * v1.0 call with 3-legged OAuth and no permission dialog. Post data is accepted only when it is a
 * JSON object holding a payment_items array or a shop_items array.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeCreateMessage extends InternalRequestMessage {
    private static final String TAG = ConsumeCreateMessage.class.getSimpleName();

    public static final String INPUT_KEY_PAYMENT_ITEMS = "payment_items";
    public static final String INPUT_KEY_SHOP_ITEMS = "shop_items";
    public static final String INPUT_KEY_CONSUME_TYPE = "consume_type";
    public static final String INPUT_VALUE_CONSUME_TYPE = "1st";

    public ConsumeCreateMessage(Context context, OnApiResponseCallback callback) {
        super(context, callback);

        mAction = "payment/user/me/app/consume/:create";
        mMethod = "POST";
        mVersion = "v1.0";
        mIsSecure = true;
    }

    @Override
    protected boolean validatePostData(String postData) {
        try {
            JSONObject json = new JSONObject(postData);
            // payment_items is checked first, and when present shop_items is ignored:
            // {"payment_items":"x","shop_items":[]} is rejected, because getJSONArray on a string
            // throws JSONException, while {"payment_items":[]} is accepted, since an empty array
            // passes.
            if (json.has(INPUT_KEY_PAYMENT_ITEMS)) {
                if (json.getJSONArray(INPUT_KEY_PAYMENT_ITEMS) != null) {
                    return true;
                }
            } else if (json.has(INPUT_KEY_SHOP_ITEMS)) {
                if (json.getJSONArray(INPUT_KEY_SHOP_ITEMS) != null) {
                    return true;
                }
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return false;
        }

        // Reached when neither key is present, for example for {} or {"consume_type":"1st"}.
        return false;
    }

    @Override
    public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
        // No dialog is shown, so a history worker holding this message releases its permit at
        // once.
        return false;
    }

}
