/*
 * Value object for a payment item, filled only by fromJsonObject. It has no setters, so fields
 * never change after parsing.
 */
package net.talveren.asdk.api.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shop item (or one line of a consume) as the payment API sends it.
 */
public class PaymentItem {
    private String mShopItemId;
    private String mItemId;
    private String mItemName;
    private String mDescription;
    /**
     * 0 when unit_price is missing or not numeric.
     */
    private int mUnitPrice;
    /**
     * 1 when quantity is missing or not numeric, so a line without a count reads as a single item.
     */
    private int mQuantity;
    /**
     * Start, end and update times are kept as the raw strings and are not parsed.
     */
    private String mStartTime;
    private String mEndTime;
    private String mLastUpdated;

    /**
     * shop_item_id is required; the other keys are optional.
     */
    public static PaymentItem fromJsonObject(JSONObject json) throws JSONException {
        PaymentItem item = new PaymentItem();
        // getString throws JSONException when the key is missing, so the whole item fails to
        // parse; Purchase turns that into ERROR_OTHER.
        item.mShopItemId = json.getString("shop_item_id");
        item.mItemId = json.optString("item_id", null);
        item.mItemName = json.optString("item_name", null);
        item.mDescription = json.optString("description", null);
        item.mUnitPrice = json.optInt("unit_price", 0);
        item.mQuantity = json.optInt("quantity", 1);
        item.mStartTime = json.optString("start_time", null);
        item.mEndTime = json.optString("end_time", null);
        item.mLastUpdated = json.optString("last_updated", null);
        return item;
    }

    public String getShopItemId() {
        return mShopItemId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getUnitPrice() {
        return mUnitPrice;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public String getLastUpdated() {
        return mLastUpdated;
    }
}
