/*
 * Defines the integer event codes, class codes and key strings that describe a task event, plus
 * static readers that pull the event and class codes out of an event map by delegating to
 * TaskEventDispatcher. The nested TaskEventListener re-exposes the core listener type in this
 * public API package, so callers implement it here and receive each event as a map.
 */
package net.talveren.asdk.api;

import java.util.Map;

/**
 * A utility class for event listening.
 */
public class GreePlatformListener {

    /**
     * Event codes run from 0 to 16 without gaps, and 0 marks an event of no known kind.
     */
    public static final int EVENT_UNKNOWN = 0;

    public static final int EVENT_OPEN = 1;

    public static final int EVENT_CLOSE = 2;

    public static final int EVENT_CANCEL = 3;

    public static final int EVENT_ERROR = 4;

    public static final int EVENT_DESTROYED = 5;

    public static final int EVENT_LOGIN = 6;

    public static final int EVENT_LOGOUT = 7;

    public static final int EVENT_USERINFO_RETRIEVED = 8;

    public static final int EVENT_STORED_ACCESS_TOKEN = 9;

    public static final int EVENT_SESSION_REFRESHED = 10;

    public static final int EVENT_LOCALUSER_UPDATED = 11;

    public static final int EVENT_APP_ADDED = 12;

    public static final int EVENT_AUTH_MODULE_INITIALIZED = 13;
    
    public static final int EVENT_NOTIFICATION_MODULE_INITIALIZED = 14;
    
    public static final int EVENT_DASHBOARD_MODULE_INITIALIZED = 15;
    
    public static final int EVENT_WALLET_MODULE_INITIALIZED = 16;

    public static final int CLASS_UNDEFINED = 0;

    public static final int CLASS_DASHBOARD_ACTIVITY = 1;

    public static final int CLASS_NOTIFICATION_BOARD_ACTIVITY = 2;

    /**
     * This base of 100 splits the class codes: activities use 1 and 2, while the dialogs and the
     * popup window use 101 to 108.
     */
    public static final int CLASS_DIALOG_BASE = 100;

    public static final int CLASS_INVITE_DIALOG = 101;

    public static final int CLASS_SHARE_DIALOG = 102;

    public static final int CLASS_REQUEST_DIALOG = 103;

    public static final int CLASS_AUTHORIZE_DIALOG = 104;

    public static final int CLASS_PAYMENT_DIALOG = 105;
    
    public static final int CLASS_POPUP_WINDOW = 106;

    public static final int CLASS_MIGRATION_DEMAND_DIALOG = 107;
    
    public static final int CLASS_MIGRATION_CONFIRM_DIALOG = 108;

    public static final String KEY_INSTANCE = "instance";

    public static final String KEY_RESULTS = "results";

    public static final String KEY_EVENT_TYPE = "eventType";

    public static final String KEY_CLASS_TYPE = "classType";

    /**
     * Neither reader has logic of its own; reading the map is left to TaskEventDispatcher.
     */
    public static int getEventType(Map<String, Object> event) {
        return net.talveren.asdk.core.TaskEventDispatcher.getEventType(event);
    }
    
    public static int getClassType(Map<String, Object> event) {
        return net.talveren.asdk.core.TaskEventDispatcher.getClassType(event);
    }

    /**
     * Listener receiving task events.
     */
    public interface TaskEventListener extends net.talveren.asdk.core.TaskEventListener {
        /**
         * Re-declared so that implementers see the callback in this package.
         */
        @Override
        public void onEvent(Map<String, Object> event);
    }
}
