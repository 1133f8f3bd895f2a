/*
 * Contract for loading the wallet balance asynchronously, reporting either a numeric balance or a
 * code, headers and body on failure.
 */
package net.talveren.asdk.core.wallet;

import java.util.List;
import java.util.Map;

public interface IBalanceInternal {

    public interface BalanceListener {
        void onSuccess(long balance);

        void onFailure(int code, Map<String, List<String>> headers, String data);
    }

    void load(BalanceListener listener);
}
