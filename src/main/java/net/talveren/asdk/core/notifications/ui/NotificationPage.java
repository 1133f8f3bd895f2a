/*
 * Starts DashboardActivity with "is_open_popupwindow" set to true. REORDER_TO_FRONT brings a
 * running dashboard forward rather than creating another, and SINGLE_TOP reuses it when it is
 * already on top.
 */
package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Intent;

import net.talveren.asdk.core.dashboard.DashboardActivity;

/**
 * Opens the notification board: the dashboard with its notification popup open.
 */
public class NotificationPage {

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra("is_open_popupwindow", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
