/*
 * Sends event maps to registered TaskEventListener objects. Each listener is filtered by the
 * public flag it was registered with. A dispatched map carries class, type and instance under the
 * keys from TaskEventConstants. The static helpers read these keys back out of the map.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Event dispatcher for each instance.
 */
public class TaskEventDispatcher {

    private static final String TAG = "TaskEventDispatcher";
    /**
     * Weak keys mean registration alone does not keep a listener alive. The Boolean value is the
     * publicEvent flag given at registration.
     */
    private WeakHashMap<TaskEventListener, Boolean> listeners;

    public TaskEventDispatcher() {
        listeners = new WeakHashMap<TaskEventListener, Boolean>();
    }

    public void registerTaskEventListener(TaskEventListener listener, boolean publicEvent) {
        GLog.v(TAG, "registerEventListener " + listener);
        synchronized (listeners) {
            listeners.put(listener, publicEvent);
        }
    }

    public void unRegisterTaskEventListener(TaskEventListener listener) {
        GLog.v(TAG, "unRegisterEventListener " + listener);
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The caller's map is modified in place, and a new map is made only when null is passed.
     * onEvent runs inside the synchronized iteration. A listener should therefore not register or
     * unregister on this dispatcher from onEvent, because changing the map during keySet iteration
     * fails.
     */
    public void dispatchEvent(int eventClass, int eventType, Object eventInstance, Map<String, Object> results) {
        if ( results == null) {
            results = new HashMap<String, Object>();
        }
        results.put(TaskEventConstants.KEY_CLASS_TYPE, eventClass);
        results.put(TaskEventConstants.KEY_EVENT_TYPE, eventType);
        results.put(TaskEventConstants.KEY_INSTANCE, eventInstance);
        
        GLog.v(TAG, "Trying to send event class:" + eventClass + " event:" + eventType + " params" + results);

        synchronized (listeners) {
            for (TaskEventListener listener : listeners.keySet()) {
                if (listener != null) {
                    boolean isPublic = listeners.get(listener);
                    // Listeners registered as public receive only public events, while those
                    // registered with false receive every event. For example, class 100 with event
                    // 1 is public and reaches all listeners. Event 1001 reaches only the
                    // non-public ones.
                    if (isPublic(results) || !isPublic) {
                        listener.onEvent(results);
                    }
                }
            }
        }
    }

    public static boolean isPublic(Map<String, Object> params) {
        // Both values must be below 1000 for an event to count as public.
        return (getEventType(params) < TaskEventConstants.PRIVATE_LISTENER_BASE
                && getClassType(params) < TaskEventConstants.PRIVATE_LISTENER_BASE);
    }

    public static int getClassType(Map<String, Object> params) {
        // A null map yields CLASS_UNDEFINED, which is 0.
        int ret = TaskEventConstants.CLASS_UNDEFINED;
        if (params != null) {
            ret = (Integer)params.get(TaskEventConstants.KEY_CLASS_TYPE);
        }
        return ret;
    }

    public static int getEventType(Map<String, Object> params) {
        int ret = TaskEventConstants.EVENT_UNKNOWN;
        if (params != null) {
            ret = (Integer)params.get(TaskEventConstants.KEY_EVENT_TYPE);
        }
        return ret;
    }

}
