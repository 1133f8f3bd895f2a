/*
 * mCounts holds one count per type, at the index of the type number, which leaves index 0 unused.
 * recount fills a new array from the cache and copies it into mCounts under its lock, so
 * getNotificationCount never sees a half-finished update. updateCounts downloads first. Once
 * NotificationDownloader has cached the rows, the recount runs on a task executor and the
 * listeners are called, along with an optional one-shot listener that is not kept.
 */
package net.talveren.asdk.core.notifications;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.inject.Inject;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unread counts of the notification board, derived from the cached feed: type 1 the SNS activity
 * rows, type 2 the game rows (target and other), type 3 the friend rows. A refresh downloads the
 * feed, counts the rows whose "unread" is not 0 and then tells the listeners on the main looper
 * (after a failed download, with the counts unchanged).
 */
public class NotificationCounts {
    private static final String TAG = "NotificationCounts";
    /**
     * Row 0 is empty so that type numbers index the rows directly; type 2 adds up the unread rows
     * of two filters.
     */
    private static final String[][] FILTERS_BY_TYPE = {
            {},
            {"notification_activity"},
            {"notification_target", "notification_other"},
            {"notification_friend"}
    };

    private final Context mContext;
    private final int[] mCounts = new int[FILTERS_BY_TYPE.length];
    /**
     * A copy-on-write list, so the main-thread loop in notifyListeners can run while another
     * thread adds a listener.
     */
    private final List<INotifications.Listener> mListeners =
            new CopyOnWriteArrayList<INotifications.Listener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Inject
    public NotificationCounts(Context context) {
        mContext = context;
    }

    public void addListener(INotifications.Listener listener) {
        // Null and already-registered listeners are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void updateCounts() {
        updateCounts(null);
    }

    public void updateCounts(final INotifications.Listener listener) {
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        // Without an access token no download happens, and the listeners hear of the unchanged
        // counts.
        if (authorizer == null || !authorizer.hasOAuthAccessToken()) {
            notifyListeners(listener);
            return;
        }
        new NotificationDownloader(mContext, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                // counted once the rows are cached
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String debugDump) {
                // nothing was cached, so the counts stay as they are
                notifyListeners(listener);
            }
        }, new NotificationDownloader.OnDBCached() {
            @Override
            public void onCached() {
                recountInBackground(listener);
            }
        }).execute(null);
    }

    public void clearCounts() {
        synchronized (mCounts) {
            for (int i = 0; i < mCounts.length; i++) {
                mCounts[i] = 0;
            }
        }
        // No one-shot listener here; only the registered listeners are told.
        notifyListeners(null);
    }

    public int getNotificationCount(int type) {
        // Out-of-range types, such as 0 or 4, give 0 instead of throwing.
        if (type <= 0 || type >= mCounts.length) {
            return 0;
        }
        synchronized (mCounts) {
            return mCounts[type];
        }
    }

    /** Counts the unread rows of the cache again (after rows were marked read) and tells the listeners. */
    public void recountFromCache() {
        // The recount runs on the calling thread and reads the database; CacheReadMarker calls it
        // from its own run method.
        recount();
        notifyListeners(null);
    }

    private void recountInBackground(final INotifications.Listener listener) {
        TaskExecutorFactory.getTaskExecutor(2).execute(new Runnable() {
            @Override
            public void run() {
                recount();
                notifyListeners(listener);
            }
        });
    }

    private void recount() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        int[] counts = new int[FILTERS_BY_TYPE.length];
        for (int type = 1; type < FILTERS_BY_TYPE.length; type++) {
            for (String filter : FILTERS_BY_TYPE[type]) {
                // For example, 2 unread target rows and 1 unread other row make counts[2] equal 3.
                counts[type] += countUnread(storage, filter);
            }
        }
        synchronized (mCounts) {
            // Copies all entries at once, index 0 included, which stays 0.
            System.arraycopy(counts, 0, mCounts, 0, counts.length);
        }
    }

    private int countUnread(JSONStorage storage, String filter) {
        Cursor cursor = storage.getDataFilterCursor(JSONStorage.COLUM_FILTER + " = ?", new String[] {filter});
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                try {
                    JSONObject json = new JSONObject(cursor.getString(JSONStorage.COLUM_INDEX_JSON));
                    // A row without an "unread" key counts as read.
                    if (json.optInt("unread", 0) != 0) {
                        count++;
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    private void notifyListeners(final INotifications.Listener oneShot) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (INotifications.Listener listener : mListeners) {
                    listener.onUpdate();
                }
                // A one-shot listener that is also registered was already called in the loop, so
                // it is not called twice.
                if (oneShot != null && !mListeners.contains(oneShot)) {
                    oneShot.onUpdate();
                }
            }
        });
    }
}
