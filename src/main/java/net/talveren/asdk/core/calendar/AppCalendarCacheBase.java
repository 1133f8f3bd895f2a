/*
 * Abstract base for caches of calendar data of type T, where each entry is looked up by an app id.
 * Subclasses provide get, download and init, and requestSnsApi sends a POST body to the SNS API
 * with OAuth.
 */
package net.talveren.asdk.core.calendar;

import android.content.Context;
import android.util.SparseArray;

import java.util.List;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.SnsApiClient;
import net.talveren.asdk.core.util.Url;

public abstract class AppCalendarCacheBase<T> {
    private static final String TAG = "AppCalendarCacheBase";
    /**
     * Holds lists of load listeners under int keys in a SparseArray.
     */
    protected SparseArray<List<AppCalendarManager.OnLoadListener<T>>> mDownloadListMap = new SparseArray<List<AppCalendarManager.OnLoadListener<T>>>();

    public AppCalendarCacheBase(Context context) {
    }

    protected static final void requestSnsApi(String body, OnResponseCallbackInternal<String> cb) {
        SnsApiClient apiClient = Injector.getInstance(SnsApiClient.class);
        // The body is posted as-is to the SNS API url, and the response is delivered to cb.
        apiClient.oauth(Url.getSnsApiUrl(), "POST", null, body.toString(), false, cb);
    }

    /**
     *
     * キャッシュされているデータを取得する
     *
     * @param param アプリID
     * @param listener
     */
    public abstract void get(Integer param, AppCalendarManager.OnLoadListener<T> listener);

    /**
     *
     * データをダウンロードしてキャッシュに保存
     *
     * @param param
     * @param listener
     */
    public abstract void download(Integer param, AppCalendarManager.OnLoadListener<T> listener);

    /**
     *
     * 初期化処理
     */
    public abstract void init();
}
