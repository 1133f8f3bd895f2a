/*
 * Binds INotifications to NotificationsImpl and ILocalNotification to LocalNotificationImpl, then
 * binds NotificationCounts and MessageDispatcher each to itself, in that order.
 */
package net.talveren.asdk.core.notifications;

import net.talveren.asdk.core.inject.AbstractModule;

/**
 * Defines the bindings of the notifications module.
 */
public class NotificationModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(INotifications.class, NotificationsImpl.class);
        bind(ILocalNotification.class, LocalNotificationImpl.class);
        bind(NotificationCounts.class);
        bind(MessageDispatcher.class);
    }
}
