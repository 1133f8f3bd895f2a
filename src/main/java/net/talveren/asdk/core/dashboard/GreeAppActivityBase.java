/*
 * Base activity for an app-home screen that stacks fragments in one container and routes push, pop
 * and finish events to them. Its shared state is the integer counter mFragmentTag. pushFragment
 * increments it and uses it as both the fragment tag and the back stack name, while popFragment,
 * peekFragment and popToTop read back stack entries by index from it and move it back. When an
 * OAuth access token exists, a hidden web content fragment is preloaded; onPushView hands it out
 * and then prepares the next one. Pushes are dropped between onSaveInstanceState and onResume.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.fragment.DashboardContentFragmentBase;
import net.talveren.asdk.core.dashboard.fragment.DashboardNativeCommunityTopicFragment;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.dashboard.fragment.TutorialPopupWindow;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputCallback;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;

/**
 * アプリホーム・フラグメント用のアクティビティの基底クラスです。
 */
abstract public class GreeAppActivityBase extends AppCompatActivity implements NativeInputCallback {
    private static final String TAG = GreeAppActivityBase.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the counter and restoreInstanceState reads
     * it back.
     */
    private static final String EXTRA_FRAGMENT_TAG = "fragment_tag";

    /**
     * フラグメントタグの最大値初期値を定義しています。
     */
    static protected final int FRAGMENT_TAG_COUNT_TOP = 0;

    protected IAuthorizer mAuthorizer;
    /**
     * Read once in onCreate and not refreshed elsewhere here, so whether preloading happens is
     * fixed by the token state at creation.
     */
    protected boolean mHasOAuthAccessToken;

    /**
     * コンテンツ用のプリロードフラグメント
     */
    protected DashboardContentFragmentBase mPreloadDashboardFragment;
    /**
     * Created by createRootView in preparePreloadWebFragment and kept GONE until onPushView shows
     * the preloaded fragment's root view.
     */
    protected View mPreloadBackbufferView; // プリロードフラグメントのルートビュー

    /**
     * Activity の IDフラグメントが破棄途中かを定義しています。
     */
    protected boolean mIsDestroyProcessing = false;

    /**
     * パーミッションダイアログを表示するかどうかフラグ
     */
    private boolean mIsShowPermissionPopup = true;

    /**
     * フラグメント遷移タグを定義しています。
     */
    protected Integer mFragmentTag = FRAGMENT_TAG_COUNT_TOP;

    //--------------------------
    // フラグメントユーティリティ
    //--------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The authorizer and token flag must be set before preparing the preload, because
        // preparePreloadWebFragment does nothing unless mHasOAuthAccessToken is true.
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        mHasOAuthAccessToken = mAuthorizer.hasOAuthAccessToken();
        preparePreloadWebFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before saving so that pushFragment stops committing transactions once state is
        // saved; FragmentManager rejects a commit after that point with an IllegalStateException.
        mIsDestroyProcessing = true;
        outState.putInt(EXTRA_FRAGMENT_TAG, mFragmentTag);
        GLog.d(TAG, "onSaveInstanceState. Set fragment tag : " + mFragmentTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here, so pushes are accepted again once the activity is back in the foreground.
        mIsDestroyProcessing = false;
    }

    /**
     * View id of the container that pushFragment adds every fragment into.
     */
    protected abstract int getFragmentContainerId();

    /**
     * ここではプロトンのイベントを通知しない
     */
    public void closePopupWindows() {
    }

    /**
     * 画面回転時にチュートリアルウィンドウの位置を再調整させる。
     */
    protected @Nullable TutorialPopupWindow mTutorialWindow;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tutorial data is read before dismiss so that the subclass's showTutorialWindow can
        // display the same tutorial again for the new configuration.
        if (mTutorialWindow != null) {
            TutorialManager.TutorialPOJO pojo = mTutorialWindow.getTutorial();
            mTutorialWindow.dismiss();
            showTutorialWindow(pojo);
        }
    }

    //--------------------------
    // ユーティリティ関数
    //--------------------------
    protected void restoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, which equals FRAGMENT_TAG_COUNT_TOP, so
        // a bundle without the key puts the counter back at the top.
        mFragmentTag = savedInstanceState.getInt(EXTRA_FRAGMENT_TAG);
        GLog.d(TAG, "restoreInstanceState. Get fragment tag : " + mFragmentTag);
    }

    public void onStartLoading() {
    }

    public void onStopLoading() {
    }

    public void onReloadLocal() {
    }

    public void onLogout() {
    }

    public void onPushViewWithUrl(String url, boolean addHostParam) {
        // With no current fragment, or one whose view does not exist yet (the push commit has not
        // run) or is gone, the request is ignored.
        if(mCurrentFragment == null || mCurrentFragment.getView() == null) {
            // Fragment がデタッチされている場合は整理済みなので反応しない
            GLog.d(TAG, "Not ready loading apphome Fragment yet.(onPushView)");
            return;
        }

        // Elassoを開く際にキーボードが出ている場合はキーボードを閉じる
        View currentFocusView = getCurrentFocus();
        // Only when some view holds focus is there a window token to hide the keyboard from.
        if (currentFocusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 呼び出し回数が多すぎる場合はログに記録する
        mOnPushViewWithUrlCount ++;
        // The counter logs and resets on the call that takes it past 10000, so one overload event
        // is recorded per 10001 calls; onPushView and preparePreloadWebFragment count the same
        // way.
        if (mOnPushViewWithUrlCount > 10000) {
            mOnPushViewWithUrlCount = 0;
            Logger.recordLog("evt", "onpushview_with_url_overload", null, null);
        }

        Bundle bundle = new Bundle();
        bundle.putString("dashboard_url", url);

        // This path always builds a new fragment and never uses the preloaded one; the URL reaches
        // the fragment only through the dashboard_url argument.
        DashboardWebContentFragment webFragment = new DashboardWebContentFragment();
        webFragment.setArguments(bundle);
        pushFragment(webFragment);
    }

    // 利用実績集計のためにpushViewのイベントハンドラを管理
    private int mOnPushViewWithUrlCount = 0; // onPushViewWithUrl関数の呼び出し回数
    private int mOnPushViewCount = 0; // onPushView関数の呼び出し回数
    private int mPreparePreloadCount = 0; // preparePreloadWebFragmenet関数の呼び出し回数

    /**
     * Protonのイベントをハンドリングする。
     *
     * @param jsonData Protonレンダリング用データ
     */
    public void onPushView(JSONObject jsonData) {
        if(mCurrentFragment == null || mCurrentFragment.getView() == null) {
            // Fragment がデタッチされている場合は整理済みなので返信しない
            GLog.d(TAG, "Not ready loading apphome Fragment yet.(onPushView)");
            return;
        }

        // Elassoを開く際にキーボードが出ている場合はキーボードを閉じる
        View currentFocusView = getCurrentFocus();
        if (currentFocusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 呼び出し回数が多すぎる場合はログに記録する
        mOnPushViewCount ++;
        if (mOnPushViewCount > 10000) {
            mOnPushViewCount = 0;
            Logger.recordLog("evt", "onpushview_overload", null, null);
        }

        Bundle bundle = new Bundle();
        DashboardContentFragmentBase webFragment = null;
        // When a preload exists, its hidden root is made visible and the Proton data is loaded
        // into it directly; preparePreloadWebFragment then replaces the reference, so each
        // preloaded fragment is handed out once. Without a token no preload is ever made, so this
        // stays null and a new fragment is created on every call.
        if ( mPreloadDashboardFragment != null ) {
            // プリロード済みのフラグメントを使用
            mPreloadDashboardFragment.getRootView().setVisibility(View.VISIBLE);
            webFragment = mPreloadDashboardFragment;
            webFragment.loadProtonView(jsonData);
        } else {
            // Preloadしていない場合は新規作成
            webFragment = new DashboardWebContentFragment();
        }
        // バックグランドで次のフラグメント(プリロード用)を準備する
        preparePreloadWebFragment();

        // The view URL is built from the fragment's own base URL when it has a command interface,
        // falling back to the SNS URL, and is passed as dashboard_url as in onPushViewWithUrl.
        CommandInterface ci = webFragment.getCommandInterface();
        String base = (ci != null) ? ci.getBaseUrl() : Url.getSnsUrl();
        bundle.putString("dashboard_url", CommandInterface.makeViewUrl(base, jsonData) );
        webFragment.setArguments(bundle);
        pushFragment(webFragment);
    }

    /**
     * Protonのイベントをハンドリングする。
     * @param jsonData Protonレンダリング用データ(KV形式)
     */
    public void onNativePushView(JSONObject jsonData) {
        if(mCurrentFragment == null || mCurrentFragment.getView() == null) {
            // Fragment がデタッチされている場合は整理済みなので返信しない
            GLog.d(TAG, "Not ready loading apphome Fragment yet.(onNativePushView)");
            return;
        }
        GLog.d(TAG, "onNativePushView:" + jsonData.toString());
        // Only the community_bbs_view view is handled; any other view value is ignored without a
        // push. Every top-level key is copied with optString, so nested objects and numbers arrive
        // in their string form.
        if (jsonData.has("view")
                && jsonData.optString("view").equals("community_bbs_view")
                ) {
            Bundle args = new Bundle();
            DashboardNativeCommunityTopicFragment nativeFragment = new DashboardNativeCommunityTopicFragment();

            Iterator<String> keyIterator = jsonData.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                args.putString(key, jsonData.optString(key));
            }

            nativeFragment.setArguments(args);
            pushFragment(nativeFragment);
        }
    }

    public void onPopView() {
        // hierarchyの先頭である場合はpopしない
        Fragment fragment = popFragment();
        if (fragment instanceof GreeAppFragmentBase) {
            mCurrentFragment = (GreeAppFragmentBase) fragment;
            mCurrentFragment.getView().setVisibility(View.VISIBLE);
        } else {
            mCurrentFragment = null;
        }
    }

    protected abstract void showTutorialWindow(TutorialManager.TutorialPOJO pojo);

    public void dismissTutorialWindow(){
        // Cleared after dismissing so that onConfigurationChanged no longer re-creates the window.
        if(mTutorialWindow != null){
            mTutorialWindow.dismiss();
            mTutorialWindow = null;
        }
    }

    //--------------------------
    // フラグメント管理関連ユーティリティ
    //--------------------------

    /**
     * 次に使うフラグメントをプリロードしておく
     */
    protected void preparePreloadWebFragment(){
        // Without a token nothing is preloaded and mPreloadDashboardFragment keeps its previous
        // value.
        if(mHasOAuthAccessToken) {
            mPreparePreloadCount ++;
            if (mPreparePreloadCount > 10000) {
                mPreparePreloadCount = 0;
                Logger.recordLog("evt", "prepare_preload_fragment_overload", null, null);
            }

            // Each call creates a fresh fragment and overwrites the previous preload reference.
            // Its root view is built with this activity before any fragment transaction and is
            // hidden before the preload URL starts loading, so the page loads off screen.
            mPreloadDashboardFragment = new DashboardWebContentFragment();
            mPreloadBackbufferView = mPreloadDashboardFragment.createRootView(this);
            mPreloadBackbufferView.setVisibility(View.GONE);
            mPreloadDashboardFragment.loadContentView(Url.getPreloadUrl(), false);
        }
    }

    /**
     * CommandInterface から発行される FINISH_REQUEST を受け取る。
     * 呼び出し元によって戻り先が変わる際に実装する
     *
     * @param eventType
     * @param state
     */
    public void notifyGreeAppActivityFinishRequest(DashboardContentFragmentBase.EVENT_TYPE eventType, Object state) {
        // overridePendingTransition(0, 0) right after finish suppresses the closing animation; any
        // other event type leaves the activity open.
        switch (eventType) {
            case NORMAL_PENDING_TRANSITION:
                finish();
                overridePendingTransition(0, 0);
                break;
            case NORMAL:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * スタックしたフラグメント中で最終のフラグメント
     */
    protected GreeAppFragmentBase mCurrentFragment;

    public GreeAppFragmentBase getGreeAppFragment() {
        return mCurrentFragment;
    }

    public boolean isContentsReady() {
        // A null current fragment, or one that is not a dashboard content fragment, counts as
        // ready.
        if (mCurrentFragment instanceof DashboardContentFragmentBase) {
            DashboardContentFragmentBase df = (DashboardContentFragmentBase)mCurrentFragment;
            return df.isContentsReady();
        }
        return true;
    }

    /**
     * @see DashboardContentFragmentBase#onCancel(Bundle)
     */
    @Override
    public void onCancel(Bundle bundle) {
        // Forwarded only to dashboard content fragments; otherwise the cancel is dropped.
        if (mCurrentFragment instanceof DashboardContentFragmentBase) {
            DashboardContentFragmentBase df = (DashboardContentFragmentBase) mCurrentFragment;
            df.onCancel(bundle);
        }
    }

    /**
     * 遷移先フラグメントを追加する。
     *
     * UI 本体を継承するこのクラスを通すことに注意すること
     * @param fragment 遷移先フラグメントのインスタンス
     */
    protected void pushFragment(GreeAppFragmentBase fragment) {
        // The fragment passed in is discarded and mCurrentFragment stays unchanged.
        if (mIsDestroyProcessing) {
            // 画面回転やアプリバックグランド起因のフラグメント破棄が走る場合がある
            // Activity が既に破棄されているので Fragment 走っても意味が無い
            return;
        }
        // The previous fragment stays added and is only hidden, so going back can make it visible
        // again.
        if (mCurrentFragment != null && mCurrentFragment.getView() != null) {
            mCurrentFragment.getView().setVisibility(View.GONE);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Incremented before use, so the first push gets tag 1 at back stack index 0; in general
        // the entry at index n is named n + 1. After two pushes the counter is 2, with entries
        // named 1 and 2.
        mFragmentTag ++;
        transaction.add(getFragmentContainerId(), fragment, mFragmentTag.toString());
        transaction.addToBackStack(mFragmentTag.toString());
        GLog.d(TAG, "pushFragment. tag = " + mFragmentTag);
        // commit is asynchronous, so the new fragment has no view right after this; onPushView and
        // the related handlers ignore calls until it does.
        transaction.commit();

        // 最終フラグメントを更新
        mCurrentFragment = fragment;
    }

    /**
     * 遷移元フラグメントまで戻る。
     * 戻り先フラグメントが無い場合は nullが返ってくるので注意すること
     *
     * @return 戻り先フラグメントのインスタンス
     */
    protected Fragment popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;

        // Reads the entry at index mFragmentTag - 1, then steps the counter back. With the counter
        // at 2 it looks up index 1, named 2, returns that fragment and leaves the counter at 1. At
        // 0 nothing is read and null is returned. The FragmentManager back stack itself is not
        // popped here.
        if (mFragmentTag > 0) {
            // onPopView のイベントによる戻る処理のみ受け付ける（ホームのフラグメント下げ）
            FragmentManager.BackStackEntry stackEntryTo = fm.getBackStackEntryAt(mFragmentTag - 1);
            if (stackEntryTo != null) {
                mFragmentTag --;
                GLog.d(TAG, "popFragment. tag = " + stackEntryTo.getName());
                fragment = fm.findFragmentByTag(stackEntryTo.getName());
            }
        }
        return fragment;
    }

    /**
     * 現在のタグ位置にあるバックスタックのフラグメントを取得する。
     * スタックは変更しない
     */
    protected Fragment peekFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;

        // Same lookup as popFragment, but at index mFragmentTag itself and without changing the
        // counter; with the counter at 0 it reads index 0, the first pushed entry.
        if (mFragmentTag >= 0) {
            FragmentManager.BackStackEntry stackEntryTo = fm.getBackStackEntryAt(mFragmentTag);
            if (stackEntryTo != null) {
                GLog.d(TAG, "peekFragment. tag = " + stackEntryTo.getName());
                fragment = fm.findFragmentByTag(stackEntryTo.getName());
            }
        }
        return fragment;
    }

    /**
     * スタックを先頭のフラグメントまで戻す。
     * タグ位置は初期化される
     */
    protected void popToTop() {
        FragmentManager fm = getSupportFragmentManager();
        // Flags 0 omit POP_BACK_STACK_INCLUSIVE, so every entry above index 0 is removed and entry
        // 0 stays. The immediate variant runs synchronously, so the lookup below sees the result.
        // The counter is then reset to 0 even though entry 0 remains.
        if (mFragmentTag > 0) {
            FragmentManager.BackStackEntry stackEntryTo = fm.getBackStackEntryAt(0);
            fm.popBackStackImmediate(stackEntryTo.getId(), 0);
            mCurrentFragment = (GreeAppFragmentBase) fm.findFragmentByTag(stackEntryTo.getName());
            if (mCurrentFragment != null && mCurrentFragment.getView() != null) {
                mCurrentFragment.getView().setVisibility(View.VISIBLE);
            }
            GLog.d(TAG, "popToTop. Change tag : " + mFragmentTag + " to 0");
            mFragmentTag = FRAGMENT_TAG_COUNT_TOP;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // チュートリアルウィンドウのリークを防ぐため閉じる
        dismissTutorialWindow();
    }

    /**
     * Defaults to true until setShowPermissionPopup changes it.
     */
    public boolean isShowPermissionPopup() {
        return mIsShowPermissionPopup;
    }

    public void setShowPermissionPopup(boolean isShow) {
        this.mIsShowPermissionPopup = isShow;
    }
}
