/*
 * Sets up the platform web view the same way from both constructors, turning on JavaScript and DOM
 * storage and installing a client that decides link handling by URL scheme alone.
 */
package net.talveren.asdk.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The platform's WebView: JavaScript and DOM storage on, http(s) links stay inside the view.
 */
public class GreeWebView extends WebView {
    public GreeWebView(Context context) {
        super(context);
        setUp();
    }

    public GreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUp() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the view load http and https itself; any other scheme
                // returns true, which cancels the load with nothing else done, so a "mailto:" link
                // is simply ignored.
                return !(url.startsWith("http://") || url.startsWith("https://"));
            }
        });
    }
}
