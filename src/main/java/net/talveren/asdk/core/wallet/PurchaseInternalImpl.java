/*
 * Adapts the public Purchase API to IPurchaseInternal and turns each callback's PaymentItem array
 * into a JSONArray before forwarding it. requestWithoutConfirmation relays success, failure and
 * cancel, while getStatus uses the static Purchase.getStatus and relays success with its status,
 * or failure. Every callback converts the items the same way: a null array is forwarded as null,
 * an empty one as an empty JSONArray, and items keep their array order.
 */
package net.talveren.asdk.core.wallet;

import android.content.Context;

import net.talveren.asdk.api.wallet.PaymentItem;
import net.talveren.asdk.api.wallet.Purchase;
import net.talveren.asdk.core.GLog;

import org.json.JSONArray;
import org.json.JSONException;

public class PurchaseInternalImpl implements IPurchaseInternal {

    private static final String TAG = "PurchaseInternalImpl";

    @Override
    public void requestWithoutConfirmation(Context activity, String[] itemIds, String name,
            final RequestListener listener) {
        // A new Purchase is built for each request from the caller's item ids and name.
        Purchase purchase = new Purchase(itemIds, name);
        purchase.requestWithoutConfirmation(activity, new Purchase.RequestListener() {

            @Override
            public void onSuccess(String transactionId, PaymentItem[] paymentItems) {
                if (listener != null) {
                    JSONArray results = null;
                    // A null item array stays null in the forwarded call instead of becoming an
                    // empty array, so the listener can tell the two cases apart.
                    if (paymentItems != null) {
                        results = new JSONArray();
                        for (PaymentItem info : paymentItems) {
                            try {
                                results.put(PaymentItemUtil.toJSONObject(info));
                            } catch (JSONException e) {
                                // If any item fails to serialize, the trace is logged and this
                                // callback returns without calling the listener at all, so no
                                // partial array is delivered.
                                GLog.printStackTrace(TAG, e);
                                return;
                            }
                        }
                    }
                    // transactionId is passed through untouched; only the item array changes form.
                    listener.onSuccess(transactionId, results);
                }
            }

            @Override
            public void onFailure(String transactionId, PaymentItem[] paymentItems, int errorCode) {
                if (listener != null) {
                    JSONArray results = null;
                    if (paymentItems != null) {
                        results = new JSONArray();
                        for (PaymentItem info : paymentItems) {
                            try {
                                results.put(PaymentItemUtil.toJSONObject(info));
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                return;
                            }
                        }
                    }
                    // Failure keeps the error code from Purchase alongside the converted items.
                    listener.onFailure(transactionId, results, errorCode);
                }
            }

            @Override
            public void onCancel(String transactionId, PaymentItem[] paymentItems) {
                if (listener != null) {
                    JSONArray results = null;
                    if (paymentItems != null) {
                        results = new JSONArray();
                        for (PaymentItem info : paymentItems) {
                            try {
                                results.put(PaymentItemUtil.toJSONObject(info));
                            } catch (JSONException e) {
                                // As in the other callbacks, a serialization error here means
                                // onCancel is never delivered.
                                GLog.printStackTrace(TAG, e);
                                return;
                            }
                        }
                    }
                    listener.onCancel(transactionId, results);
                }

            }
        });
    }

    @Override
    public void getStatus(Context activity, String uri,
            final StatusListener listener) {
        // getStatus is static on Purchase, unlike requestWithoutConfirmation, which needs a
        // Purchase instance built from the ids and name.
        Purchase.getStatus(activity, uri, new Purchase.StatusListener() {
            @Override
            public void onSuccess(String transactionId, PaymentItem[] paymentItems, int status) {
                if (listener != null) {
                    JSONArray results = null;
                    if (paymentItems != null) {
                        results = new JSONArray();
                        for (PaymentItem info : paymentItems) {
                            try {
                                results.put(PaymentItemUtil.toJSONObject(info));
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                return;
                            }
                        }
                    }
                    // The status value from Purchase is forwarded unchanged after the items.
                    listener.onSuccess(transactionId, results, status);
                }
            }

            @Override
            public void onFailure(String transactionId, PaymentItem[] paymentItems, int errorCode) {
                if (listener != null) {
                    JSONArray results = null;
                    if (paymentItems != null) {
                        results = new JSONArray();
                        for (PaymentItem info : paymentItems) {
                            try {
                                results.put(PaymentItemUtil.toJSONObject(info));
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                // A serialization error here also suppresses the failure callback.
                                return;
                            }
                        }
                    }
                    listener.onFailure(transactionId, results, errorCode);
                }
            }

        });
    }

}
