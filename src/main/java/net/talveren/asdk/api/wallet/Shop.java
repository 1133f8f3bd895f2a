/*
 * Loads shop items over the API and hands them to a caller-supplied listener as PaymentItem
 * objects. loadItems asks for a page by offset and limit, and loadItem asks for one item by id.
 * Each builds a request through ApiRequest with an anonymous callback and runs it. On success the
 * callback reads the "shop_items" array from the result JSON and converts entries with
 * PaymentItem.fromJsonObject. A parse error is turned into a listener failure. The static debug
 * flag is shared by every Shop instance and only controls logging.
 */
package net.talveren.asdk.api.wallet;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.request.ApiRequest;
import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manage to load shop items through API requests.
 *
 */
public class Shop {
    private static final String TAG = Shop.class.getSimpleName();
    /**
     * Static, so setDebug switches logging for all instances at once; off by default.
     */
    private static boolean debug = false;
    
    public interface ShopItemsListener {
        public void onSuccess(ApiResponse.Paging paging , List<PaymentItem> items);
        public void onFailure(int responseCode, Map<String, String> headers, String response);
    }
    
    public interface ShopItemListener {
        public void onSuccess(PaymentItem item);
        public void onFailure(int responseCode, Map<String, String> headers, String response);
    }
    
    public static void setDebug(boolean d) {
        debug = d;
    }
    
    /**
     * offset and limit are passed unchanged to ApiRequest.newShop. The paging object from the
     * response is forwarded as received. With a null listener the request still runs, but its
     * response is only logged.
     */
    public void loadItems(Context ctx, int offset, int limit, final ShopItemsListener listener) {
        ApiRequest.newShop(ctx, offset, limit, new OnApiResponseCallback() {
            @Override
            public void onSuccess(int resultCode, JSONObject results, ApiResponse.Paging paging, String response) {
                debug("Received : " + response);
                if(listener != null) {
                    try {
                        // Any exception while parsing goes to the catch below, including a missing
                        // "shop_items" key, a null results object or a bad entry. In that case the
                        // listener gets no partial list.
                        JSONArray array = results.getJSONArray("shop_items");
                        int size = array.length();
                        List<PaymentItem> res = new ArrayList<PaymentItem>();
                        for(int i=0 ; i< size ; i++){
                            JSONObject json = array.getJSONObject(i);
                            res.add(PaymentItem.fromJsonObject(json));
                        }
                        listener.onSuccess(paging, res);
                    } catch (Exception e) {
                        GLog.printStackTrace(TAG, e);
                        if(listener != null) {
                            // A parse failure is reported with code 200 and null headers, plus the
                            // raw body. Listeners therefore cannot tell it from an HTTP error by
                            // the code alone.
                            listener.onFailure(200, null, response);
                        }
                    }
                }
            }
            @Override
            public void onFailure(int errorType, int responseCode, Map<String, String> headers, String response) {
                debug("ResponseCode: " + responseCode+ "Response: " + response);
                if(listener != null) {
                    listener.onFailure(responseCode, headers, response);
                }
            }
            // The three permission callbacks are empty, so those outcomes never reach either
            // listener.
            @Override
            public void onCanceledUpdatePermission() {
                
            }
            @Override
            public void onUpdatedPermission() {
                
            }
            @Override
            public void onPermissionScopedOut(String requestedScope) {
                
            }
        }).execute();
    }
    
    public void loadItem(Context ctx, String shopItemId, final ShopItemListener listener) {
        ApiRequest.newShopItem(ctx, shopItemId, new OnApiResponseCallback() {
            @Override
            public void onSuccess(int resultCode, JSONObject results, ApiResponse.Paging paging, String response) {
                debug("Received : " + response);
                if(listener != null) {
                    try {
                        JSONArray array = results.getJSONArray("shop_items");
                        // Only the first element of "shop_items" is used and any others are
                        // ignored. An empty array makes getJSONObject(0) throw, and that case ends
                        // in onFailure(200, null, response).
                        listener.onSuccess(PaymentItem.fromJsonObject(array.getJSONObject(0)));
                    } catch (Exception e) {
                        GLog.printStackTrace(TAG, e);
                        if(listener != null) {
                            listener.onFailure(200, null, response);
                        }
                    }
                }
            }
            @Override
            public void onFailure(int errorType, int responseCode, Map<String, String> headers, String response) {
                debug("ResponseCode: " + responseCode+ "Response: " + response);
                if(listener != null) {
                    listener.onFailure(responseCode, headers, response);
                }
            }
            @Override
            public void onCanceledUpdatePermission() {
                
            }
            @Override
            public void onUpdatedPermission() {
                
            }
            @Override
            public void onPermissionScopedOut(String requestedScope) {
                
            }
        }).execute();
    }
    
    private static void debug(String message) {
        if(debug) {
            GLog.d(TAG, message);
        }
    }
}
