/*
 * Implements IDepositInternal by passing each call, with the same arguments, to the matching
 * static method on Deposit. The resending-order dialog needs its own listener type, so
 * showResendingOrderDialog wraps the caller's listener in a Deposit.ResendingOrderListener. That
 * wrapper relays each of the four outcomes and ignores them when no listener was given.
 */
package net.talveren.asdk.core.wallet;

import android.content.ActivityNotFoundException;
import android.content.Context;

public class DepositInternalImpl implements IDepositInternal {

    @Override
    public void launchDepositPopup(Context context, String uri) {
        Deposit.launchDepositPopup(context, uri);
    }

    @Override
    public void launchDepositPopup(Context context, String uri, long amount) {
        Deposit.launchDepositPopup(context, uri, amount);
    }

    @Override
    public void launchDepositHistory(Context context, String uri) {
        Deposit.launchDepositHistory(context, uri);
    }

    @Override
    public void showResendingOrderDialog(Context context, String uri, final ResendingOrderListener listener) {
        // The wrapper is created per call, so each dialog reports only to the listener passed with
        // it.
        Deposit.showResendingOrderDialog(context, uri, new Deposit.ResendingOrderListener() {

            @Override
            public void onNotFound() {
                if (listener != null) {
                    listener.onNotFound();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    @Override
    public void startBillingActivity(Context context, String uri) throws ActivityNotFoundException {
        Deposit.startBillingActivity(context, uri);
    }

}
