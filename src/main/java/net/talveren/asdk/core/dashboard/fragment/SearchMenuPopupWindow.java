/*
 * Drives a drop-down search menu. The constructor inflates the menu layout and wires four actions:
 * recent, category, text search and ranking. Each action builds a games URL, asks the activity to
 * push it, records an analytics event and dismisses the popup. showAsDropDown positions the arrow,
 * shows the window, focuses the input box and reveals an overlay area in the activity. The dismiss
 * listener hides that overlay again and resets the search icon's background. Each use of the
 * weakly held activity checks for null first, so actions taken after the activity is gone push
 * nothing.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.Url;

/*
 * Search menu popup anchored to the search icon in the action bar.
 */

public class SearchMenuPopupWindow extends PopupWindow {

    private static final String TAG = SearchMenuPopupWindow.class.getSimpleName();
    /**
     * Weak, so an open popup does not keep a finished activity in memory; once it is cleared,
     * loadUrl and showAsDropDown do nothing.
     */
    private WeakReference<DashboardActivity> mActivity;
    /**
     * Looked up once in the constructor from the activity's layout, so that view must exist there
     * when the popup is created; showAsDropDown shows it and dismissal hides it.
     */
    private View mOverlayView;

    public static SearchMenuPopupWindow newInstance(DashboardActivity parentActivity) {
        return new SearchMenuPopupWindow(parentActivity);
    }

    public SearchMenuPopupWindow(DashboardActivity parentActivity) {

        super(parentActivity);
        mActivity = new WeakReference<DashboardActivity>(parentActivity);

        LayoutInflater layoutInflater = LayoutInflater.class.cast(parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = layoutInflater.inflate(R.layout.gree_navibar_search_menu_layout, null);

        this.setBackgroundDrawable(new ColorDrawable());
        this.setContentView(view);
        this.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Tapping the blank part of the menu layout closes the popup, since outside touches are
        // disabled below.
        view.findViewById(R.id.gree_search_window_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchMenuPopupWindow.this.dismiss();
            }
        });

        mOverlayView = parentActivity.findViewById(R.id.gree_navibar_search_menu_overlay_area);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Runs on every dismissal, whichever action caused it, undoing the overlay change made in
        // showAsDropDown and restoring the search icon's background.
        this.setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                EditText input = EditText.class.cast(getContentView().findViewById(R.id.gree_search_navi_input_box));

                mOverlayView.setVisibility(View.GONE);
                Activity activity = mActivity.get();
                if (activity != null) {
                    activity.findViewById(R.id.gree_actionbar_search_icon).setBackgroundResource(R.drawable.gree_search_selector);
                }
            }
        });

        // These calls need the content view set above, since each looks up its target through
        // getContentView.
        appendRecentLink();
        appendCategoryLink();
        appendSearchButton();
        appendRankingLink();

        this.setTouchable(true);
        this.setOutsideTouchable(false);
        // Focusable so the EditText inside the popup can take keyboard input.
        this.setFocusable(true);
        // Replaces the soft input mode set earlier, adding ALWAYS_VISIBLE so the keyboard is shown
        // when the popup window takes focus.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void appendRecentLink() {
        View view = getContentView();
        view.findViewById(R.id.gree_navibar_search_menu_recent_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View selectedView = getContentView().findViewById(R.id.gree_navibar_search_menu_recent_area);
                selectedView.setSelected(true);
                String url = Url.getGamesUrl() + "arrival/?from_navibar=app_370";
                loadUrl(url);
                Logger.recordLog("evt", "search_new", null, null);
                // Dismisses only while shown; the dismiss listener then hides the overlay.
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    private void appendCategoryLink() {
        View categoryArea = getContentView().findViewById(R.id.gree_navibar_search_menu_category_area);
        categoryArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String url = Url.getGamesUrl() + "category/?from_navibar=app_370";
                loadUrl(url);
                Logger.recordLog("evt", "search_category", null, null);
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    private void appendRankingLink() {
        View rankingArea = getContentView().findViewById(R.id.gree_navibar_search_menu_ranking_area);
        rankingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = Url.getGamesUrl() + "ranking?start_top=1&ranking_type=all&from_navibar=app_370";
                loadUrl(url);
                Logger.recordLog("evt", "search_ranking", null, null);
                if (isShowing()) {
                    SearchMenuPopupWindow.this.dismiss();
                }
            }
        });

    }

    private void appendSearchButton() {
        View view = getContentView();

        Button searchButton = Button.class.cast(view.findViewById(R.id.gree_navibar_search_button));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });

        EditText input = (EditText) view.findViewById(R.id.gree_search_navi_input_box);
        // Only the keyboard's search action runs doSearch and is consumed; other actions return
        // false so their default handling still runs.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                GLog.d(TAG, "onEditorAction actionId=" + actionId);
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                } else {
                    return false;
                }
            }

        });
    }

    /**
     * Encodes the typed text as UTF-8 form data, so for example "a b&c" becomes "a+b%26c" in the q
     * parameter. An empty box still runs a search with an empty q. The checked encoding exception
     * is only logged, leaving the popup open.
     */
    private void doSearch() {
        try {
            EditText editText = EditText.class.cast(getContentView().findViewById(R.id.gree_search_navi_input_box));
            SpannableStringBuilder text = SpannableStringBuilder.class.cast(editText.getText());
            String query = URLEncoder.encode(text.toString(), "UTF-8");
            String url = Url.getGamesUrl() + "search?q=" + query + "&from_navibar=app_370";
            loadUrl(url);
            Logger.recordLog("evt", "search_text", null, null);
            if (isShowing()) {
                dismiss();
            }
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /*
     * Sets arrow position
     * 
     * @see android.widget.PopupWindow#showAsDropDown(android.view.View)
     */
    @Override
    public void showAsDropDown(final View anchor) {
        // Nothing is shown when the weak reference was never set or its activity is gone.
        if (mActivity != null) {
            Activity activity = mActivity.get();
            if (activity == null) return;
            View view = getContentView();

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            Rect rcContentView = new Rect();
            view.getGlobalVisibleRect(rcContentView);

            // The arrow's right margin depends on whether the authorizer holds an OAuth access
            // token. For a 48 px anchor with a token, 48*5/2 = 120. Without one, 48*3/2 = 72 minus
            // 8*density, which gives 72 - 16 = 56 at density 2.0. The integer division happens
            // before the density term is subtracted.
            int rightMargin;
            if (Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
                rightMargin = anchor.getWidth() * 5 / 2;
            } else {
                rightMargin = (int) (anchor.getWidth() * 3 / 2 - (8 * dm.density));
            }
            View arrowView = view.findViewById(R.id.gree_search_menu_arrow);

            if (activity != null && arrowView != null) {
                // Mutates the arrow's existing layout params in place before the window is shown.
                FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
                layoutParam.rightMargin = rightMargin;
            }

            // The y offset is -7 dp converted to pixels, for example -14 px at density 2.0.
            super.showAsDropDown(anchor, -10000, (int) (-7 * dm.density));
            Logger.recordLog("evt", "search_native_button", null, null);

            EditText input = EditText.class.cast(getContentView().findViewById(R.id.gree_search_navi_input_box));
            input.requestFocus();
            // The overlay is shown only after the window itself; the dismiss listener sets it back
            // to GONE.
            mOverlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every menu action pushes with the same false flag; nothing happens if the activity has been
     * released.
     */
    private void loadUrl(String url) {
        DashboardActivity activity = mActivity.get();
        if (activity != null) {
            activity.onPushViewWithUrl(url, false);
        }
    }
}
