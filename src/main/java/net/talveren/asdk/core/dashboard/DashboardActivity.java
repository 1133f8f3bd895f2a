/*
 * Runs the dashboard screen. It builds a custom action bar with search, notification and menu
 * icons, keeps a back stack of page fragments whose home page is added once with tag 0, and routes
 * new intents, posted data and back presses to the current page fragment. It also sums unread
 * counts from INotifications for three board pages into the action-bar badge, letting a page hide
 * its count until the next counts update. On creation it asks ForceUpdateManager whether an update
 * is required, and on first resume it asks TutorialManager for a top-view tutorial, showing either
 * on the UI thread.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import fj.F;
import fj.Unit;
import fj.data.Either;
import fj.data.Option;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.sso.WebSsoUtil;
import net.talveren.asdk.core.dashboard.fragment.DashboardContentFragmentBase;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.dashboard.fragment.ForceUpdateDialog;
import net.talveren.asdk.core.dashboard.fragment.SearchMenuPopupWindow;
import net.talveren.asdk.core.dashboard.fragment.TutorialPopupWindow;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.notifications.NotificationCallback;
import net.talveren.asdk.core.notifications.ui.NotificationPopupWindow;
import net.talveren.asdk.core.storage.MapStorage;
import net.talveren.asdk.core.util.GreeDateFormatter;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;

/**
 * The dashboard: an action bar (search, notification board, menu) over a stack of page fragments
 * whose home page sits at back-stack index 0.
 */
public class DashboardActivity extends GreeAppActivityBase implements NotificationCallback {
    private static final String TAG = DashboardActivity.class.getSimpleName();

    public static final String EXTRA_DASHBOARD_URL = "dashboard_url";
    public static final String EXTRA_CUSTOM_ANIMATION = "is_custom_animation_enabled";
    /**
     * Carries the raw data string of a sign-in link; resolveExtras turns it into the page URL.
     */
    public static final String EXTRA_WEB_KICKED_SSO_URI = "web_kicked_sso_uri";
    public static final String EXTRA_OPEN_POPUPWINDOW = "is_open_popupwindow";
    public static final String EXTRA_NOTIFICATION_KEY = "notification_key";

    /** Count type of each board page: 0 games, 1 SNS, 2 friends. */
    private static final int[] PAGE_COUNT_TYPES = {2, 1, 3};

    /**
     * Parallel to PAGE_COUNT_TYPES; true hides that page's count from the badge until the next
     * counts update resets it.
     */
    private final boolean[] mCleared = new boolean[PAGE_COUNT_TYPES.length];
    private SearchMenuPopupWindow mSearchMenu;
    private NotificationPopupWindow mBoard;
    /**
     * Keeps the tutorial lookup to one per activity instance, not one per resume.
     */
    private boolean mTutorialRequested = false;

    /** Held here: the counts keep only what they are given. */
    private final INotifications.Listener mCountsListener = new INotifications.Listener() {
        @Override
        public void onUpdate() {
            // Any new counts undo every page's clearing, so fresh notifications show again.
            for (int i = 0; i < mCleared.length; i++) {
                mCleared[i] = false;
            }
            refreshBadge();
        }
    };

    public static void show(Activity activity, String url) {
        show(activity, url, false);
    }

    public static void show(Activity activity, String url, boolean customAnimation) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_DASHBOARD_URL, url);
        intent.putExtra(EXTRA_CUSTOM_ANIMATION, customAnimation);
        // These flags bring an existing dashboard forward and deliver the intent to onNewIntent
        // instead of stacking a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (customAnimation) {
            // Must come right after startActivity to replace that transition.
            activity.overridePendingTransition(R.anim.gree_activity_open_enter, R.anim.gree_activity_open_exit);
        }
    }

    public static void showFromWebKickedSSO(Activity activity, String dataString) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_WEB_KICKED_SSO_URI, dataString);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gree_dashboard_activity);
        setUpActionBar();

        Bundle extras = resolveExtras(getIntent());
        // Only on first creation; after recreation the fragment manager restores the pages itself,
        // and adding home again would duplicate it.
        if (savedInstanceState == null) {
            DashboardWebContentFragment home = new DashboardWebContentFragment();
            home.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .add(getFragmentContainerId(), home, "0").addToBackStack("0").commit();
            mCurrentFragment = home;
        } else {
            restoreInstanceState(savedInstanceState);
            mCurrentFragment = (GreeAppFragmentBase) peekFragment();
        }
        // Runs on both paths, so a notification key or open flag is honoured after recreation too.
        handleNotificationExtras(extras);

        INotifications notifications = Injector.getInstance(INotifications.class);
        if (notifications != null) {
            notifications.addListener(mCountsListener);
        }
        // The answer may arrive off the UI thread, hence runOnUiThread. The dialog is skipped
        // while finishing or after state is saved, where showing it would throw.
        new ForceUpdateManager(this).bind2isUpdateRequired(new F<Boolean, Unit>() {
            @Override
            public Unit f(Boolean required) {
                if (required) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            FragmentManager fm = getSupportFragmentManager();
                            if (!isFinishing() && !fm.isStateSaved()) {
                                ForceUpdateDialog.create().show(fm, "gree_force_update");
                            }
                        }
                    });
                }
                return Unit.unit();
            }
        });
    }

    private void setUpActionBar() {
        ActionBar bar = getSupportActionBar();
        // Without an action bar, none of the icons or their listeners are set up.
        if (bar == null) {
            return;
        }
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.gree_dashboard_actionbar);
        final View search = findViewById(R.id.gree_actionbar_search_icon);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap and kept in mSearchMenu so closePopupWindows
                // can dismiss it.
                mSearchMenu = SearchMenuPopupWindow.newInstance(DashboardActivity.this);
                search.setBackgroundResource(R.drawable.gree_search_selected);
                mSearchMenu.showAsDropDown(search);
            }
        });
        findViewById(R.id.gree_actionbar_notification_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationBoard();
            }
        });
        findViewById(R.id.gree_actionbar_menu_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalMenuView menu = (UniversalMenuView) findViewById(R.id.gree_u_menu);
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.GONE);
                } else {
                    // The menu is reloaded each time it is opened.
                    menu.reload();
                    menu.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The intent's extras; a web-kicked sign-in becomes the ID host's SSO form (signed in) or the
     * root page.
     */
    private Bundle resolveExtras(Intent intent) {
        // Works on a copy, so the rewritten URL does not change the intent's own extras.
        Bundle extras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String kicked = extras.getString(EXTRA_WEB_KICKED_SSO_URI);
        if (kicked != null) {
            String url = null;
            // Only with an access token does the page become the ID host's SSO form with a fresh
            // id token, plus the link's url query parameter as backto when present; otherwise the
            // root page is used.
            if (mAuthorizer != null && mAuthorizer.hasOAuthAccessToken()) {
                try {
                    url = Url.getIdUrl() + "?action=login_sso_idtoken_form&id_token="
                            + URLEncoder.encode(WebSsoUtil.generateIdToken(new Date()), "UTF-8");
                    String backto = Uri.parse(kicked).getQueryParameter("url");
                    if (backto != null) {
                        url += "&backto=" + URLEncoder.encode(backto, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
            // This replaces any dashboard URL the intent already carried.
            extras.putString(EXTRA_DASHBOARD_URL, url != null ? url : DashboardUtil.getRootUrl());
        }
        return extras;
    }

    private void handleNotificationExtras(Bundle extras) {
        String key = extras.getString(EXTRA_NOTIFICATION_KEY);
        if (key != null) {
            // Resets the stored count for that key to 0 in the notification settings; commit
            // writes synchronously.
            getSharedPreferences(DashboardWebContentFragment.NOTIFICATION_SETTINGS, Context.MODE_PRIVATE)
                    .edit().putInt(key, 0).commit();
        }
        if (extras.getBoolean(EXTRA_OPEN_POPUPWINDOW, false)) {
            final View root = findViewById(R.id.gree_dashboard_root);
            // Posted to the root view so the board opens after layout, when the icon has a window
            // token; openNotificationBoard gives up without one.
            root.post(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        openNotificationBoard();
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for code that reads it later.
        setIntent(intent);
        Bundle extras = resolveExtras(intent);
        // Only content fragments receive the new extras; other fragments ignore them.
        if (mCurrentFragment instanceof DashboardContentFragmentBase) {
            ((DashboardContentFragmentBase) mCurrentFragment).onNewIntent(extras);
        }
        handleNotificationExtras(extras);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts may have changed while the activity was paused.
        refreshBadge();
        if (!mTutorialRequested) {
            mTutorialRequested = true;
            final TutorialManager manager = new TutorialManager(this);
            // Shows only the first tutorial whose versions, dates and top target all match. The
            // callback may run off the UI thread, and the window check stops a second window from
            // opening.
            manager.bind(new F<Either<String, TutorialManager.TutorialPOJO[]>, Unit>() {
                @Override
                public Unit f(Either<String, TutorialManager.TutorialPOJO[]> result) {
                    if (result.isRight()) {
                        for (final TutorialManager.TutorialPOJO pojo : result.right().value()) {
                            if (manager.checkVersions(pojo) && manager.checkDates(pojo)
                                    && TutorialManager.TARGET_TOP.equals(pojo.target_view_id)) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (!isFinishing() && mTutorialWindow == null) {
                                            showTutorialWindow(pojo);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    }
                    return Unit.unit();
                }
            });
        }
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.gree_dashboard_fragment_container;
    }

    @Override
    protected void showTutorialWindow(TutorialManager.TutorialPOJO pojo) {
        mTutorialWindow = new TutorialPopupWindow(this, pojo);
        ActionBar bar = getSupportActionBar();
        // Falls back to the root view when the action bar or its custom view is missing.
        View anchor = (bar != null && bar.getCustomView() != null) ? bar.getCustomView() : findViewById(R.id.gree_dashboard_root);
        mTutorialWindow.showAsDropDown(anchor);
        // Records the current time under the tutorial's id key each time it is shown.
        Injector.getInstance(MapStorage.class).set(TutorialManager.KEY_SHOWN_TUTORIAL_ID_PREFIX + pojo.tutorial_id,
                GreeDateFormatter.calendarToString(Calendar.getInstance()));
    }

    @Override
    public void onPost(Bundle bundle) {
        if (mCurrentFragment instanceof DashboardContentFragmentBase) {
            ((DashboardContentFragmentBase) mCurrentFragment).onPost(bundle);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling goes in this order: a native input fragment gets the default back
        // behaviour, then an open inline editor is closed, then any page above home is popped, and
        // only on home does the activity finish.
        if (getSupportFragmentManager().findFragmentByTag(DashboardContentFragmentBase.TAG_NATIVEINPUT_FRAGMENT) != null) {
            super.onBackPressed();
        } else if (mCurrentFragment instanceof DashboardContentFragmentBase && hasOpenSubView()) {
            ((DashboardContentFragmentBase) mCurrentFragment).closeSubView();
        } else if (mFragmentTag > 0) {
            onPopView();
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /** The expanded inline editor (InlineInputView's tag), which closeSubView closes besides the form. */
    private boolean hasOpenSubView() {
        return getSupportFragmentManager().findFragmentByTag("expanded_input") != null;
    }

    public void openNotificationBoard() {
        // Other popups close first, and counts are refreshed before the board opens.
        closePopupWindows();
        INotifications notifications = Injector.getInstance(INotifications.class);
        if (notifications != null) {
            notifications.updateCounts();
        }
        View icon = findViewById(R.id.gree_actionbar_notification_icon);
        // Before the icon is attached to a window, the board cannot anchor to it, so nothing is
        // shown.
        if (icon == null || icon.getWindowToken() == null) {
            return;
        }
        mBoard = NotificationPopupWindow.newInstance(this);
        mBoard.updateBadge();
        int[] location = new int[2];
        icon.getLocationOnScreen(location);
        // Distance from the screen's right edge to the icon's center, so the board's arrow points
        // at the icon: a width of 1080 with an 80-wide icon at 960 gives 1080 - 1000 = 80.
        int right = getWindow().getDecorView().getWidth() - (location[0] + icon.getWidth() / 2);
        mBoard.moveArrowPosition(right);
        mBoard.showAsDropDown(icon, 0, 0);
    }

    @Override
    public void closePopupWindows() {
        if (mSearchMenu != null && mSearchMenu.isShowing()) {
            mSearchMenu.dismiss();
        }
        if (mBoard != null && mBoard.isShowing()) {
            mBoard.dismiss();
        }
    }

    @Override
    public void onStartLoading() {
        View progress = findViewById(R.id.gree_actionbar_progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopLoading() {
        View progress = findViewById(R.id.gree_actionbar_progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    public int getCurrentBadgeCount(int pageIndex) {
        INotifications notifications = Injector.getInstance(INotifications.class);
        // Out-of-range pages, cleared pages and a missing notifications service all count as 0.
        if (pageIndex < 0 || pageIndex >= PAGE_COUNT_TYPES.length || mCleared[pageIndex] || notifications == null) {
            return 0;
        }
        // The page index maps to a count type: index 0 asks for type 2, and index 2 for type 3.
        return notifications.getNotificationCount(PAGE_COUNT_TYPES[pageIndex]);
    }

    public void clearCurrentBadgeCount(int pageIndex) {
        // An out-of-range index is ignored, but the badge is still redrawn.
        if (pageIndex >= 0 && pageIndex < mCleared.length) {
            mCleared[pageIndex] = true;
        }
        refreshBadge();
    }

    private void refreshBadge() {
        TextView badge = (TextView) findViewById(R.id.gree_actionbar_notification_badge);
        if (badge == null) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < PAGE_COUNT_TYPES.length; i++) {
            sum += getCurrentBadgeCount(i);
        }
        // Sums the three pages and caps the text: 60 + 30 + 20 = 110 shows 99+, and a sum of 0
        // hides the badge.
        badge.setText(sum > 99 ? "99+" : String.valueOf(sum));
        badge.setVisibility(sum > 0 ? View.VISIBLE : View.GONE);
    }

    public Option<String> getLaunchableUrl(Integer appId) {
        // Null or non-positive ids give none; id 42 gives the apps URL followed by
        // launch?app_id=42.
        if (appId == null || appId <= 0) {
            return Option.none();
        }
        return Option.some(Url.getAppsUrl() + "launch?app_id=" + appId);
    }

    @Override
    public void onNotificationClick(JSONObject data) {
        closePopupWindows();
        // optString gives an empty string for a missing url, so missing data and a missing url
        // both fall back to the board's sns page.
        String url = (data != null) ? data.optString("url") : "";
        if (url.length() == 0) {
            url = Url.getNotificationBoardUrl() + "sns";
        }
        onPushViewWithUrl(url, false);
    }

    @Override
    protected void onDestroy() {
        // Popups are dismissed before the activity's window goes away.
        closePopupWindows();
        super.onDestroy();
    }
}
