/*
 * Adapts the public Balance API to IBalanceInternal: each load call creates a new Balance and
 * forwards its success and failure callbacks unchanged to the given listener, or drops them when
 * that listener is null.
 */
package net.talveren.asdk.core.wallet;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.wallet.Balance;

public class BalanceInternalImpl implements IBalanceInternal {

    @Override
    public void load(final BalanceListener listener) {
        new Balance().load(new Balance.BalanceListener() {

            @Override
            public void onSuccess(long balance) {
                if (listener != null) {
                    listener.onSuccess(balance);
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

}
