/*
 * A tab header for the notification screen that shows a title chosen by index, a highlight state
 * and a count badge. The constructor inflates the layout and caches its child views. setForcusable
 * then switches the background, text color and underline, while updateBadge and clearBadge show or
 * hide the badge.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;

public class NotificationTabView extends FrameLayout {

    private final String TAG = NotificationTabView.class.getSimpleName();

    /**
     * Field initializers run after super(context), so getContext already returns the constructor's
     * context here.
     */
    private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    private View mRootView;
    private View mLine;
    private TextView mTabText;
    private View mBadgeView;
    private TextView mBadgeText;

    public NotificationTabView(Context context, int index) {
        super(context);
        init(index);
    }


    private void init(int index) {
        // Inflated with no parent and attached by addView only after a title is set.
        mRootView = inflater.inflate(R.layout.gree_notification_tab_view, null);
        mTabText = (TextView) mRootView.findViewById(net.talveren.asdk.core.R.id.text);
        mLine = mRootView.findViewById(R.id.tab_bottom_line);
        mBadgeView = mRootView.findViewById(R.id.notification_badge);
        mBadgeText = (TextView) mRootView.findViewById(R.id.notification_badge_count);

        // Indexes 0, 1 and 2 pick the app, SNS and friends titles.
        switch(index) {
            case 0:
                mTabText.setText(R.string.gree_dashboard_notification_title_app);
                break;
            case 1:
                mTabText.setText(R.string.gree_dashboard_notification_title_sns);
                break;
            case 2:
                mTabText.setText(R.string.gree_dashboard_notification_title_friends);
                break;
            default:
                GLog.e(TAG, "Invalid index. (index:" + index + ")");
                // An unknown index returns before addView, so the tab shows nothing, though the
                // cached views remain set and later calls still change them.
                return;
        }

        addView(mRootView);
    }

    public void setForcusable(boolean isForcus) {

        if (mRootView != null && mTabText != null && mLine != null) {
            if (isForcus) {
                mRootView.setBackgroundResource(R.drawable.gree_notification_tab_bg_highlight_selector);
                mTabText.setTextColor(getResources().getColor(R.color.gree_notification_tab_text_highlight));
                mLine.setVisibility(View.VISIBLE);
            } else {
                mRootView.setBackgroundResource(R.drawable.gree_notification_tab_bg_default_selector);
                mTabText.setTextColor(getResources().getColor(R.color.gree_notification_tab_text_default));
                mLine.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void updateBadge(int count) {
        if (mBadgeView != null && mBadgeText != null) {
            // For example, 0 or a negative count hides the badge, 42 shows "42", and 150 shows
            // "99+"; INVISIBLE keeps the badge's space in the layout.
            if (count <=0) {
                mBadgeView.setVisibility(View.INVISIBLE);                
            } else if (count > 0 && count < 100) {
                mBadgeView.setVisibility(View.VISIBLE);                
                mBadgeText.setText(String.valueOf(count));
            } else {
                mBadgeView.setVisibility(View.VISIBLE);                
                mBadgeText.setText("99+");
            }
        }
    }
    
    public void clearBadge() {
        if (mBadgeView != null) {
            // GONE also frees the badge's layout space, unlike updateBadge; a later updateBadge
            // with a positive count shows it again.
            mBadgeView.setVisibility(View.GONE);                
        }
    }

}
