/*
 * Exposes the local notification API by passing registration, notified marks and cancellation to
 * LocalNotificationRegister, and by reading settings through NotificationSettings. The only logic
 * of its own is the enable switch, which stores an inverted disable flag.
 */
package net.talveren.asdk.core.notifications;

import java.util.Map;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;

/**
 * ローカルノーティフィケーション用API
 * 
 */
public class LocalNotificationImpl implements ILocalNotification {

    @Override
    public boolean regist(Map<String, Object> options) {
        return LocalNotificationRegister.regist(options);
    }

    @Override
    public void notified(Integer id) {
        LocalNotificationRegister.notified(id);
    }

    @Override
    public boolean cancel(Integer id) {
        return LocalNotificationRegister.cancel(id);
    }

    @Override
    public boolean isNotificationsAtScreenBottom() {
        return NotificationSettings.isNotificationsAtScreenBottom();
    }

    @Override
    public boolean getLocalNotificationEnabled() {
        return NotificationSettings.getLocalNotificationEnabled();
    }

    @Override
    public void setLocalNotificationEnabled(boolean enabled) {
        // The stored key records disabling, so enabling writes "false". The value goes to
        // CoreData, which getLocalNotificationEnabled reads, and to LocalStorage under the same
        // key.
        String setting = "true";
        if (enabled) {
            setting = "false";
        }
        CoreData.put("disableLocalNotification", setting);
        LocalStorage storage = Injector.getInstance(LocalStorage.class);
        storage.putString("disableLocalNotification", setting);
    }

}
