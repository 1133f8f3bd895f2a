/*
 * Gives the platform web view a key/value store that is built only on first request, from the
 * application context under a fixed store name, and is then kept in this view for reuse.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;
import android.util.AttributeSet;

import net.talveren.asdk.core.storage.LocalStorage;

/**
 * The dashboard's page view, with a key/value store that pages use through set_value/get_value.
 */
public class CommandInterfaceWebView extends GreeWebView {
    private static final String STORAGE_NAME = "gree_webview_storage";
    private LocalStorage mLocalStorage;

    public CommandInterfaceWebView(Context context) {
        super(context);
    }

    public CommandInterfaceWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized so that two threads asking at once share one store rather than each building
     * their own; every later call returns the cached instance.
     */
    public synchronized LocalStorage getLocalStorage() {
        if (mLocalStorage == null) {
            mLocalStorage = new LocalStorage(getContext().getApplicationContext(), STORAGE_NAME);
        }
        return mLocalStorage;
    }
}
