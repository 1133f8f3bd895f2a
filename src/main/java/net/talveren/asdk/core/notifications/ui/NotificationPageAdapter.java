/*
 * Backs the three-page notification pager: page 0 shows game notifications, page 1 SNS and page 2
 * friends. Each page is a ListView with a header, driven by its own NotificationAdapterBase
 * subclass. Views and their adapters are built lazily in instantiateItem and dropped together in
 * destroyItem, so an adapter field is null whenever its page is not alive. The popup window calls
 * loadNotifications and markAsReadNotifications with a page index; they post to the UI thread and
 * the platform thread and act only on pages that currently exist. PageAdapterCallback lets the
 * owner report which page has focus, so a freshly built focused page loads at once.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.NotificationCallback;

public class NotificationPageAdapter extends PagerAdapter {
    private final static String TAG = NotificationPageAdapter.class.getSimpleName();

    /**
     * Reports the index of the focused page; newInstanceNotificationView compares it with the
     * index of the page being built.
     */
    public interface PageAdapterCallback {
        public int getCurrentIndex();
    }

    // Volatile: markAsReadNotifications reads them on the platform thread.
    volatile NotificationAdapterBase mGameAdapter;
    volatile NotificationAdapterBase mSnsAdapter;
    volatile NotificationAdapterBase mFriendAdapter;

    /**
     * Added to every item adapter so the owner hears about notification clicks.
     */
    NotificationCallback mOwnerViewCallback = null;
    PageAdapterCallback mPageAdapterCallback = null;

    /**
     * Cached page views, reused by instantiateItem until destroyItem removes them.
     */
    private View mGameView;
    private View mSnsView;
    private View mFriendView;

    /**
     * A weak reference does not by itself keep the dashboard activity reachable.
     */
    protected WeakReference<DashboardActivity> mActivity;

    public NotificationPageAdapter(DashboardActivity activity, NotificationCallback callBack, PageAdapterCallback adapterCallback) {
        mActivity = new WeakReference<DashboardActivity>(activity);
        mOwnerViewCallback = callBack;
        mPageAdapterCallback = adapterCallback;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GLog.v(TAG, "instantiateItem. position:" + position);
        Context context = container.getContext();
        View rootView = null;
        // Each position owns one cached view, so a repeat request before destroyItem adds the same
        // view back rather than rebuilding it, keeping its loaded rows. Positions outside 0 to 2
        // return null and add nothing.
        switch (position) {
        case 0:
            if(mGameView == null) {
                mGameView = newInstanceNotificationView(context, position);
            }
            rootView = mGameView;
            break;
        case 1:
            if(mSnsView == null) {
                mSnsView = newInstanceNotificationView(context, position);
            }
            rootView = mSnsView;
            break;
        case 2:
            if(mFriendView == null) {
                mFriendView = newInstanceNotificationView(context, position);
            }
            rootView = mFriendView;
            break;
        default:
            GLog.e(TAG, "Invalid position. (position:" + position + ")");
            return null;
        }

        // The returned view doubles as the page key, which is why isViewFromObject compares by
        // identity.
        container.addView(rootView);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        GLog.v(TAG, "destroyItem. position:" + position);
        switch (position) {
        case 0:
            // The view is removed only if it is the one cached for that position. The adapter is
            // dropped with it, so later load or mark-read calls for this page are skipped until it
            // is rebuilt.
            if(object.equals(mGameView)) {
                container.removeView(mGameView);
                mGameView = null;
                mGameAdapter = null;
            }
            break;
        case 1:
            if(object.equals(mSnsView)) {
                container.removeView(mSnsView);
                mSnsView = null;
                mSnsAdapter = null;
            }
            break;
        case 2:
            if(object.equals(mFriendView)) {
                container.removeView(mFriendView);
                mFriendView = null;
                mFriendAdapter = null;
            }
            break;
        default:
            GLog.e(TAG, "Invalid position. (position:" + position + ")");
            return;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private View newInstanceNotificationView(Context context, int index) {
        DashboardActivity activity = mActivity.get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Each page inflates its own layout and header; the header takes list position 0, which
        // shifts the positions seen by the item adapters' click handling by one.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.gree_notification_popup_page_view, null);

        View headerView = layoutInflater.inflate(R.layout.gree_notification_cell_header, null);

        ListView notificationList = (ListView) rootView.findViewById(R.id.gree_notification_list);
        notificationList.addHeaderView(headerView);

        NotificationAdapterBase itemAdapter = null;
        // Every adapter starts with an empty list; rows appear only after loadNotifications.
        ArrayList<NotificationData> nodata = new ArrayList<NotificationData>();
        switch (index) {
        case 0:
            mGameAdapter = new NotificationAppsAdapter(activity, outMetrics, nodata);
            itemAdapter = mGameAdapter;
            break;
        case 1:
            mSnsAdapter = new NotificationSNSAdapter(activity, outMetrics, nodata);
            itemAdapter = mSnsAdapter;
            break;
        case 2:
            mFriendAdapter = new NotificationFriendsAdapter(activity, outMetrics, nodata);
            itemAdapter = mFriendAdapter;
            break;
        default:
            GLog.e(TAG, "Invalid position. (position:" + index + ")");
            return null;
        }

        // Only the page the owner reports as focused loads and marks read on creation; other pages
        // wait until they are selected. With a null callback nothing loads here.
        if (mPageAdapterCallback != null && mPageAdapterCallback.getCurrentIndex() == index) {
            itemAdapter.loadNotifications();
            itemAdapter.markAsReadNotifications();
        }

        // The activity and the owner window both receive the adapter's callbacks, and the adapter
        // serves the list both as data source and as click listener.
        itemAdapter.addCallback(activity);
        itemAdapter.addCallback(mOwnerViewCallback);
        notificationList.setAdapter(itemAdapter);
        notificationList.setOnItemClickListener(itemAdapter);

        return rootView;
    }

    public void loadNotifications(final int position) {
        // Work is posted to the UI thread because loading rebuilds the rows and calls
        // notifyDataSetChanged.
        Core.runOnUiThread(new Runnable() {
            public void run() {
                GLog.d(TAG, "loadNotifications. (position:" + position + ")");
                switch (position) {
                case 0:
                    if (mGameAdapter != null) {
                        mGameAdapter.loadNotifications();
                    }
                    break;
                case 1:
                    if (mSnsAdapter != null) {
                        mSnsAdapter.loadNotifications();
                    }
                    break;
                case 2:
                    if (mFriendAdapter != null) {
                        mFriendAdapter.loadNotifications();
                    }
                    break;
                default:
                    GLog.e(TAG, "Invalid position. (position:" + position + ")");
                    break;
                }
            }
        });
    }

    public void markAsReadNotifications(final int position) {
        // Marking read runs on the platform thread rather than the UI thread; an index without a
        // live adapter does nothing.
        Core.runOnGreePlatformThread(new Runnable() {
            public void run() {
                GLog.d(TAG, "markAsReadNotifications. (position:" + position + ")");
                // Each field is read once, since destroyItem may null it on the UI thread meanwhile.
                NotificationAdapterBase adapter;
                switch (position) {
                case 0:
                    if ((adapter = mGameAdapter) != null) {
                        adapter.markAsReadNotifications();
                    }
                    break;
                case 1:
                    if ((adapter = mSnsAdapter) != null) {
                        adapter.markAsReadNotifications();
                    }
                    break;
                case 2:
                    if ((adapter = mFriendAdapter) != null) {
                        adapter.markAsReadNotifications();
                    }
                    break;
                default:
                    GLog.e(TAG, "Invalid position. (position:" + position + ")");
                    break;
                }
            }
        });
    }

    @Override
    public int getCount() {
        return NotificationPopupWindow.NUM_NOTIFICATION_PAGE_INDEX;
    }
}
