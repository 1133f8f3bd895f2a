/*
 * Implements the notifications API by fetching NotificationCounts from Injector on every call. It
 * delegates listener registration, count refresh, clearing and the per-content-type lookup to that
 * object. This class holds no state of its own, so anything that lasts between calls lives in
 * whatever object Injector returns.
 */
package net.talveren.asdk.core.notifications;

import net.talveren.asdk.core.Injector;

/**
 * 通知用APIの実装
 * 
 */
public class NotificationsImpl implements INotifications {

    @Override
    public void addListener(Listener listener) {
        NotificationCounts notificationCounts = Injector.getInstance(NotificationCounts.class);
        notificationCounts.addListener(listener);
    }

    @Override
    public void updateCounts() {
        NotificationCounts notificationCounts = Injector.getInstance(NotificationCounts.class);
        notificationCounts.updateCounts();
    }

    @Override
    public void updateCounts(Listener listener) {
        NotificationCounts notificationCounts = Injector.getInstance(NotificationCounts.class);
        notificationCounts.updateCounts(listener);
    }

    @Override
    public void clearCounts() {
        NotificationCounts notificationCounts = Injector.getInstance(NotificationCounts.class);
        notificationCounts.clearCounts();
    }

    @Override
    public int getNotificationCount(int contentType) {
        NotificationCounts notificationCounts = Injector.getInstance(NotificationCounts.class);
        // Returns whatever NotificationCounts reports for the content type; no default or range
        // check is applied here.
        return notificationCounts.getNotificationCount(contentType);
    }
}
