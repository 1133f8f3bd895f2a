/*
 * Checks that platform initialization returns the same object as instance(), finishes within five
 * seconds, puts the consumer secret into CoreData and builds the social API URL from the
 * platformUrl setting. It also checks that a listener registered through the platform gets the
 * auth-module event and not event type 1000. Each test ends with a shutdown so that no platform
 * carries over into the next test.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

@RunWith(RobolectricTestRunner.class)
public class GreePlatformTest {

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so the platform started by the test is
        // shut down before the next test initializes its own.
        GreePlatform.shutdown();
    }

    @Test
    public void initializeKeepsSettingsAndRegisteredListenerGetsPublicEventsOnly() throws Exception {
        TreeMap<String, Object> settings = new TreeMap<String, Object>();
        settings.put("platformUrl", "http://127.0.0.1:4567/");
        GreePlatform platform = GreePlatform.initialize(RuntimeEnvironment.getApplication(), "1001", "key", "secret", settings, false);
        assertSame(platform, GreePlatform.instance());
        assertTrue(platform.awaitInitialized(5, TimeUnit.SECONDS));
        assertEquals("secret", CoreData.get("consumerSecret"));
        assertEquals("http://127.0.0.1:4567/snsapi", Url.getSnsApiUrl());

        final List<Integer> seen = new ArrayList<Integer>();
        // Only the platform keeps this listener; the dispatcher holds it weakly.
        GreePlatform.registerListener(event -> seen.add(GreePlatformListener.getEventType(event)));
        // A collection is requested before the dispatch, so the assertion below fails if nothing
        // but a weak reference kept the lambda alive.
        System.gc();
        TaskEventDispatcher dispatcher = Injector.getInstance(TaskEventDispatcher.class);
        dispatcher.dispatchEvent(0, GreePlatformListener.EVENT_AUTH_MODULE_INITIALIZED, null, null);
        // Event type 1000 is dispatched as well, and the expected list holding only the auth event
        // shows that it never reached the listener.
        dispatcher.dispatchEvent(0, 1000, null, null);
        assertEquals(List.of(GreePlatformListener.EVENT_AUTH_MODULE_INITIALIZED), seen);
    }
}
