/*
 * Defines the abstract base for dashboard content fragments. Subclasses supply the root view, web
 * view, command interface and content loading, while this class holds shared view state and a
 * one-shot reserved navigation. A caller stores a pending URL or view-parameter object with the
 * setters, and a subclass later calls loadReservedPushViewData to hand it to the activity's
 * push-view methods. View parameters win over the URL when both are set. getViewNameForLog chains
 * getCurrentContentViewName and getCurrentContentViewUrl to produce a log label.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.Stack;
import java.util.TreeMap;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardUtil;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.GreeAppFragmentBase;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputCallback;
import net.talveren.asdk.core.dashboard.view.InputWindowView;
import net.talveren.asdk.core.dashboard.view.SubNaviView;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;

public abstract class DashboardContentFragmentBase extends GreeAppFragmentBase implements NativeInputCallback {
    private static final String TAG = DashboardContentFragmentBase.class.getSimpleName();
    /**
     * Resolved once from resources when the class is initialized, then appended to the apps URL by
     * getDashboardContentUrl.
     */
    private static final String DASHBOARD_PATH = Core.getRString(R.string.gree_dashboard_path);

    public static final String TAG_NATIVEINPUT_FRAGMENT = "tag_nativeinput_fragment";

    public static enum EVENT_TYPE {
        NORMAL, NORMAL_PENDING_TRANSITION,
    }

    protected IAuthorizer mAuthorizer;
    protected TaskEventDispatcher mTaskEventDispatcher;
    protected InputWindowView mInputWindowView = null;
    protected RelativeLayout mRootView = null;
    protected SubNaviView mSubnaviView;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * posted work runs on that thread.
     */
    protected Handler mUiThreadHandler = new Handler();
    protected boolean mIsOpenFromMenu = false;
    protected TreeMap<String, Object> mTaskEventParams;
    protected boolean mIsContentsReady = false;
    protected ViewData mCurrentViewData = null;

    /**
     * Pending navigation target, kept until loadReservedPushViewData consumes it; the JSON params
     * below take priority over it.
     */
    protected String mReservedUrl;
    protected JSONObject mReservedViewParams;

    /**
     * Serializable, so an instance can be put into a Bundle; mPositionHistory keeps integer
     * positions with the most recent on top.
     */
    protected static class ViewData implements Serializable {
        private static final long serialVersionUID = 7838446219825150024L;
        protected Stack<Integer> mPositionHistory = new Stack<Integer>();
    }
    
    public abstract View createRootView(GreeAppActivityBase activity);
    
    public abstract void pagetop();

    public abstract CommandInterfaceWebView getWebView();

    public abstract CommandInterface getCommandInterface();

    public abstract void executeCallback(String function, JSONObject arg);

    public abstract String getCurrentContentViewUrl();

    public abstract boolean isContentsReady();

    public abstract void hideLoadingIndicator();

    public abstract void onNewIntent(Bundle extras);

    public abstract void notifiedSubNaviItemChanged(int removedIndex, int addIndex);

    public abstract NativeInputCallback getExpandedInlineInputCallback();

    public abstract void setActivityResultAndClose(CommandInterface commandInterface,
            JSONObject resultParams);

    public abstract void loadContentView(String url, boolean isAddHistory);

    public abstract void loadProtonView(JSONObject params);

    public abstract void forceLoadUrl(String url, boolean relaunch);

    public RelativeLayout getRootView() {
        return mRootView;
    }

    public boolean isPagetopMenuEnable() {
        return false;
    }

    public void setReservedUrl(final String url) {
        GLog.d(TAG, "Reserved url. url:" + url);
        mReservedUrl = url;
    }

    public void setReservedViewParams(final JSONObject params) {
        GLog.d(TAG, "Reserved params. data:" + (params != null ? params.toString() : ""));
        mReservedViewParams = params;
    }

    /**
     * Loads at most one reserved item, and tries the URL only when no view params were pending. If
     * both were set, the params are pushed and the URL stays reserved for a later call.
     */
    protected void loadReservedPushViewData() {
        if (!loadReservedViewParams()) {
            loadReservedUrl();
        }
    }
    
    /**
     * Returns true whenever a URL was reserved, even if the activity reference yielded null and
     * nothing was pushed. It clears the field in every case, so one reserved URL is pushed at most
     * once. The false argument is passed through to onPushViewWithUrl unchanged.
     */
    private boolean loadReservedUrl() {
        boolean result = false;
        if (mReservedUrl != null) {
            GreeAppActivityBase activity = mActivity.get();
            if (activity != null) {
                GLog.d(TAG, "Load reserved url:" + mReservedUrl);
                activity.onPushViewWithUrl(mReservedUrl, false);
            } else {
                GLog.w(TAG, "onPushViewWithUrl is now disabled. reserved url:" + mReservedUrl);
            }
            result = true;
        }

        mReservedUrl = null;
        return result;
    }

    /**
     * Same contract as loadReservedUrl: true means params were pending and are now dropped,
     * whether or not an activity was there to receive them.
     */
    private boolean loadReservedViewParams() {
        boolean result = false;

        if (mReservedViewParams != null) {
            GreeAppActivityBase activity = mActivity.get();
            if (activity != null) {
                GLog.d(TAG, "Load reserved view params:" + mReservedViewParams.toString());
                activity.onPushView(mReservedViewParams);
            } else {
                GLog.w(TAG, "onPushView is now disabled. reserved params:" + mReservedViewParams.toString());
            }

            result = true;

        }

        mReservedViewParams = null;

        return result;
    }
    
    /**
     * Plain concatenation with no separator added, so the apps URL and the path resource must fit
     * together as they are.
     */
    public static String getDashboardContentUrl() {
        return Url.getAppsUrl() + DASHBOARD_PATH;
    }
    
    /**
     * No-op defaults that subclasses may override.
     */
    public void closeSubView() {}

    public void destroyRootView() {}

    /**
     * Returning null here makes getViewNameForLog fall back to the content URL unless a subclass
     * supplies a name.
     */
    @Override
    public String getCurrentContentViewName() {
        return null;
    }

    /**
     * These lifecycle overrides add nothing beyond the superclass call; a subclass overriding any
     * of them should still call super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Prefers the subclass's view name. Otherwise it reduces the current content URL to a
     * dashboard domain name via DashboardUtil, and it returns null when neither a name nor a URL
     * is available.
     */
    public String getViewNameForLog() {
        String viewName = getCurrentContentViewName();
        if (viewName != null)
        {
            return viewName;
        }
        else
        {
            String ret = getCurrentContentViewUrl();
            if (ret != null)
            {
                return DashboardUtil.getDashboardDomainNameForLogging(ret);
            }
        }

        return null;
    }
}
