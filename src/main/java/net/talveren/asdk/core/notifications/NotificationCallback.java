package net.talveren.asdk.core.notifications;

import org.json.JSONObject;

/**
 * Told when a row of the notification board is tapped: an entry item for a normal cell, the
 * kind object for a "see all" cell.
 */
public interface NotificationCallback {
    void onNotificationClick(JSONObject data);
}
