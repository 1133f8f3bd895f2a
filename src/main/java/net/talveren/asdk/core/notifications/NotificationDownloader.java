/*
 * Downloads the app's notification feed, hands the raw reply to the caller, then stores its
 * entries in the JSONStorage table json_data on a background task. execute sends a GET request. On
 * success the listener gets the response first, then ResponseProcessor parses the entry object
 * kind by kind and builds one row per entry. It writes the rows, fetches each entry's image,
 * writes the rows again with image bytes, and finally calls OnDBCached on the UI thread. A request
 * without a fields parameter also caches the whole entry JSON on disk and trims or clears stored
 * rows per kind.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 通知の情報を獲得するクラス
 * </p>
 * 
 * <pre>
 * コンストラクタの後 execute を呼ぶことで通知を取る
 * 
 * onSuccess からユーザーにデータを渡し、別スレッドでDBに格納する
 * </pre>
 */
public class NotificationDownloader {

    /**
     * TAG
     */
    private static final String TAG = "NotificationDownloader";

    /**
     * kindごとに保存するエントリーの最大数
     */
    private static final int MAXIMUM_SAVE_ENTRY_COUNT = 50;

    /**
     * キャッシュのディレクトリ名
     */
    public static final String CACHE_DIR = "notification";

    /**
     * キャッシュ用のkey
     */
    public static final String CACHE_KEY = "notification_json_all";

    /**
     * キャッシュの容量 1M(1*1024*1024)
     */
    public static final long CACHE_MAX_SIZE = 1024 * 1024L;

    /**
     * キャッシュ用のバージョン
     */
    public static final int APP_VERSION = 1;

    /**
     * 通信完了のコールバック
     */
    private OnResponseCallbackInternal<String> mListener;

    /**
     * Context
     */
    private Context mContext;

    /**
     * 画像取得の完了時のコールバック
     */
    private OnImageDownload mOnImageDownload;

    /**
     * 通知のキャッシュ完了のコールバック
     */
    private OnDBCached mOnDBCached;

    /**
     * コンストラクター APIのコールバックのみ指定する
     * 
     * @param context コンテキスト
     * @param callback APIのコールバック
     */
    public NotificationDownloader(Context context, OnResponseCallbackInternal<String> callback) {

        // Each of the four constructors funnels into init; a callback left null is skipped later,
        // since every use checks for null first.
        init(context, callback, null, null);
    }

    /**
     * コンストラクター コールバックの指定を行わない
     * 
     * @param context コンテキスト
     */
    public NotificationDownloader(Context context) {

        init(context, null, null, null);
    }

    /**
     * コンストラクター APIのコールバックと通知のキャッシュ完了を指定する
     * 
     * @param context コンテキスト
     * @param callback APIのコールバック
     * @param onDBCached 通知のキャッシュ完了のコールバック
     */
    public NotificationDownloader(Context context, OnResponseCallbackInternal<String> callback,
            OnDBCached onDBCached) {

        init(context, callback, null, onDBCached);
    }

    /**
     * コンストラクター
     * 
     * @param context コンテキスト
     * @param callback APIのコールバック
     * @param onDBCached 通知のキャッシュ完了のコールバック
     * @param onImageDownload 画像取得の完了時のコールバック
     */
    public NotificationDownloader(Context context, OnResponseCallbackInternal<String> callback,
            OnDBCached onDBCached, OnImageDownload onImageDownload) {

        // init takes the image callback before the cache callback, the reverse of this
        // constructor's parameter order.
        init(context, callback, onImageDownload, onDBCached);
    }

    /**
     * イニシャライザ
     * 
     * @param context Context
     * @param callback APIのコールバック
     * @param onImageDownload 画像取得の完了時のコールバック
     * @param onDBCached 通知のキャッシュ完了のコールバック
     */
    private void init(Context context, OnResponseCallbackInternal<String> callback,
            OnImageDownload onImageDownload, OnDBCached onDBCached) {

        mListener = callback;
        mContext = context;
        mOnImageDownload = onImageDownload;
        mOnDBCached = onDBCached;
    }

    /**
     * 通知のJSONを取得する
     * 
     * @param extraParams 追加するフィールド
     */
    public void execute(Map<String, Object> extraParams) {

        GLog.d(TAG, "start download notification");

        // 通知のリクエストを投げる
        OsRequest request = new OsRequest();

        // fieldsパラメータが指定されているかを判断
        final boolean hasFields = extraParams != null && extraParams.containsKey("fields");

        // A null extraParams counts as having no fields. hasFields is final so the anonymous
        // callback can carry it into the background step.
        request.requestGet(extraParams, "/notification/@app",
                new OnResponseCallbackInternal<String>() {

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers,
                            String response) {

                        // The caller sees the response before anything is stored, so rows and the
                        // disk cache may not exist yet when onSuccess returns; OnDBCached marks
                        // when storing has finished.
                        if (mListener != null) {
                            mListener.onSuccess(statusCode, headers, response);
                        }
                        // バックグランドでDBに格納する
                        TaskExecutorFactory.getTaskExecutor(2)
                                .execute(
                                        new ResponseProcessor(mContext, response, mOnImageDownload,
                                                mOnDBCached, hasFields));
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers,
                            String response) {

                        // On failure nothing is parsed or stored and OnDBCached is never called;
                        // the caller learns of the failure only through onFailure.
                        GLog.e(TAG, response);
                        if (mListener != null) {
                            mListener.onFailure(statusCode, headers, response);
                        }
                    }
                });
    }

    /**
     * DB展開完了のコールバック
     *
     */
    public interface OnDBCached {

        /**
         * 通知のDBへの格納が完了した場合のコールバック
         * 
         */
        public void onCached();
    }

    /**
     * 画像取得完了のコールバック
     *
     */
    public interface OnImageDownload {

        /**
         * 画像の取得処理が完了した場合のコールバック
         * 
         * @param key JSONから取得したkey
         * @param bitmap 画像
         */
        public void onDownload(String key, Bitmap bitmap);
    }

    /**
     * 受け取ったJSONの処理用のrunnable
     *
     */
    private static class ResponseProcessor implements Runnable {

        /**
         * レスポンス
         */
        private String mResponse;

        /**
         * Contentvalues
         */
        private List<ContentValues> mEntries;

        /**
         * Context
         */
        private Context mContext;

        /**
         * 画像取得完了のコールバック
         */
        private OnImageDownload mOnImageDownload;

        /**
         * DBキャッシュ完了のコールバック
         */
        private OnDBCached mOnCached;

        /**
         * fields パラメータが指定されているかどうかを判断
         */
        private boolean mHasFields = true;

        /**
         * コンストラクタ
         * 
         * @param context Context
         * @param response 通知のレスポンス
         * @param onImageDownload 画像取得完了のコールバック
         * @param onCached DB格納完了のコールバック
         * @param hasFields fields パラメータが指定されているかどうか
         */
        public ResponseProcessor(Context context, String response,
                OnImageDownload onImageDownload, OnDBCached onCached, boolean hasFields) {

            mResponse = response;
            // Collects one ContentValues row per entry across all kinds; run fills and stores it,
            // and downloadImage adds image bytes to these same objects.
            mEntries = new ArrayList<ContentValues>();
            mContext = context;
            mOnImageDownload = onImageDownload;
            mOnCached = onCached;
            mHasFields = hasFields;
        }

        @Override
        public void run() {
            // JSONの分解
            JSONStorage manager = Injector.getInstance(JSONStorage.class);
            // Each kind name serves as the JSON key under entry. Prefixed with notification_, it
            // is also the _filter value that deleteFrom matches.
            String inviteName = "invite";
            String targetName = "target";
            String otherName = "other";
            String activityName = "activity";
            String friendName = "friend";

            try {
                // A null body returns before any storage work, so OnDBCached is not called.
                if (mResponse == null) {
                    return;
                }

                // A reply without an entry object throws here and falls to the outer catch, which
                // skips all storing and the OnDBCached call. Failures inside one kind are caught
                // separately, so the remaining kinds still run.
                JSONObject entry = new JSONObject(mResponse).getJSONObject("entry");
                try {
                    processJSON(manager, entry, inviteName);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                // fields パラメータがない場合JSONをストレージに保存する(50件まで)
                if (!mHasFields) {
                    try {
                        // This runs before the target rows are cleared below, so the trimming
                        // inside saveJSON acts on rows already in the table, before this reply's
                        // rows are written by replace.
                        saveJSON(entry);
                    } catch (IOException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }

                try {
                    // A maximum of 0 deletes every stored target row, so a full response replaces
                    // target and friend while other and activity rows accumulate. A paged response
                    // (fields) carries one kind only and deletes nothing. invite rows are never
                    // deleted here.
                    if (!mHasFields) {
                        deleteFrom(manager, "json_data", targetName, 0);
                    }
                    processJSON(manager, entry, targetName);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                try {
                    processJSON(manager, entry, otherName);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                try {
                    processJSON(manager, entry, activityName);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                try {
                    if (!mHasFields) {
                        deleteFrom(manager, "json_data", friendName, 0);
                    }
                    processJSON(manager, entry, friendName);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                // The first write stores every parsed row without image data, before any network
                // fetch for images begins.
                manager.replace(mEntries);

                // Images are fetched one at a time on this background thread; a RuntimeException
                // from one entry is logged and the loop moves on to the next.
                for (ContentValues value : mEntries) {
                    try {
                        downloadImage(value);
                    } catch (RuntimeException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
                // The second write passes the same ContentValues again, now carrying _image bytes
                // for the entries whose image was fetched.
                manager.replace(mEntries);
                // The completion callback is posted to the UI thread only after both replace calls
                // have returned.
                Core.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mOnCached != null) {
                            mOnCached.onCached();
                        }
                    }
                });
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        /**
         * 古いデータから削除し、指定したkindのエントリー数を最大数以下にする
         * 
         * @param storage 今回書き込むstorage
         * @param table テーブル
         * @param column kind名
         * @param maximumSaveEntryCount 最大数値
         */
        private void deleteFrom(JSONStorage storage, String table, String column,
                int maximumSaveEntryCount) {

            // The filter must match what processJSON writes, notification_ plus the kind, or no
            // rows are found.
            String whereStatement = "notification_" + column + "";
            SQLiteDatabase database = storage.getReadableDatabase();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select ");
            stringBuilder.append("rowid");
            stringBuilder.append(" from ");
            stringBuilder.append(table);
            stringBuilder.append(" where ");
            stringBuilder.append("_filter");
            stringBuilder.append("=");
            // sqlEscapeString quotes the value as a SQL string literal before it goes into the raw
            // query text.
            stringBuilder.append(DatabaseUtils.sqlEscapeString((whereStatement)));
            stringBuilder.append(" order by ");
            stringBuilder.append("_date");
            stringBuilder.append(" asc");
            Cursor cursor = database.rawQuery(stringBuilder.toString(), null);
            // The cursor is used only for its row count and is closed on both paths.
            int count = cursor.getCount();
            GLog.d(TAG, "kind " + column + " have count " + count);
            if (count <= maximumSaveEntryCount) {
                cursor.close();
                return;
            }
            cursor.close();
            // The select already orders by _date ascending, so the limit picks the oldest rows.
            // With 53 rows and a maximum of 50 the limit is 3, and the three oldest go. With a
            // maximum of 0 the limit equals the count, so every row of that kind goes.
            stringBuilder.append(" limit ").append(count - maximumSaveEntryCount);
            String deleteSql = "delete from " + table + " where rowid in( "
                    + stringBuilder.toString() + " );";
            database.execSQL(deleteSql);
            GLog.d(TAG, "delete with " + deleteSql);
        }

        /**
         * JSONを解析してエントリーに追加する
         */
        private void processJSON(JSONStorage manager, JSONObject content, String name)
                throws JSONException {

            // A missing kind is not an error; it is skipped and mEntries is left unchanged.
            if (!content.has(name)) {
                GLog.d(TAG, "entry don't have " + name);
                return;
            }
            JSONObject root = content.getJSONObject(name);
            // A kind without an entries array throws JSONException, which run catches for that
            // kind alone.
            JSONArray array = root.getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                ContentValues values = new ContentValues();

                values.put("_filter", "notification_" + name);
                values.put("_json_string", jsonObject.toString());
                // feed_key is required. A missing key throws and stops this kind, but rows already
                // added for earlier entries of the kind stay in mEntries.
                values.put("_key", jsonObject.getString("feed_key"));

                // The date is read as yyyy-MM-dd HH:mm:ss and stored as epoch milliseconds in text
                // form; deleteFrom orders rows by this value.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The entry date is UTC, as the board reads it.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    calendar.setTime(format.parse(jsonObject.getString("date")));
                } catch (ParseException e) {
                    // An unparseable date falls back to the current time, so that entry counts as
                    // the newest when trimming. A missing date key throws JSONException instead.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                values.put("_date", String.valueOf(calendar.getTimeInMillis()));
                mEntries.add(values);
            }
        }

        /**
         * JSONをキャッシュに保存する
         */
        private void saveJSON(JSONObject object) throws IOException {

            // キャッシュの作成
            DiskLruCache cache = null;
            DiskLruCache.Editor editor = null;
            // The cache lives in the app's private notification directory, holds one value per key
            // and is capped at CACHE_MAX_SIZE. DiskLruCache discards existing contents when opened
            // with a different APP_VERSION.
            File cacheDir = mContext.getDir(CACHE_DIR, Context.MODE_PRIVATE);
            try {
                cache = DiskLruCache.open(cacheDir, APP_VERSION, 1, CACHE_MAX_SIZE);
                // edit returns null while another edit of the same key is open. That path returns
                // early: finally still closes the cache, but the row trimming below is skipped.
                editor = cache.edit(CACHE_KEY);
                if (editor == null) {
                    GLog.e(TAG, "editor of " + CACHE_KEY + " is null");
                    return;
                }
                // Index 0 is the only value slot, since the cache was opened with one value per
                // entry; the whole entry object is written as text under CACHE_KEY.
                editor.set(0, object.toString());

                cache.flush();
                editor.commit();
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
                // Both catch blocks abort the edit so that a partial write is not committed; if
                // abort itself fails, that failure is only logged.
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e1) {
                        GLog.printStackTrace(TAG, e1);
                    } catch (IllegalStateException e1) {
                        GLog.printStackTrace(TAG, e1);
                    }
                }
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e1) {
                        GLog.printStackTrace(TAG, e1);
                    } catch (IllegalStateException e1) {
                        GLog.printStackTrace(TAG, e1);
                    }
                }
            } finally {
                // The cache is closed on every path. An IOException from close propagates to run,
                // which logs it, and the trimming below then does not run.
                if (cache != null) {
                    cache.close();
                }
            }
            // Trims every kind except invite to its 50 newest rows by _date, counting only the
            // rows already in the table at this point.
            JSONStorage manager = Injector.getInstance(JSONStorage.class);
            // 各kindのエントリーの最大値を50に制限する
            deleteFrom(manager, "json_data", "target",
                    MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(manager, "json_data", "other",
                    MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(manager, "json_data", "activity",
                    MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(manager, "json_data", "friend",
                    MAXIMUM_SAVE_ENTRY_COUNT);
        }

        /**
         * 画像を取得する
         * 
         * @param value コンテンツの値
         */
        private void downloadImage(ContentValues value) {

            // The entry is read back from its stored JSON text. A missing image key throws
            // JSONException, and the entry is skipped.
            String content = value.getAsString("_json_string");
            HttpURLConnection httpConn = null;
            try {
                JSONObject entry = new JSONObject(content);
                String image = entry.getString("image");
                // An empty image value also skips the entry, leaving _image unset.
                if (TextUtils.isEmpty(image)) {
                    // imageがない
                    return;
                }
                // 画像の取得開始
                URL imageUrl = new URL(image.toString());
                httpConn = (HttpURLConnection) imageUrl
                        .openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.connect();
                int response = httpConn.getResponseCode();
                // Any status other than 200 leaves the row without image bytes, and no image
                // callback is called.
                if (response != HttpURLConnection.HTTP_OK) {
                    return;
                }
                // decodeStream returns null when the data cannot be decoded as an image. The row
                // then gets a null _image, and the callback still runs with a null bitmap.
                final Bitmap bmp = BitmapFactory.decodeStream(
                        httpConn.getInputStream());
                // The bytes go into the same ContentValues held in mEntries, which the second
                // replace in run writes.
                value.put("_image", getByteFromBitmap(bmp));
                final String feedKey = entry.getString("feed_key");
                Core.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mOnImageDownload != null) {
                            mOnImageDownload.onDownload(feedKey, bmp);
                        }
                    }
                });
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            } finally {
                // Closes the connection and its stream on every path, a non-200 status included.
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        /**
         * BitmapからByteへの変換
         */
        private byte[] getByteFromBitmap(Bitmap bmp) {

            // A null bitmap yields null rather than an empty array.
            if (bmp == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

            return bos.toByteArray();
        }
    }
}
