/*
 * Checks how TaskEventDispatcher filters by listener kind. A listener registered with true
 * receives only events under the public dialog base, while one registered with false receives
 * events under every base. Each listener records the event type it extracts from its parameters,
 * so the lists show which dispatches reached it and in what order.
 */
package net.talveren.asdk.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskEventDispatcherTest {

    @Test
    public void publicListenerGetsPublicEventsOnlyAndOtherListenersGetAll() {
        TaskEventDispatcher dispatcher = new TaskEventDispatcher();
        List<Integer> publicSeen = new ArrayList<Integer>();
        List<Integer> allSeen = new ArrayList<Integer>();
        TaskEventListener publicListener = params -> publicSeen.add(TaskEventDispatcher.getEventType(params));
        TaskEventListener allListener = params -> allSeen.add(TaskEventDispatcher.getEventType(params));
        dispatcher.registerTaskEventListener(publicListener, true);
        dispatcher.registerTaskEventListener(allListener, false);

        dispatcher.dispatchEvent(TaskEventConstants.CLASS_DIALOG_BASE, TaskEventConstants.EVENT_OPEN, this, null);
        // An event under PRIVATE_LISTENER_BASE is expected to reach only the listener registered
        // with false.
        dispatcher.dispatchEvent(TaskEventConstants.PRIVATE_LISTENER_BASE, TaskEventConstants.EVENT_CLOSE, this, null);

        assertEquals(List.of(TaskEventConstants.EVENT_OPEN), publicSeen);
        assertEquals(List.of(TaskEventConstants.EVENT_OPEN, TaskEventConstants.EVENT_CLOSE), allSeen);
    }
}
