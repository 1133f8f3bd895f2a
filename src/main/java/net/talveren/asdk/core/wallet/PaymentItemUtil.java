/*
 * Serializes a PaymentItem into the JSON object that the purchase and shop adapters in this
 * package hand to their listeners.
 */
package net.talveren.asdk.core.wallet;

import android.text.TextUtils;

import net.talveren.asdk.api.wallet.PaymentItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentItemUtil {

    /**
     * Six fields are always written; the three time fields are added only when non-empty, so an
     * empty or null value leaves its key out instead of storing an empty string.
     */
    static JSONObject toJSONObject(PaymentItem info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("shop_item_id", info.getShopItemId());
        json.put("item_id", info.getItemId());
        json.put("item_name", info.getItemName());
        json.put("description", info.getDescription());
        json.put("unit_price", info.getUnitPrice());
        json.put("quantity", info.getQuantity());

        String startTime = info.getStartTime();
        if (!TextUtils.isEmpty(startTime)) {
            json.put("start_time", startTime);
        }

        String endTime = info.getEndTime();
        if (!TextUtils.isEmpty(endTime)) {
            json.put("end_time", endTime);
        }

        if (!TextUtils.isEmpty(info.getLastUpdated())) {
            json.put("last_updated", info.getLastUpdated());
        }
        return json;
    }
}
