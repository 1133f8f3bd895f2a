/*
 * GET request for one page of the shop listing, sent as a secure v1.0 call with 3-legged OAuth. It
 * accepts no post data and shows no dialog.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

public class ShopMessage extends InternalRequestMessage {

    public ShopMessage(Context context, int offset, int limit, OnApiResponseCallback callback) {
        super(context, callback);

        mAction = "payment/app/shop";
        mMethod = "GET";
        mVersion = "v1.0";
        mIsSecure = true;

        // The TreeMap orders keys as limit, offset, platform; offset 20 and limit 10 are stored as
        // Integer values 20 and 10, with no range check, so negatives pass as given.
        mQueryParameters = new TreeMap<String, Object>();
        mQueryParameters.put("offset", offset);
        mQueryParameters.put("limit", limit);
        mQueryParameters.put(INPUT_KEY_PLATFORM, INPUT_VALUE_PLATFORM);
    }

    @Override
    protected boolean validatePostData(String postData) {
        return false;
    }

    @Override
    public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
        return false;
    }

}
