/*
 * GET request for one shop item at payment/app/shop/item/{itemId}, sent as a secure v1.0 call with
 * 3-legged OAuth and platform=android as its only query parameter.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

public class ShopItemMessage extends InternalRequestMessage {
    public ShopItemMessage(Context context, String itemId, OnApiResponseCallback callback) {
        super(context, callback);

        mAction = "payment/app/shop/item/" + itemId;
        mMethod = "GET";
        mVersion = "v1.0";
        mIsSecure = true;

        mQueryParameters = new TreeMap<String, Object>();
        mQueryParameters.put(INPUT_KEY_PLATFORM, INPUT_VALUE_PLATFORM);
    }

    @Override
    protected boolean validatePostData(String postData) {
        // Rejects all post data, so setPostDataInternal always throws here.
        return false;
    }

    @Override
    public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
        // No dialog is shown, so a history worker releases its permit immediately.
        return false;
    }

}
