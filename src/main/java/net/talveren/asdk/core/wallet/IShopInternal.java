/*
 * Declares paged loading of shop items by offset and count, and loading of one item by id. Success
 * returns JSON and a commercial transaction URL, and the list call adds offset, limit and hasMore.
 * Failure returns the code, headers and body.
 */
package net.talveren.asdk.core.wallet;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal view of the shop: items come as JSON objects shaped by PaymentItemUtil.
 */
public interface IShopInternal {

    public interface ShopItemsListener {
        void onSuccess(JSONArray items, int offset, int limit, boolean hasMore, String commercialTransactionUrl);

        void onFailure(int code, Map<String, String> headers, String data);
    }

    public interface ShopItemListener {
        void onSuccess(JSONObject item, String commercialTransactionUrl);

        void onFailure(int code, Map<String, String> headers, String data);
    }

    void loadItems(Context context, int offset, int count, ShopItemsListener listener);

    void loadItem(Context context, String itemId, ShopItemListener listener);
}
