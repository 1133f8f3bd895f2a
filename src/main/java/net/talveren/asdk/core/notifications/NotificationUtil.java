/*
 * Utilities for notification bookkeeping. They build the storage key for a notification count from
 * an app ID, content type and ID, turn such a key back into a number, pick the source label for
 * analytics logs, and recognise chat content types. The key helpers share the numNotifications
 * prefix.
 */
package net.talveren.asdk.core.notifications;

import android.content.Context;

import java.util.Locale;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;

/**
 * 
 * 通知に関してのユーティリティー
 */
public class NotificationUtil {

    /**
     * TAG
     */
    private static final String TAG = "net.talveren.asdk.core.notifications.NotificationUtil";

    /**
     * chat
     */
    public static final int NTYPE_CHAT = 2;
    
    /**
     * SNS
     */
    public static final int NTYPE_SNS = 1;

    /**
     * ゲームから呼ばれた時の通知
     */
    public static final int NTYPE_PLATFORM = 50;
    
    /**
     * ゲームのリクエストの時の通知
     */
    public static final int NTYPE_PLATFORM_REQUEST = 51;
    
    /**
     * ゲームの招待の時の通知
     */
    public static final int NTYPE_PLATFORM_INVITE = 52;
    
    /**
     * ゲームでのカレンダーの通知
     */
    public static final int NTYPE_PLATFORM_CALENDAR = 60;
    
    /**
     * デフォルトの通知
     */
    public static final int NTYPE_DEFAULT = 0;

    /**
     * contentTypeのデフォルト
     */
    public static final int CONTENT_TYPE_DEFAULT = -1;

    /**
     * チャットメッセージが来た旨の通知
     */
    public static final int CONTENT_TYPE_CHAT_MESSEAGE_RECEIVED = 16;

    /**
     * チャットの作成
     */
    public static final int CONTENT_TYPE_CHAT_CONVERSATION_CREATED = 17;

    /**
     * チャットに追加
     */
    public static final int CONTENT_TYPE_CHAT_CONVERSATION_ADDED = 18;

    /**
     * チャットからリーブ
     */
    public static final int CONTENT_TYPE_CHAT_CONVERSATION_LEFT = 19;

    /**
     * 通知idのデフォルト
     */
    public static final int DEFAULT_NOTIFICATION_ID = 1;

    /**
     * 最後の通知本文のキー名
     */
    public static final String LAST_CONTENT_TEXT_KEY = "lastContentTextKey";

    /**
     * マップの設定の為の表示名
     */
    public static final String NOTIFICATION_SETTINGS = "NOTIFICATION_SETTINGS";

    /**
     * 通知の数のキー名
     */
    public static final String NUM_NOTIFICATIONS_KEY = "numNotifications";

    /**
     * 通知のキーの計算
     * 
     * @param appId アプリID
     * @param type contentType
     * @param id 通知ID
     * @return 通知のキー名
     */
    public static String calcNotificationKey(String appId, int type, int id) {

        // Some examples: app ID 123 with type -1 and ID 7 gives numNotifications123007. Any other
        // type with ID 7, or a null app ID, gives numNotifications007. ID 1 gives plain
        // numNotifications whatever the type. %03d pads but never truncates, so 1234 stays 1234.
        String key = null;
        // CONTENT_TYPE_DEFAULTは外部アプリからの通知
        // 1以外の通知IDはゲーム内の複数の通知を管理するもの。この場合時AppIdによる識別を行う。
        if (type == CONTENT_TYPE_DEFAULT && id != DEFAULT_NOTIFICATION_ID && appId != null) {
            // キーは、「numNotifications{AppId}{id}」
            // idは3桁表示(7:007)
            key = NUM_NOTIFICATIONS_KEY + appId + String.format(Locale.US, "%03d", Integer.valueOf(id));
        } else if (id != DEFAULT_NOTIFICATION_ID) {
            key = NUM_NOTIFICATIONS_KEY + String.format(Locale.US, "%03d", Integer.valueOf(id));
        } else {
            key = NUM_NOTIFICATIONS_KEY;
        }
        return key;
    }

    /**
     * ログの記録
     * 
     * @param logType ログのタイプ
     * @param tag コンテキストタグ
     * @param appId アプリID
     * @param notificationType 通知の種類
     */
    public static void recordNotificationLog(String logType, String tag, String appId,
            int notificationType) {

        TreeMap<String, String> extra = new TreeMap<String, String>();
        // from starts as sns and becomes chat for NTYPE_CHAT. It is overridden only when an app ID
        // is present: 51 gives game_request, 52 game_invite, 50 game, and 60 a null source, while
        // a chat type with an app ID stays chat. app_id is added to the extra map only when the
        // app ID is non-null.
        String from = "sns";
        if (notificationType == NTYPE_CHAT) {
            from = "chat";
        }

        if (appId != null) {
            extra.put("app_id", appId);
            if (notificationType == NTYPE_PLATFORM_REQUEST) {
                from = "game_request";
            } else if (notificationType == NTYPE_PLATFORM_INVITE) {
                from = "game_invite";
            } else if (notificationType == NTYPE_PLATFORM) {
                from = "game";
            } else if (notificationType == NTYPE_PLATFORM_CALENDAR) {
                from = null;
            }
        }

        GLog.d(TAG, "Logging notification(aid:" + appId + " type:" + notificationType + "). logType:"
                + logType + "  tag:"
                + tag + "  from:" + from + "  params:" + extra.toString());

        Logger.recordLog(logType, tag, from, extra);
    }

    /**
     * 通知のキー(文字列)から通知のIDに変換する
     * 
     * @param context コンテキスト
     * @param notificationKey 通知のキー
     * @return 通知のid
     */
    public static int convertNotificationKeyToId(Context context, String notificationKey) {

        // The default comes from the integer resource notification_id_c2dm, looked up by name in
        // the app's own package; Resources throws NotFoundException if no such resource exists.
        int result = context.getResources().getInteger(
                context.getResources()
                        .getIdentifier("notification_id_c2dm", "integer",
                                context.getPackageName()));
        // The base key maps to that resource value, not to DEFAULT_NOTIFICATION_ID. Any other key
        // has the prefix stripped and the rest parsed, so numNotifications007 gives 7 and
        // numNotifications123007 gives 123007. A non-numeric remainder is logged, and the resource
        // value is returned.
        if (!notificationKey.equals(NUM_NOTIFICATIONS_KEY)) {
            try {
                result = Integer.parseInt(notificationKey.substring(NotificationUtil.NUM_NOTIFICATIONS_KEY.length()));
            } catch (NumberFormatException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        return result;
    }

    /**
     * チャットの通知の種類かどうかを判断する
     * 
     * @param contentType
     * @return 戻り値true : チャットの通知 false : チャット以外の通知
     */
    public static Boolean isChatNotification(int contentType) {

        Boolean returnValue = false;
        // Only content types 16 to 19 count as chat; every other value, CONTENT_TYPE_DEFAULT
        // included, gives false.
        switch (contentType) {
            case CONTENT_TYPE_CHAT_MESSEAGE_RECEIVED:
            case CONTENT_TYPE_CHAT_CONVERSATION_CREATED:
            case CONTENT_TYPE_CHAT_CONVERSATION_ADDED:
            case CONTENT_TYPE_CHAT_CONVERSATION_LEFT:
                returnValue = true;
        }
        return returnValue;
    }
}
