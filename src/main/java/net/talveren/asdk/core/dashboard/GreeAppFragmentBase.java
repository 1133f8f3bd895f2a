/*
 * Base for fragments hosted by GreeAppActivityBase: on attach it keeps a weak reference to the
 * host, cast to that activity type, and leaves reload to subclasses while the other hooks are
 * empty defaults.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * アプリホーム・フラグメント用の継承クラスです。
 */
abstract public class GreeAppFragmentBase extends Fragment {
    /**
     * 終了処理中であるか判定する。
     */
    protected boolean mIsDestroyProcess = false;

    /**
     * Returns false unless a subclass sets mIsDestroyProcess; nothing here sets it.
     */
    public boolean isDestroyProcessing() {
        return mIsDestroyProcess;
    }

    /**
     * アクティビティのハンドル
     */
    protected WeakReference<GreeAppActivityBase> mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with a ClassCastException if the fragment is attached to any other
        // activity; the weak reference does not keep the activity alive.
        GreeAppActivityBase base = (GreeAppActivityBase) activity;
        mActivity = new WeakReference<GreeAppActivityBase>(base);
    }

    /**
     * フラグメントをリロードする。
     */
    abstract public void reload();

    /**
     * 現在表示中のコンテンツ名を取得する。
     */
    public String getCurrentContentViewName() {
        return "";
    }

    /**
     * ホーム画面で予約しているデフォルトURLを設定する。
     * @param reservedUrl
     */
    public void setReservedUrl(String reservedUrl) {
    }

    /**
     * ホーム画面で予約しているデフォルトレンダリングデータを設定する。
     * @param params
     */
    public void setReservedViewParams(JSONObject params) {
    }
}
