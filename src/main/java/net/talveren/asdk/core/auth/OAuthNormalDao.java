/*
 * Holds the state of one sign-in run in a single object fetched through Injector, so the code that
 * starts a run and OAuthResponseRedirectActivity, which reads it on each intent, see the same
 * values. Every accessor is synchronized on the instance, so a value set on one thread is visible
 * to a read on another.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;

/**
 * One sign-in run, shared between the sequences and OAuthResponseRedirectActivity.
 */
public class OAuthNormalDao {
    private SetupActivity.SetupListener mListener;
    private boolean mRedirectToSetupActivity;
    private Handler mHandler;
    private String mAuthorizeUrl;
    private JSONArray mAppList;

    /**
     * Starts a fresh run by resetting everything except the listener to empty, so values from the
     * previous run do not carry over; the authorizer and context arguments are not stored.
     */
    public synchronized void initialize(IAuthorizer authorizer, Context context, SetupActivity.SetupListener listener) {
        mListener = listener;
        mRedirectToSetupActivity = false;
        mHandler = null;
        mAuthorizeUrl = null;
        mAppList = null;
    }

    public synchronized void setRedirectToSetupActivity(boolean redirect) {
        mRedirectToSetupActivity = redirect;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized void setAuthorizeUrl(String url) {
        mAuthorizeUrl = url;
    }

    public synchronized void setAppList(JSONArray appList) {
        mAppList = appList;
    }

    public synchronized SetupActivity.SetupListener getListener() {
        return mListener;
    }

    public synchronized boolean isRedirectToSetupActivity() {
        return mRedirectToSetupActivity;
    }

    public synchronized Handler getHandler() {
        return mHandler;
    }

    public synchronized String getAuthorizeUrl() {
        return mAuthorizeUrl;
    }

    public synchronized JSONArray getAppList() {
        return mAppList;
    }
}
