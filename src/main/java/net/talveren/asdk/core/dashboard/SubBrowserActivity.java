/*
 * Shows web pages inside the app. The page to open comes from the "url" extra, either of the
 * intent that started the activity or of a later intent delivered to the running one. Toolbar
 * buttons and the back key step through the WebView's history, reload the page or close the
 * screen. The single WebView is taken from the layout in onCreate, shared by every handler, and
 * destroyed in onDestroy.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talveren.android.app.R;

/**
 * In-app browser for pages outside the dashboard, with back, forward, reload and close.
 */
public class SubBrowserActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gree_sub_browser);
        mWebView = (WebView) findViewById(R.id.gree_sub_browser_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Returning false lets the WebView load every link itself, so tapped links stay inside
        // this screen instead of going to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        findViewById(R.id.gree_sub_browser_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going back or forward only when history allows keeps a tap at either end of the
                // history from doing anything.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        findViewById(R.id.gree_sub_browser_forward).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
        findViewById(R.id.gree_sub_browser_reload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        findViewById(R.id.gree_sub_browser_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Runs after all listeners are attached, so the first page loads into a fully set-up view.
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest "url" rather than
        // the one the activity was first started with.
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        String url = intent.getStringExtra("url");
        // An intent without "url" leaves the current page shown rather than loading an empty
        // address.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen only once there is no earlier
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity that holds it is
        // still alive.
        mWebView.destroy();
        super.onDestroy();
    }
}
