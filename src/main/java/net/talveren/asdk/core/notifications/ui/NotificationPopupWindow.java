/*
 * Shows notifications in a drop-down popup whose tab row and swipeable pager stay in step: picking
 * a tab moves the pager, and a page scroll or selection moves the tab. NotificationPageAdapter
 * supplies the three pages and asks this window, through getCurrentIndex, which page is focused.
 * mFocusIndex holds that shared state and is updated in onPageSelected. When a page is selected
 * while the popup is showing, its notifications are marked read and reloaded and a tab-selection
 * event is logged. The tab's badge is cleared in both the tab view and the dashboard activity. A
 * click on any notification dismisses the window.
 */
package net.talveren.asdk.core.notifications.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.NotificationCallback;

import org.json.JSONObject;

public class NotificationPopupWindow extends PopupWindow implements NotificationCallback, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, TabHost.TabContentFactory,
        NotificationPageAdapter.PageAdapterCallback {
    private static final String TAG = NotificationPopupWindow.class.getSimpleName();
    public final static String PREFIX_TAB_TAG = "Tab";
    /**
     * Event names indexed by page index, so their order must match INDEX_NOTIFICATION_APPS,
     * INDEX_NOTIFICATION_SNS and INDEX_NOTIFICATION_FRIENDS.
     */
    private final static String[] LOG_NAME_TAB_SELECT = {
        "nb_gametab", "nb_snstab", "nb_friendtab",};

    public final static int INDEX_NOTIFICATION_APPS = 0;
    public final static int INDEX_NOTIFICATION_SNS = 1;
    public final static int INDEX_NOTIFICATION_FRIENDS = 2;
    public final static int NUM_NOTIFICATION_PAGE_INDEX = 3;

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private NotificationPageAdapter mNotificationAdapter;
    /**
     * Index of the focused page, 0 to 2, starting at INDEX_NOTIFICATION_SNS.
     */
    private int mFocusIndex;
    private View mArrow;
    /**
     * Shared empty view returned as every tab's content, since the pages themselves live in the
     * ViewPager.
     */
    private View dummy;

    protected WeakReference<FragmentActivity> mActivity;

    public NotificationPopupWindow(DashboardActivity activity) {
        super(activity);
        mActivity = new WeakReference<FragmentActivity>(activity);

        // The tab host is set up before the page adapter exists, and the initial focus is marked
        // only after both are in place.
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.gree_notification_popup_window, null);
        mArrow = layout.findViewById(R.id.gree_notification_arrow);
        mViewPager = (ViewPager) layout.findViewById(R.id.viewpager);
        initialiseTabHost(layout);

        mNotificationAdapter = new NotificationPageAdapter(activity, this, this);
        mViewPager.setAdapter(mNotificationAdapter);
        mViewPager.setOnPageChangeListener(this);

        setContentView(layout);
        setWindowLayoutMode(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The SNS page is focused at start; setting the current tab also moves the pager to it
        // through onTabChanged.
        mFocusIndex = INDEX_NOTIFICATION_SNS;
        ((NotificationTabView) mTabHost.getTabWidget().getChildAt(mFocusIndex)).setForcusable(true);
        mTabHost.setCurrentTab(mFocusIndex);
    }

    public void updateNotifications() {
        if (mNotificationAdapter != null) {
            GLog.d(TAG, "updateNotifications. forcus:" + mFocusIndex);
            // Only the focused page reloads; the page adapter skips the call if that page has not
            // been built yet.
            mNotificationAdapter.loadNotifications(mFocusIndex);
        }
    }

    public static NotificationPopupWindow newInstance(DashboardActivity activity) {
        NotificationPopupWindow popupWindow = new NotificationPopupWindow(activity);
        popupWindow.setFocusable(true);
        return popupWindow;
    }

    // ////////NOTE::タブボタン実装
    private void addTab(TabHost tabHost, TabHost.TabSpec tabSpec) {
        tabSpec.setContent(this);
        tabHost.addTab(tabSpec);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // タブ処理 OnTabChangeListener
    // //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onTabChanged(String tabId) {
        // The tab's position, not its tag, selects the pager page, so tab order must match page
        // order.
        int index = mTabHost.getCurrentTab();

        GLog.d(TAG, "onTabChanged. id:" + tabId + "  pos:" + index);
        mViewPager.setCurrentItem(index);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // タブ処理 change adapter
    // //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The tab is synced from the pager's current item on every scroll callback, not from the
        // scrolled position argument.
        int index = mViewPager.getCurrentItem();
        mTabHost.setCurrentTab(index);
    }

    @Override
    public void onPageSelected(int position) {
        GLog.d(TAG, "onPageSelected. pos:" + position);
        ((NotificationTabView) mTabHost.getTabWidget().getChildAt(mFocusIndex)).setForcusable(false);
        mFocusIndex = position;
        // Nothing is marked, loaded or logged while the popup is hidden; showAsDropDown loads the
        // focused page when the popup opens. The badge is cleared either way.
        if (mNotificationAdapter != null && isShowing()) {
            mNotificationAdapter.markAsReadNotifications(position);
            mNotificationAdapter.loadNotifications(position);
            Logger.recordLog("evt", LOG_NAME_TAB_SELECT[mFocusIndex], null, null);
        }
        ((NotificationTabView) mTabHost.getTabWidget().getChildAt(position)).setForcusable(true);
        clearBadge(position);
    }

    private void initialiseTabHost(View rootView) {
        mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // setup must run before any tab is added.
        mTabHost.setup();

        TabHost.TabSpec spec;
        for (int i = 0; i < NUM_NOTIFICATION_PAGE_INDEX; i++) {
            // Tags are PREFIX_TAB_TAG plus the index, giving Tab0, Tab1 and Tab2, and each
            // indicator is a NotificationTabView for its index.
            spec = mTabHost.newTabSpec(PREFIX_TAB_TAG + i).setIndicator(new NotificationTabView(rootView.getContext(), i));
            addTab(mTabHost, spec);
        }
        mTabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onNotificationClick(JSONObject data) {
        dismiss();
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // TabHost.TabContentFactory
    // //////////////////////////////////////////////////////////////////////////////////

    @Override
    public View createTabContent(String tag) {
        if (dummy == null) {
            dummy = new View(mActivity.get());
            dummy.setVisibility(View.GONE);
        }
        return dummy;
    }

    private void clearBadge(int index) {
        // Both badges stay untouched if the activity is gone or is not a DashboardActivity.
        if (mActivity == null) {
            return;
        }
        FragmentActivity fragmentActivity = mActivity.get();
        if(fragmentActivity == null || !(fragmentActivity instanceof DashboardActivity)) {
            return;
        }
        DashboardActivity activity = (DashboardActivity) fragmentActivity;
        ((NotificationTabView) mTabHost.getTabWidget().getChildAt(index)).clearBadge();
        activity.clearCurrentBadgeCount(index);
    }

    public void updateBadge() {
        // The focused tab has its badge cleared, and every other tab shows the count the dashboard
        // keeps for it. For example, with tab 1 focused, tabs 0 and 2 show their counts and tab
        // 1's count is cleared.
        int focusIndex = mTabHost.getCurrentTab();
        if (mActivity == null) {
            return;
        }
        FragmentActivity fragmentActivity = mActivity.get();
        if(!(fragmentActivity instanceof DashboardActivity)) {
            return;
        }
        DashboardActivity activity = (DashboardActivity) fragmentActivity;
        for (int i = 0; i < NUM_NOTIFICATION_PAGE_INDEX; i++) {
            NotificationTabView widget = (NotificationTabView) mTabHost.getTabWidget().getChildAt(i);
            if(i == focusIndex) {
                clearBadge(i);
            } else {
                int count = activity.getCurrentBadgeCount(i);
                widget.updateBadge(count);
            }
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        // Opening the popup logs the focused tab and loads its page, since onPageSelected skips
        // both while the window is not showing.
        Logger.recordLog("evt", LOG_NAME_TAB_SELECT[mFocusIndex], null, null);
        mNotificationAdapter.loadNotifications(mFocusIndex);
    }

    public void moveArrowPosition(int rightPadding) {
        if (mActivity == null || mActivity.get() == null || mArrow == null) {
            return;
        }
        // Only the right margin of the arrow's existing layout params changes; nothing happens if
        // the activity is gone or the arrow view is missing.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mArrow.getLayoutParams();
        params.rightMargin = rightPadding;
    }

    @Override
    public int getCurrentIndex() {
        return mFocusIndex;
    }
}
