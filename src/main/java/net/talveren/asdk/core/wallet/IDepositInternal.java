/*
 * Declares as instance methods the five deposit operations Deposit offers statically, with its own
 * four-outcome ResendingOrderListener. That listener is a distinct type from Deposit's, so the two
 * cannot be interchanged.
 */
package net.talveren.asdk.core.wallet;

import android.content.ActivityNotFoundException;
import android.content.Context;

/**
 * Internal view of the coin deposit screens.
 */
public interface IDepositInternal {

    public interface ResendingOrderListener {
        void onNotFound();

        void onFailed();

        void onCompleted();

        void onCancelled();
    }

    void launchDepositPopup(Context context, String uri);

    void launchDepositPopup(Context context, String uri, long amount);

    void launchDepositHistory(Context context, String uri);

    void showResendingOrderDialog(Context context, String uri, ResendingOrderListener listener);

    void startBillingActivity(Context context, String uri) throws ActivityNotFoundException;
}
