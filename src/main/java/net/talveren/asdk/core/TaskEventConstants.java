package net.talveren.asdk.core;

/**
 * Event type and event class for the TaskEventDispatcher.
 */
public final class TaskEventConstants {

    /**
     * Class and event codes at or above PRIVATE_LISTENER_BASE (1000) make an event private.
     * TaskEventDispatcher delivers private events only to listeners registered with publicEvent
     * false.
     */
    public static final int CLASS_UNDEFINED = 0;
    public static final int CLASS_DIALOG_BASE = 100;

    public static final int EVENT_UNKNOWN = 0;
    public static final int EVENT_OPEN = 1; // Open the view.
    public static final int EVENT_CLOSE = 2; // Close the view.
    public static final int EVENT_CANCEL = 3; // Cancel.
    public static final int EVENT_ERROR = 4; // An error has occurred.

    public static final int EVENT_SESSION_REFRESHED = 10; // The session has
                                                          // been refreshed.
    public static final int EVENT_LOCALUSER_UPDATED = 11; // The local user
                                                          // was updated.

    //Private listener base
    public static final int PRIVATE_LISTENER_BASE = 1000;

    // Key
    public static final String KEY_EVENT_TYPE = "eventType"; // The type of the
                                                             // event.
    public static final String KEY_RESULTS = "results"; // Result of the event.
    /**
     * Values stored under KEY_CLASS_TYPE and KEY_EVENT_TYPE must be Integers, because the
     * dispatcher reads them back with an Integer cast.
     */
    public static final String KEY_CLASS_TYPE = "classType"; // The class of the
                                                             // event.
    public static final String KEY_INSTANCE = "instance"; // The object implied
                                                          // with The class.

}
