/*
 * Fills the game tab of the notification list with rows. Cached JSON feeds an invite cell and a
 * header for the current app, and loadByFilter adds the target and other notification rows.
 * loadNotifications rebuilds mDisplayObjects in a fixed order: invite separator, invite cell,
 * target header, target rows with a see-all footer or an empty cell, the others separator, other
 * rows with an empty cell or a loading cell. It then refreshes the list. markAsReadNotifications
 * sends a read request for game notifications and, on success, queues cache updates for the target
 * and other categories. onItemClick logs which category's detail was opened.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;

import fj.data.Option;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.Logger;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.CacheReadMarker;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAppsAdapter extends NotificationAdapterBase {
    private static final String TAG = NotificationAppsAdapter.class.getName();

    /**
     * Cap passed to loadByFilter for the target section; a count reaching it adds a see-all
     * footer.
     */
    private static final int TARGET_LOAD_LIMIT = 3;
    
    public NotificationAppsAdapter(DashboardActivity context, DisplayMetrics displayMetrics, List<NotificationData> notificationDataList) {
        super(context, displayMetrics, notificationDataList);
    }

    @Override
    public void markAsReadNotifications() {
        GLog.d(TAG, "markAsReadNotifications called.");
        
        INotifications notifications = Injector.getInstance(INotifications.class);
        // Only sends a request when the notifications service is available and reports at least
        // one unread game notification.
        if (notifications != null
                && notifications.getNotificationCount(INotifications.TYPE_GAME) > 0) {
            GLog.d(TAG, "Request markAsRead. (count:"
                    + notifications.getNotificationCount(INotifications.TYPE_GAME) + ")");

            markAsRead("game", new OnResponseCallbackInternal<String>() {

                @Override
                public void onSuccess(int responseCode,
                        Map<String, List<String>> headers, String response) {
                    
                    // After the server accepts the request, the two cached categories are updated
                    // on the task executor rather than on the calling thread.
                    ITaskExecutor executor = TaskExecutorFactory.getTaskExecutor(2);
                    executor.execute(new CacheReadMarker("notification_target"));
                    executor.execute(new CacheReadMarker("notification_other"));
                }

                @Override
                public void onFailure(int responseCode,
                        Map<String, List<String>> headers, String response) {
                    // Failures are only logged; the caches are left as they were.
                    GLog.e(TAG, response);
                }
                
            });
        }
    }
    
    @Override
    public int loadNotifications() {
        GLog.d(TAG, "loadNotifications.");
        
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        SQLiteDatabase db = storage.getReadableDatabase();
        mNotificationType = 0;
        // The list is rebuilt from scratch on each call, so rows from an earlier load never
        // remain.
        mDisplayObjects.clear();
        Resources res = getContext().getResources();
        NotificationData invite = new NotificationData();
        invite.cellType = CELL_TYPE_SEPARATOR;
        invite.text = res.getString(R.string.gree_notification_title_invite);
        mDisplayObjects.add(invite);

        // One default game icon, decoded and rounded once, is shared by both loadByFilter calls.
        Bitmap iconBitmap = BitmapFactory.decodeResource(res, R.drawable.gree_notification_game_default);
        iconBitmap = Util.createRoundedCornerBitmap(iconBitmap);

        int othersCount = 0;
        int targetsCount = 0;

        // loadInvite catches its own IOException, so one arriving here comes from cache.close() in
        // its finally block; it is ignored and loading continues.
        try {
            loadInvite(db);
        } catch (IOException e) {
        }

        try {
            // If cache.close() throws inside loadTarget, control skips to the catch, targetsCount
            // stays 0, and no empty-state cell is added.
            targetsCount = loadTarget(db, iconBitmap);
            if (targetsCount <= 0) {
                // No target notifications: add an empty-state cell.
                NotificationData noNotification = new NotificationData();
                noNotification.cellType = CELL_TYPE_NO_NOTIFICATION;
                noNotification.category = CATEGORY_APPS_TARGET;
                mDisplayObjects.add(noNotification);
            }
        } catch (IOException e) {
        }

        othersCount = loadOthers(db, iconBitmap);

        // When the others section fills its load limit, a loading cell is appended to stand for
        // more rows.
        if (othersCount >= LOAD_LIMIT) {
            // Loading
            NotificationData loading = new NotificationData();
            loading.cellType = CELL_TYPE_AUTOPAGERIZE;
            loading.text = res.getString(R.string.gree_notification_loading);
            mDisplayObjects.add(loading);
        }

        // Only rows from the others section are counted here; target rows are left out.
        mContentCount = othersCount;
        
        notifyDataSetChanged();

        // Total of both sections, for example 2 target rows plus 10 others returns 12.
        return othersCount + targetsCount;
    }
    
    /**
     * Reads the "invite" object from the shared cached JSON entry. The cell is added only after
     * every field parses, so a missing entry or a JSON error leaves the section with just its
     * separator.
     */
    private void loadInvite(SQLiteDatabase db) throws IOException {
        File cacheDirectory = getContext().getDir("notification", Context.MODE_PRIVATE);
        DiskLruCache cache = null;
        DiskLruCache.Snapshot snap = null;
        String json = null;
        NotificationData invite = new NotificationData();
        try {
            cache = DiskLruCache.open(cacheDirectory, NotificationDownloader.APP_VERSION, 1, NotificationDownloader.CACHE_MAX_SIZE);
            snap = cache.get("notification_json_all");
            // No cached entry yet: returns quietly, and the finally block still closes the cache.
            if (snap == null) {
                return;
            }
            json = snap.getString(0);
            JSONObject jsonObj = new JSONObject(json); 

            // Load "invite" notifications from cache.
            invite.json = (JSONObject)jsonObj.get("invite");
            invite.text = invite.json.getString("message");
            invite.cellType = CELL_TYPE_SEEALL;
            invite.category = CATEGORY_APPS_INVITE;
            mDisplayObjects.add(invite);

            snap.close();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
            return;
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return;
        } finally {
            // Runs on every exit path, including the early return, so the cache is always closed
            // once opened.
            if (cache != null) {
                cache.close();
            }
        }
    }

    private int loadTarget(SQLiteDatabase db, Bitmap iconBitmap) throws IOException {
        Context context = getContext();
        File cacheDirectory = context.getDir("notification", Context.MODE_PRIVATE);
        DiskLruCache cache = null;
        DiskLruCache.Snapshot snap = null;
        String json = null;
        
        int targetCount = 0;
        try {
            cache = DiskLruCache.open(cacheDirectory, NotificationDownloader.APP_VERSION, 1, NotificationDownloader.CACHE_MAX_SIZE);
            snap = cache.get("notification_json_all");
            if (snap == null) {
                return 0;
            }
            NotificationData targetTitle = new NotificationData();

            json = snap.getString(0);
            JSONObject jsonObj = new JSONObject(json);
            // "target", "app_name" and "app_id" are all read before the header is added; a missing
            // key throws JSONException and the section is skipped with a count of 0.
            JSONObject targetJSON = jsonObj.getJSONObject("target");
            String appName = jsonObj.getString("app_name");
            targetTitle.text = appName;
            targetTitle.cellType = CELL_TYPE_SEPARATOR_LAUNCHABLE;
            targetTitle.appId = Option.some(Integer.valueOf(jsonObj.getInt("app_id")));
            targetTitle.category = CATEGORY_APPS_TARGET;

            mDisplayObjects.add(targetTitle);

            // Adds up to TARGET_LOAD_LIMIT rows from the "notification_target" filter after the
            // header and returns how many it added.
            targetCount = loadByFilter(db, "notification_target", iconBitmap, TARGET_LOAD_LIMIT);
            // Three or more target rows add a "see all" footer that carries the cached target
            // JSON.
            if (targetCount >= TARGET_LOAD_LIMIT) {
                // Display "view All"
                Resources res = getContext().getResources();
                NotificationData targetFooter = new NotificationData();
                targetFooter.cellType = CELL_TYPE_SEEALL;
                targetFooter.category = CATEGORY_APPS_TARGET;
                targetFooter.json = targetJSON;
                targetFooter.text = res.getString(R.string.gree_notification_see_all);

                mDisplayObjects.add(targetFooter);

            }

            snap.close();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
            return targetCount;
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return targetCount;
        } finally {
            if (cache != null) {
                cache.close();
            }
        }

        return targetCount;
    }

    /**
     * Always adds the others separator, then the rows, then an empty-state cell when no rows were
     * added.
     */
    private int loadOthers(SQLiteDatabase db, Bitmap iconBitmap) {
        Resources res = getContext().getResources();
        NotificationData others = new NotificationData();
        others.cellType = CELL_TYPE_SEPARATOR;
        others.category = CATEGORY_APPS_OTHERS;
        others.text = res.getString(R.string.gree_notification_title_other);
        mDisplayObjects.add(others);

        int othersCount = loadByFilter(db, "notification_other", iconBitmap, LOAD_LIMIT);

        if (othersCount <= 0) {
            // No other notifications: add an empty-state cell.
            NotificationData noNotification = new NotificationData();
            noNotification.cellType = CELL_TYPE_NO_NOTIFICATION;
            noNotification.category = CATEGORY_APPS_OTHERS;
            mDisplayObjects.add(noNotification);
        }

        return othersCount;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        NotificationData notificationData = getItem(position - 1);
        // A null item means there is no row to log, so the method stops after the base class has
        // handled the click.
        if (notificationData == null) {
            return;
        }

        // Only normal and see-all cells are logged; separators, empty-state and loading cells are
        // not, and a category not listed here logs nothing.
        if (notificationData.cellType == CELL_TYPE_NORMAL
                || notificationData.cellType == CELL_TYPE_SEEALL) {
            switch (notificationData.category) {
            case CATEGORY_APPS_INVITE:
                Logger.recordLog("evt","nb_gametab_detail_invite",null,null);
                break;
            case CATEGORY_APPS_TARGET:
                Logger.recordLog("evt","nb_gametab_detail_target",null,null);
                break;
            case CATEGORY_APPS_OTHERS:
                Logger.recordLog("evt","nb_gametab_detail_other",null,null);
                break;
            }
        }
    }
}
