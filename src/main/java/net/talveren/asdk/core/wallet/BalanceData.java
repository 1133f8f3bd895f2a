/*
 * Fetches the current user's wallet balance with a GET request sent through JsonClient.oauth and
 * parses the JSON reply into a read-only BalanceData value. load builds the request URL and passes
 * the raw response text to Response.fromJson. It then reports either the parsed entry or a failure
 * to a BalanceDataListener, and a parse error goes to onFailure with the code that came with the
 * response. Only Response.fromJson creates instances, and it fills the private fields straight
 * from the "entry" object.
 */
package net.talveren.asdk.core.wallet;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceData {

    /**
     * Coin type codes 1 to 4, compared against getCoinType; a missing or non-numeric coin_type in
     * the response yields 0, which matches none of them.
     */
    public static final int COIN_TYPE_GREE_JCOIN = 1;

    public static final int COIN_TYPE_SPECIFIC_JCOIN = 2;

    public static final int COIN_TYPE_GREE_GCOIN = 3;

    public static final int COIN_TYPE_SPECIFIC_GCOIN = 4;

    public interface BalanceDataListener {

        void onSuccess(BalanceData balanceData);

        void onFailure(int code, Map<String, List<String>> headers, String data);

    }

    public static void load(final BalanceDataListener listener) {

        // The query string follows the trailing slash, so the address ends in
        // "/balance/@me/@self/?platform=android".
        String requestUrl = Url.getApiEndpointWithAction("/balance/@me/@self") + "/";

        requestUrl += "?platform=android";

        new JsonClient().oauth(requestUrl, "GET", null, false, new OnResponseCallbackInternal<String>() {

            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, String response) {

                Response data = null;
                try {
                    data = Response.fromJson(response);
                } catch (Exception e) {
                    GLog.printStackTrace("BalanceData", e);
                    if (listener != null) {
                        listener.onFailure(code, headers, e.toString() + ":" + response);
                    }
                    return;
                }

                if (listener != null) {
                    // If the body has no "entry" object, mEntry stays null and the listener
                    // receives null here.
                    listener.onSuccess(data.mEntry);
                }
            }

            @Override
            public void onFailure(int code, Map<String, List<String>> headers, String data) {

                if (listener != null) {
                    listener.onFailure(code, headers, data);
                }
            }
        });
    }

    private String mUserId;

    private String mPlatform;

    private String mBalance;

    private int mCoinType;

    private BalanceData() {
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public long getBalance() {
        // The balance is parsed on every call, so a missing balance (null) or non-numeric text
        // throws NumberFormatException.
        return Long.parseLong(mBalance);
    }

    public int getCoinType() {
        return mCoinType;
    }

    protected static class Response {

        public BalanceData mEntry;

        public static Response fromJson(final String data) throws JSONException {

            Response result = new Response();

            // A null body becomes a JSONException, so load's catch reports it like any malformed
            // body.
            if (data == null) {
                throw new JSONException("parameter is null");
            }

            JSONObject json = null;
            json = new JSONObject(data);

            json = json.optJSONObject("entry");

            if (json != null) {

                result.mEntry = new BalanceData();
                result.mEntry.mUserId = json.optString("user_id", null);
                result.mEntry.mPlatform = json.optString("platform", null);
                result.mEntry.mBalance = json.optString("balance", null);
                result.mEntry.mCoinType = json.optInt("coin_type", 0);
            }

            return result;
        }
    }

}
