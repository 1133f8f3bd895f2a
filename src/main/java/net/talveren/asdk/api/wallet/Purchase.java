/*
 * requestWithoutConfirmation creates a consume and, only after the id is read, commits it.
 * getStatus reads an existing consume. Server status strings map to the STATUS_ constants, with 0
 * for any other value. A failure carries either the apinet error type or ERROR_RESULT_NG.
 * Listeners are called without a null check, so they must not be null.
 */
package net.talveren.asdk.api.wallet;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import net.talveren.asdk.api.request.ApiPostData;
import net.talveren.asdk.api.request.ApiRequest;
import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys shop items with coins through a consume: create, then commit.
 */
public class Purchase {
    private static final String TAG = Purchase.class.getSimpleName();

    /**
     * toStatus returns 0 for a status string that matches none of these constants.
     */
    public static final int STATUS_CREATED = 1;
    public static final int STATUS_COMMITTED = 2;
    public static final int STATUS_CANCELED = 3;

    /**
     * errorCode is the apinet error type of the failing call (ApiResponse.ERROR_*), or this one
     * when the server answered result NG.
     */
    public static final int ERROR_RESULT_NG = 10;

    public interface RequestListener {
        void onSuccess(String transactionId, PaymentItem[] items);

        void onFailure(String transactionId, PaymentItem[] items, int errorCode);

        void onCancel(String transactionId, PaymentItem[] items);
    }

    public interface StatusListener {
        void onSuccess(String transactionId, PaymentItem[] items, int status);

        void onFailure(String transactionId, PaymentItem[] items, int errorCode);
    }

    /**
     * Sent as given in the create request; mName is used only in the log line.
     */
    private final String[] mShopItemIds;
    private final String mName;

    public Purchase(String[] shopItemIds, String name) {
        mShopItemIds = shopItemIds;
        mName = name;
    }

    /**
     * Creates a consume of the items and commits it at once. Exactly one listener call, on the
     * main looper.
     */
    public void requestWithoutConfirmation(final Context ctx, final RequestListener listener) {
        GLog.d(TAG, "purchase " + mName);
        ApiRequest.newConsumeCreate(ctx, ApiPostData.newConsumeCreatePostData(mShopItemIds), new Callback() {
            @Override
            public void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String response) {
                // No consume id exists yet, so the failure carries null for both the id and the
                // items.
                if (result != ApiResponse.RESULT_OK) {
                    listener.onFailure(null, null, ERROR_RESULT_NG);
                    return;
                }
                final String consumeId;
                final PaymentItem[] items;
                try {
                    // A missing consume_id or a bad item throws. The catch reports ERROR_OTHER
                    // with null id and items, even when the id was already read.
                    consumeId = entry.getString("consume_id");
                    items = parseItems(entry);
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                    listener.onFailure(null, null, ApiResponse.ERROR_OTHER);
                    return;
                }
                // Commit receives the listener, so each purchase ends in exactly one listener
                // call, whichever step ends it.
                commit(ctx, consumeId, items, listener);
            }

            @Override
            public void onFailure(int errorType, int httpStatus, Map<String, String> headers, String response) {
                // errorType is passed on unchanged as the purchase error code.
                listener.onFailure(null, null, errorType);
            }
        }).execute();
    }

    private static void commit(Context ctx, final String consumeId, final PaymentItem[] created,
            final RequestListener listener) {
        ApiPostData postData = ApiPostData.newConsumeCommitPostData(Url.getAppsUrl() + "payment/complete");
        ApiRequest.newConsumeCommit(ctx, consumeId, postData, new Callback() {
            @Override
            public void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String response) {
                if (result != ApiResponse.RESULT_OK) {
                    // The commit answer has no usable items here, so the items from the create
                    // step are reported.
                    listener.onFailure(consumeId, created, ERROR_RESULT_NG);
                    return;
                }
                PaymentItem[] items;
                try {
                    // parseItems returns null when payment_items is absent, so success and cancel
                    // can carry null items.
                    items = parseItems(entry);
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                    listener.onFailure(consumeId, created, ApiResponse.ERROR_OTHER);
                    return;
                }
                // "committed" leads to success and "canceled" to cancel. "created" (1) or an
                // unknown status (0) is reported as failure with ERROR_OTHER and the items from
                // the commit answer.
                int status = toStatus(entry.optString("status"));
                if (status == STATUS_COMMITTED) {
                    listener.onSuccess(consumeId, items);
                } else if (status == STATUS_CANCELED) {
                    listener.onCancel(consumeId, items);
                } else {
                    listener.onFailure(consumeId, items, ApiResponse.ERROR_OTHER);
                }
            }

            @Override
            public void onFailure(int errorType, int httpStatus, Map<String, String> headers, String response) {
                listener.onFailure(consumeId, created, errorType);
            }
        }).execute();
    }

    /**
     * uri is a consume id, or a URL whose last path segment is one.
     */
    public static void getStatus(Context ctx, String uri, final StatusListener listener) {
        Uri parsed = Uri.parse(uri);
        final String consumeId = parsed.getScheme() != null && parsed.getLastPathSegment() != null
                ? parsed.getLastPathSegment() : uri;
        ApiRequest.newConsumeGet(ctx, consumeId, new Callback() {
            @Override
            public void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String response) {
                if (result != ApiResponse.RESULT_OK) {
                    listener.onFailure(consumeId, null, ERROR_RESULT_NG);
                    return;
                }
                PaymentItem[] items;
                try {
                    items = parseItems(entry);
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                    listener.onFailure(consumeId, null, ApiResponse.ERROR_OTHER);
                    return;
                }
                // Success also carries status 0 when the server sends an unknown status.
                listener.onSuccess(consumeId, items, toStatus(entry.optString("status")));
            }

            @Override
            public void onFailure(int errorType, int httpStatus, Map<String, String> headers, String response) {
                listener.onFailure(consumeId, null, errorType);
            }
        }).execute();
    }

    /**
     * The page with the seller's legal information; null while no platform URL is set.
     */
    public static String getSpecifiedCommercialTransactionUrl() {
        String apps = Url.getAppsUrl();
        // Appends the path straight onto the apps URL; null apps gives null.
        return apps == null ? null : apps + "legal/commercial_transaction";
    }

    private static int toStatus(String status) {
        if ("created".equals(status)) {
            return STATUS_CREATED;
        } else if ("committed".equals(status)) {
            return STATUS_COMMITTED;
        } else if ("canceled".equals(status)) {
            return STATUS_CANCELED;
        }
        return 0;
    }

    /**
     * Returns null when payment_items is absent or not an array, and an empty array for []. One
     * bad element throws and fails the whole list.
     */
    private static PaymentItem[] parseItems(JSONObject entry) throws JSONException {
        JSONArray array = entry.optJSONArray("payment_items");
        if (array == null) {
            return null;
        }
        PaymentItem[] items = new PaymentItem[array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = PaymentItem.fromJsonObject(array.getJSONObject(i));
        }
        return items;
    }

    /**
     * The permission callbacks have nothing to do here: payment messages show no confirmation.
     */
    private abstract static class Callback implements OnApiResponseCallback {
        @Override
        public void onPermissionScopedOut(String requestedScope) {
        }

        @Override
        public void onUpdatedPermission() {
        }

        @Override
        public void onCanceledUpdatePermission() {
        }
    }
}
