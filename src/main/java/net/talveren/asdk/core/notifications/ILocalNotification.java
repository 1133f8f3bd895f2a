/*
 * Contract for scheduling local notifications by integer id, cancelling them, recording that one
 * was shown, and reading or changing the enabled and screen-position settings.
 */
package net.talveren.asdk.core.notifications;

import java.util.Map;

/**
 * Scheduled (local) notifications and their settings.
 */
public interface ILocalNotification {

    boolean regist(Map<String, Object> options);

    void notified(Integer id);

    boolean cancel(Integer id);

    boolean isNotificationsAtScreenBottom();

    boolean getLocalNotificationEnabled();

    void setLocalNotificationEnabled(boolean enabled);
}
