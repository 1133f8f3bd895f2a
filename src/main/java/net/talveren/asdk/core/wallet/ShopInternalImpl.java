/*
 * Adapts the public Shop API to IShopInternal: it converts the returned PaymentItem objects to
 * JSON and adds the URL from Purchase.getSpecifiedCommercialTransactionUrl() to each success.
 * loadItems relays a page of items together with its paging values, and loadItem relays a single
 * item. Failures pass the code, headers and body through unchanged, and a null listener turns
 * every callback into a no-op.
 */
package net.talveren.asdk.core.wallet;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.wallet.PaymentItem;
import net.talveren.asdk.api.wallet.Purchase;
import net.talveren.asdk.api.wallet.Shop;
import net.talveren.asdk.core.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet Shop API
 */
public class ShopInternalImpl implements IShopInternal {
    private static final String TAG = "ShopInternalImpl";

    @Override
    public void loadItems(final Context context, int offset, int count, final ShopItemsListener listener) {
        new Shop().loadItems(context, offset, count, new Shop.ShopItemsListener() {

            @Override
            public void onSuccess(ApiResponse.Paging paging, List<PaymentItem> shopItems) {
                if (listener != null) {
                    // An empty item list yields an empty JSONArray, and serialization keeps the
                    // list order.
                    JSONArray results = new JSONArray();
                    for (PaymentItem info : shopItems) {
                        try {
                            results.put(PaymentItemUtil.toJSONObject(info));
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                            // One item that fails to serialize aborts the whole page: the error is
                            // logged and the listener gets neither success nor failure.
                            return;
                        }
                    }

                    // The offset, limit and has-more flag are unpacked from Paging so the listener
                    // receives plain values; the URL is read when the callback runs, not when the
                    // request is made.
                    listener.onSuccess(results, paging.getOffset(), paging.getLimit(), paging.getHasMore(),
                            Purchase.getSpecifiedCommercialTransactionUrl());
                }
            }

            @Override
            public void onFailure(int code, Map<String, String> headers, String data) {
                if (listener != null) {
                    listener.onFailure(code, headers, data);
                }
            }
        });
    }

    @Override
    public void loadItem(Context context, String itemId, final ShopItemListener listener) {
        new Shop().loadItem(context, itemId, new Shop.ShopItemListener() {

            @Override
            public void onSuccess(PaymentItem shopItem) {
                if (listener != null) {
                    JSONObject result = null;
                    try {
                        result = PaymentItemUtil.toJSONObject(shopItem);
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                        // A serialization error likewise leaves the single-item listener without
                        // any callback.
                        return;
                    }
                    listener.onSuccess(result, Purchase.getSpecifiedCommercialTransactionUrl());
                }
            }

            @Override
            public void onFailure(int code, Map<String, String> headers, String data) {
                if (listener != null) {
                    listener.onFailure(code, headers, data);
                }
            }

        });
    }
}
