package net.talveren.asdk.core;

import java.util.Map;

/**
 * Event listener for each instance.
 */
public interface TaskEventListener {

    /**
     * params is the dispatcher's shared map, and it carries the TaskEventConstants keys. This is
     * called while the dispatcher's lock is held.
     */
    void onEvent(Map<String, Object> params);

}
