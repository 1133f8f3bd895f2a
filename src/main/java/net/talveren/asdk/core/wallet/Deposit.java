/*
 * The deposit and history pages open in a WebView popup, and a null URI resolves to a page under
 * the platform's apps URL. The pending-order flow makes a signed GET for an unfinished order,
 * shows a confirm dialog, then makes a signed POST to the same URL to resend it. Each outcome is
 * reported through the caller's ResendingOrderListener. startBillingActivity hands any URI to
 * another app through an ACTION_VIEW intent.
 */
package net.talveren.asdk.core.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coin deposit screens: the deposit and history pages in a web popup, the check for an
 * unfinished store order, and the billing page in another app.
 */
public class Deposit {
    private static final String TAG = Deposit.class.getSimpleName();

    /**
     * Each path through showResendingOrderDialog and resendOrder ends in one of these calls. A
     * missing order gives onNotFound, the user's refusal gives onCancelled, a resend with status
     * completed gives onCompleted, and every other outcome gives onFailed.
     */
    public interface ResendingOrderListener {
        void onNotFound();

        void onFailed();

        void onCompleted();

        void onCancelled();
    }

    /**
     * A null uri opens the platform's deposit page. Needs an Activity context; main thread.
     */
    public static void launchDepositPopup(Context context, String uri) {
        // getAppsUrl ends in a slash, so the default page is <platformUrl>/apps/deposit.
        new DepositPopupDialog(context, uri != null ? uri : Url.getAppsUrl() + "deposit").show();
    }

    public static void launchDepositPopup(Context context, String uri, long amount) {
        String url = uri != null ? uri : Url.getAppsUrl() + "deposit";
        // Joins amount with & when the URL already has a query, or with ? otherwise. With amount
        // 500, apps/deposit gives apps/deposit?amount=500 and page?x=1 gives page?x=1&amount=500.
        launchDepositPopup(context, url + (url.contains("?") ? "&" : "?") + "amount=" + amount);
    }

    public static void launchDepositHistory(Context context, String uri) {
        // Defaults to <platformUrl>/apps/deposit/history.
        launchDepositPopup(context, uri != null ? uri : Url.getAppsUrl() + "deposit/history");
    }

    /**
     * Asks the server for an unfinished store order; when there is one, asks the user whether to
     * send it again. Listener calls arrive on the main looper.
     */
    public static void showResendingOrderDialog(final Context context, String uri,
            final ResendingOrderListener listener) {
        // The default is <platformUrl>/osapi/deposit/@me/@pending. The resend POST reuses this
        // same URL, so it is final for the callbacks.
        final String url = uri != null ? uri : Url.getApiEndpointWithAction("/deposit/@me/@pending");
        new JsonClient().oauth(url, "GET", null, false, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                final String orderId;
                try {
                    // An absent or empty entry array means there is no pending order. Only the
                    // first entry's order_id is used. A body that is not JSON, or an entry without
                    // order_id, goes to onFailed.
                    JSONArray entry = new JSONObject(response).optJSONArray("entry");
                    if (entry == null || entry.length() == 0) {
                        listener.onNotFound();
                        return;
                    }
                    orderId = entry.getJSONObject(0).getString("order_id");
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                    listener.onFailed();
                    return;
                }
                // The dialog is not cancelable, so Back or a tap outside cannot close it without
                // one of the two buttons reporting to the listener.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.gree_wallet_resend_title)
                        .setMessage(R.string.gree_wallet_resend_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The order id read above is sent back with the same URL.
                                resendOrder(url, orderId, listener);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCancelled();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String data) {
                listener.onFailed();
            }
        });
    }

    private static void resendOrder(String url, String orderId, final ResendingOrderListener listener) {
        String body;
        try {
            // The body has the form {"order_id":"<id>"}. If it cannot be built, onFailed is
            // reported and nothing is sent.
            body = new JSONObject().put("order_id", orderId).toString();
        } catch (Exception e) {
            GLog.printStackTrace(TAG, e);
            listener.onFailed();
            return;
        }
        new JsonClient().oauth(url, "POST", null, body, false, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                String status = null;
                try {
                    // A successful HTTP reply alone is not enough: the entry object's status must
                    // be exactly completed. Any other status, a missing entry or a body that does
                    // not parse leaves status null or different, which leads to onFailed.
                    status = new JSONObject(response).getJSONObject("entry").optString("status");
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                if ("completed".equals(status)) {
                    listener.onCompleted();
                } else {
                    listener.onFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String data) {
                listener.onFailed();
            }
        });
    }

    /**
     * Opens uri in whatever app handles it; ActivityNotFoundException reaches the caller.
     */
    public static void startBillingActivity(Context context, String uri) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. An
        // Activity context keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The web popup of the deposit pages; the close button or Back closes it.
     */
    public static class DepositPopupDialog extends WebViewPopupDialog {
        private final String mEndPoint;

        public DepositPopupDialog(Context context, String endPoint) {
            super(context);
            mClassType = GreePlatformListener.CLASS_PAYMENT_DIALOG;
            mEndPoint = endPoint;
            // The handler runs on the main looper, so dismiss happens on the UI thread whichever
            // thread sends the cancel event. The isShowing check stops a late or repeated event
            // from dismissing a dialog that is already closed.
            setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == getCancelEvent() && isShowing()) {
                        dismiss();
                    }
                }
            });
        }

        @Override
        protected String getEndPoint() {
            return mEndPoint;
        }
    }
}
