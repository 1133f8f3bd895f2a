package net.talveren.asdk.core.dashboard.interfaces;

import android.webkit.WebView;

/**
 * Interface to handle callback of the page finished.
 */
public interface OnPageFinishedListener {
	/**
	 * Method which is called when page finished.
	 * @param webView WebView which loaded the page
	 * @param url URL of loading page
	 */
	void onPageFinished(WebView webView,final String url);
}
