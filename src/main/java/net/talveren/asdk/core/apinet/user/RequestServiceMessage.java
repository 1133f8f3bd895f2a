/*
 * The constructor fixes the action, POST method, version and secure flag on the base request, and
 * validatePostData checks the JSON body against the rules for sending requests to users.
 */
package net.talveren.asdk.core.apinet.user;

import android.content.Context;
import android.text.TextUtils;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONObject;

/**
 * Sends a "request" to other users: POST apinet v1.0/user/me/request.
 */
public class RequestServiceMessage extends InternalRequestMessage {

    public RequestServiceMessage(Context context, OnApiResponseCallback callback) {
        super(context, callback);
        mAction = "user/me/request";
        mMethod = "POST";
        mVersion = "v1.0";
        mIsSecure = true;
    }

    @Override
    protected boolean validatePostData(String postData) {
        // A valid body needs a non-empty title and body, plus list_type joined, not_joined, all,
        // or specified with non-empty to_user_ids. For example, list_type specified without
        // to_user_ids returns false, and malformed JSON returns false too.
        try {
            JSONObject json = new JSONObject(postData);
            String listType = json.optString("list_type");
            if (TextUtils.isEmpty(json.optString("title")) || TextUtils.isEmpty(json.optString("body"))) {
                return false;
            }
            if (listType.equals("specified")) {
                return !TextUtils.isEmpty(json.optString("to_user_ids"));
            }
            return listType.equals("joined") || listType.equals("not_joined") || listType.equals("all");
        } catch (Exception e) {
            return false;
        }
    }
}
