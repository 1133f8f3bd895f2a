/*
 * Asks BalanceData for the current coin balance and turns the result into a long or a failure
 * call. The listener may be null, and then every outcome is dropped.
 */
package net.talveren.asdk.api.wallet;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.wallet.BalanceData;

/**
 * Loads the coin balance of the signed-in user.
 */
public class Balance {
    private static final String TAG = Balance.class.getSimpleName();

    public interface BalanceListener {
        void onSuccess(long balance);

        void onFailure(int code, Map<String, List<String>> headers, String data);
    }

    /**
     * Callbacks arrive on the main looper, like those of BalanceData.
     */
    public void load(final BalanceListener listener) {
        BalanceData.load(new BalanceData.BalanceDataListener() {
            @Override
            public void onSuccess(BalanceData data) {
                // With a null listener the result is ignored.
                if (listener == null) {
                    return;
                }
                if (data == null) {
                    // Code 200 means the request itself finished; the text "no balance" tells this
                    // case apart from a transport failure.
                    listener.onFailure(200, null, "no balance");
                    return;
                }
                long balance;
                try {
                    balance = data.getBalance();
                } catch (NumberFormatException e) {
                    GLog.printStackTrace(TAG, e);
                    listener.onFailure(200, null, "invalid balance");
                    return;
                }
                listener.onSuccess(balance);
            }

            @Override
            public void onFailure(int code, Map<String, List<String>> headers, String data) {
                if (listener != null) {
                    listener.onFailure(code, headers, data);
                }
            }
        });
    }
}
