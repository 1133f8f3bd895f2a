/*
 * Builds its layout in code: a web view, loaded with the given agreement URL, sits above a row of
 * decline and agree buttons. Agree fires a POST to the agreement endpoint without waiting for it
 * and answers true at once; decline and the back key answer false. Touches outside do not close
 * the dialog, so the user leaves it through a button or the back key, each of which reports to the
 * listener.
 */
package net.talveren.asdk.core.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.talveren.android.app.R;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.Url;

/**
 * Shows the terms of service and asks the user to agree. The answer is given to the listener
 * before the dialog is dismissed.
 */
public class AgreementDialog extends Dialog {
    private static final String TAG = "AgreementDialog";

    public interface OnAgreedListener {
        void onAgreed(boolean agreed);
    }

    private final OnAgreedListener mListener;

    public AgreementDialog(Context context, String agreementUrl, OnAgreedListener listener) {
        super(context);
        mListener = listener;
        setTitle(R.string.gree_agreement_title);
        setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GreeWebView webView = new GreeWebView(context);
        // Height 0 with weight 1 makes the web view take all the height that the button row
        // leaves.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(context);
        Button agree = new Button(context);
        agree.setText(R.string.gree_agreement_agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The POST runs asynchronously and its result is only logged, so the listener
                // hears true even if the request later fails.
                sendAgreement();
                answer(true);
            }
        });
        Button decline = new Button(context);
        decline.setText(R.string.gree_agreement_decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        // Decline is added first, so it sits on the left; equal weights split the row width evenly
        // between the two buttons.
        buttons.addView(decline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(agree, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(agreementUrl);
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining instead of the default cancel, so the listener hears false
        // rather than nothing.
        answer(false);
    }

    private void answer(boolean agreed) {
        mListener.onAgreed(agreed);
        dismiss();
    }

    private void sendAgreement() {
        new JsonClient().oauth(Url.getApiEndpointWithAction("/agreement/@me/@self"), "POST", new HashMap<String, String>(), "{}", false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.d(TAG, "agreement sent");
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.w(TAG, "agreement failed: " + statusCode);
                    }
                });
    }
}
