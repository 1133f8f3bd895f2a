/*
 * Builds the dashboard's side menu with three fixed rows: top page, games and the notification
 * board. The notifications row carries the sum of the pending counts. reload creates the rows from
 * scratch each time. A tapped row first hides the whole panel and then runs its action. URL rows
 * ask the hosting activity to push a page, and the notification row asks it to open the board; if
 * the host is not of the matching type, the tap only hides the panel.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.util.Url;

/**
 * Side panel of the dashboard with fixed entries: top page, games and the notification board.
 */
public class UniversalMenuView extends FrameLayout {
    /**
     * Holds the menu rows, which are stacked vertically and fill the panel.
     */
    private final LinearLayout mList;

    public UniversalMenuView(Context context) {
        this(context, null);
    }

    public UniversalMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Rebuilds the entries and the notification count; the panel is built each time it opens. */
    public void reload() {
        // Clearing first keeps repeated reloads from stacking duplicate rows.
        mList.removeAllViews();
        addItem(R.string.gree_u_menu_top, android.R.drawable.ic_menu_view, new Runnable() {
            public void run() {
                pushUrl(DashboardUtil.getRootUrl());
            }
        });
        addItem(R.string.gree_u_menu_games, android.R.drawable.ic_menu_gallery, new Runnable() {
            public void run() {
                pushUrl(Url.getGamesUrl());
            }
        });
        int count = 0;
        // If no notifications service is available, count stays 0 and the row shows no number.
        INotifications notifications = Injector.getInstance(INotifications.class);
        if (notifications != null) {
            // Sums notification types 1 to 3. For example, counts of 2, 0 and 5 give 7, and the
            // label becomes "<label> (7)".
            for (int type = 1; type <= 3; type++) {
                count += notifications.getNotificationCount(type);
            }
        }
        TextView label = addItem(R.string.gree_u_menu_notifications, android.R.drawable.ic_popup_reminder, new Runnable() {
            public void run() {
                // The board opens only when the panel sits in a DashboardActivity; elsewhere the
                // tap just hides the panel.
                if (getContext() instanceof DashboardActivity) {
                    ((DashboardActivity) getContext()).openNotificationBoard();
                }
            }
        });
        if (count > 0) {
            label.append(" (" + count + ")");
        }
    }

    private void pushUrl(String url) {
        // The URL is pushed without the flag the host method takes as its second argument, and
        // only when the host is a GreeAppActivityBase.
        if (getContext() instanceof GreeAppActivityBase) {
            ((GreeAppActivityBase) getContext()).onPushViewWithUrl(url, false);
        }
    }

    private TextView addItem(int labelId, int iconId, final Runnable action) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.gree_universal_menu_item, mList, false);
        ((ImageView) item.findViewById(R.id.gree_u_menu_item_icon)).setImageResource(iconId);
        TextView label = (TextView) item.findViewById(R.id.gree_u_menu_item_label);
        label.setText(labelId);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel before the action runs, so the panel is already gone when the
                // new page or board appears.
                setVisibility(View.GONE);
                action.run();
            }
        });
        mList.addView(item);
        // The label is returned so the caller can add text to it, as reload does with the
        // notification count.
        return label;
    }
}
