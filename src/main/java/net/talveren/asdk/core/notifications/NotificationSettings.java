/*
 * Reads notification settings from CoreData string values and treats only the exact text "true" as
 * set; null, empty or any other text falls back to the default.
 */
package net.talveren.asdk.core.notifications;

import android.text.TextUtils;

import net.talveren.asdk.core.util.CoreData;

/**
 * 通知の設定周り
 */
public class NotificationSettings {

    /**
     * 通知を下に出すかどうか
     * 
     * @return true：表示　false：非表示
     */
    public static final boolean isNotificationsAtScreenBottom() {

        boolean result = false;

        String setting = CoreData.get("notificationsAtScreenBottom");
        if (TextUtils.isEmpty(setting)) {
            result = false;
        } else {
            if (setting.equals("true")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * ローカルノーティフィケーションが有効化を取得する
     * 
     * @return true:有効
     */
    public static final boolean getLocalNotificationEnabled() {

        boolean result = true;

        String setting = CoreData.get("disableLocalNotification");
        if (TextUtils.isEmpty(setting)) {
            result = true;
        } else {
            // The stored key records disabling, so "true" means off, and anything else, including
            // "TRUE" or a missing value, means on.
            if (setting.equals("true")) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
