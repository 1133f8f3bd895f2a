/*
 * Supplies the friend tab of the notification popup. It fills the list from the locally stored
 * "notification_friend" entries, tells the server that friend notifications were read, and logs
 * taps on entries. NotificationPageAdapter creates it for page index 2. It calls loadNotifications
 * to rebuild the rows and markAsReadNotifications when this page is current. A successful read
 * request then schedules a CacheReadMarker for the same stored category.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.CacheReadMarker;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Util;

public class NotificationFriendsAdapter extends NotificationAdapterBase {
    private final static String TAG = NotificationFriendsAdapter.class.getName();

    public NotificationFriendsAdapter(DashboardActivity activity, DisplayMetrics dm, List<NotificationData> array) {
        super(activity, dm, array);
    }

    @Override
    public void markAsReadNotifications() {
        GLog.d(TAG, "markAsReadNotifications called.");
        int count = 0;
        // Without an INotifications instance nothing is sent. The request also goes out only when
        // the friend count is above zero, so a tab with nothing unread makes no request.
        INotifications iNotifications = Injector.getInstance(INotifications.class);
        if (iNotifications != null) {
            count = iNotifications.getNotificationCount(INotifications.TYPE_FRIEND);
            if (count > 0) {
                GLog.d(TAG, "Request markAsRead. (count:" + iNotifications.getNotificationCount(INotifications.TYPE_FRIEND) + ")");
                markAsRead("friend", new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String data) {
                        // The cached entries are marked read only after the server accepts the
                        // request; on failure the cache is left as it was and only the response
                        // body is logged.
                        TaskExecutorFactory.getTaskExecutor(2).execute(new CacheReadMarker("notification_friend"));
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String data) {
                        GLog.e(TAG, data);
                    }
                });

            }
        }
    }

    @Override
    public int loadNotifications() {
        GLog.d(TAG, "loadNotifications.");
        SQLiteDatabase db = Injector.getInstance(JSONStorage.class).getReadableDatabase();
        Resources resources = getContext().getResources();
        int count = 0;
        Bitmap bitmap_default = BitmapFactory.decodeResource(resources, R.drawable.gree_notification_user_default);
        mNotificationType = 2;

        // Rows are cleared before loading, so each call rebuilds the list instead of appending to
        // it.
        mDisplayObjects.clear();
        // The rounded default user image is handed to loadByFilter together with LOAD_LIMIT as its
        // limit, and the returned number of loaded entries drives the cells added below.
        count = loadByFilter(db, "notification_friend", Util.createRoundedCornerBitmap(bitmap_default), LOAD_LIMIT);

        // 「さらに読み込む」処理用のダミーデータを追加
        if (count >= LOAD_LIMIT) {
            NotificationData dummyData = new NotificationData();
            dummyData.cellType = CELL_TYPE_AUTOPAGERIZE;
            dummyData.text = resources.getString(R.string.gree_notification_loading);
            mDisplayObjects.add(dummyData);
        }
        // mContentCount holds only real entries, so the appended loading cell is never counted;
        // with zero entries the placeholder from addNoNotification is shown instead.
        mContentCount = count;
        if (count <= 0) {
            addNoNotification();
        }
        this.notifyDataSetChanged();
        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        // The list carries a header view added by NotificationPageAdapter, so list position 1 is
        // the first data row (item 0); the null check covers a position that maps to no item.
        NotificationData item = getItem(position - 1);
        if (item != null
            && (item.cellType == CELL_TYPE_NORMAL || item.cellType == CELL_TYPE_SEEALL)) {
            // Only normal and see-all cells are logged; other cell types, such as the loading
            // cell, are not.
            Logger.recordLog("evt", "nb_friendtab_detail", null, null);
        }
    }
}
