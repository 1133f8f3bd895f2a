/*
 * Declares a purchase of item ids with no confirmation step, and a status lookup by URI. Each
 * listener call carries the transaction id and the items array, together with a status on success
 * or an error code on failure.
 */
package net.talveren.asdk.core.wallet;

import android.content.Context;

import org.json.JSONArray;

/**
 * Internal view of purchases: items come as a JSONArray shaped by PaymentItemUtil.
 */
public interface IPurchaseInternal {

    public interface RequestListener {
        void onSuccess(String transactionId, JSONArray items);

        void onFailure(String transactionId, JSONArray items, int errorCode);

        void onCancel(String transactionId, JSONArray items);
    }

    public interface StatusListener {
        void onSuccess(String transactionId, JSONArray items, int status);

        void onFailure(String transactionId, JSONArray items, int errorCode);
    }

    void requestWithoutConfirmation(Context context, String[] itemIds, String name, RequestListener listener);

    void getStatus(Context context, String uri, StatusListener listener);
}
