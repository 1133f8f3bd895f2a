package net.talveren.asdk.core.notifications;

/**
 * Unread badge counts of the notification board: 1 = SNS activity, 2 = games, 3 = friends.
 */
public interface INotifications {
    int TYPE_SNS = 1;
    int TYPE_GAME = 2;
    int TYPE_FRIEND = 3;

    /** Told after every refresh or clear of the counts. */
    interface Listener {
        void onUpdate();
    }

    void addListener(Listener listener);

    void updateCounts();

    void updateCounts(Listener listener);

    void clearCounts();

    int getNotificationCount(int contentType);
}
