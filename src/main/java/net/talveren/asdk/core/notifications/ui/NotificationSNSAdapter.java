/*
 * Lists the social notifications held in the local JSON storage database inside the dashboard, and
 * reports to the server when they have been read. loadNotifications rebuilds mDisplayObjects from
 * the "notification_activity" rows. It then adds a loading cell when a full page came back, or an
 * empty-state cell when nothing loaded, and refreshes the list. markAsReadNotifications sends a
 * read request for "activity" and, on success, queues a cache marker for the same filter.
 * onItemClick lets the base class handle the click first and then records an analytics event for
 * detail cells.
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

public class NotificationSNSAdapter extends NotificationAdapterBase {

    private static final String TAG = NotificationSNSAdapter.class.getName();

    public NotificationSNSAdapter(DashboardActivity dashboardActivity, DisplayMetrics metrics, List<NotificationData> list) {
        super(dashboardActivity, metrics, list);
    }

    @Override
    public void markAsReadNotifications() {
        GLog.d(TAG, "markAsReadNotifications called.");

        INotifications notifications = Injector.getInstance(INotifications.class);
        // The unread SNS count is checked first, so no request is sent when nothing is unread; a
        // null INotifications also skips the request.
        if (notifications != null && notifications.getNotificationCount(INotifications.TYPE_SNS) > 0) {
            GLog.d(TAG, "Request markAsRead. (count:" + notifications.getNotificationCount(INotifications.TYPE_SNS) + ")");
            markAsRead("activity", new OnResponseCallbackInternal<String>() {

                @Override
                public void onSuccess(int status, Map<String, List<String>> responseHeaders, String response) {
                    // The local cache is marked read only after the server accepts the request,
                    // and the marker runs on task executor 2 rather than inline in the callback.
                    TaskExecutorFactory.getTaskExecutor(2).execute(new CacheReadMarker("notification_activity"));
                }

                @Override
                public void onFailure(int error, Map<String, List<String>> responseHeaders, String response) {
                    // On failure only the response body is logged and the local rows stay
                    // unmarked.
                    GLog.e(TAG, response);
                }
            });

        }
    }

    @Override
    public int loadNotifications() {
        GLog.d(TAG, "loadNotifications.");

        int count = 0;
        SQLiteDatabase db = null;

        JSONStorage jsonStorage = Injector.getInstance(JSONStorage.class);
        db = jsonStorage.getReadableDatabase();

        Resources resources = getContext().getResources();
        Bitmap default_user = BitmapFactory.decodeResource(resources, R.drawable.gree_notification_user_default);
        mNotificationType = 1;

        // Clearing first makes each load replace the list rather than append to it.
        mDisplayObjects.clear();

        // The default avatar is rounded once and passed in for rows; the return value is used as
        // the number of rows loaded, capped by LOAD_LIMIT.
        count = loadByFilter(db, "notification_activity", Util.createRoundedCornerBitmap(default_user), LOAD_LIMIT);

        // A full page suggests more rows exist, so a loading cell is appended: with a limit of N
        // and N rows, the list holds N+1 display objects.
        if (count >= LOAD_LIMIT) {
            // Add button to continuing.
            NotificationData continueData = new NotificationData();
            continueData.cellType = CELL_TYPE_AUTOPAGERIZE;
            continueData.text = resources.getString(R.string.gree_notification_loading);
            mDisplayObjects.add(continueData);
        }

        // mContentCount counts only loaded rows, never the loading or empty-state cell.
        mContentCount = count;

        if (count <= 0) {
            addNoNotification();
        }

        notifyDataSetChanged();

        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int nPosition, long lID) {
        super.onItemClick(parent, v, nPosition, lID);

        // Item indexes lag list positions by one, so list position 1 reads item 0.
        NotificationData notificationData = getItem(nPosition - 1);

        // Tracking for an embedded notification tab.
        if (notificationData != null
                && (notificationData.cellType == CELL_TYPE_NORMAL
                        || notificationData.cellType == CELL_TYPE_SEEALL)) {
            // Only normal and see-all cells are logged; loading and other cell types fall through
            // with no event.
            Logger.recordLog("evt", "nb_snstab_detail", null, null);
            return;
        }

    }
}
