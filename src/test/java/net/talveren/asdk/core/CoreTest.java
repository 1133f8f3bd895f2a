/*
 * Checks the core threading helpers and a core that is prepared and initialized without the
 * platform facade. The first test shows that the platform thread runs queued jobs in order and
 * keeps going after one throws, that runOnUiThread posts its job even when called on the main
 * thread, and that a task executor delivers its doInBackground result to onPostExecute. The second
 * test stores a flag in LocalStorage before initialize and expects it in CoreData afterwards. It
 * then checks resource lookup, a UUID update and that logging adds no record.
 */
package net.talveren.asdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.concurrent.Task;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.DeviceInfo;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @After
    public void tearDown() {
        GreePlatform.shutdown();
    }

    @Test
    public void threadsRunInOrderAndUiWorkIsAlwaysPosted() throws Exception {
        final List<String> order = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        // The throwing job is queued first, so the two jobs after it prove that the thread
        // survives the exception.
        Core.runOnGreePlatformThread(() -> { throw new RuntimeException("logged, not fatal"); });
        Core.runOnGreePlatformThread(() -> order.add("first"));
        Core.runOnGreePlatformThread(() -> { order.add("second"); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second"), order);

        Core.runOnUiThread(() -> order.add("ui"));
        // The count is still 2 because the UI job was queued rather than run inline, even though
        // the test runs on the main thread. It runs only when the looper idles.
        assertEquals(2, order.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ui", order.get(2));

        // The parameter "task" becomes "task-done" in doInBackground, and onPostExecute adds it to
        // order as the fourth entry.
        TaskExecutorFactory.getTaskExecutor(2).execute(new Task<String, Void, String>() {
            protected String doInBackground(String... params) {
                return params[0] + "-done";
            }

            protected void onPostExecute(String result) {
                order.add(result);
            }
        }, new String[] { "task" });
        TestSupport.await(() -> order.size() >= 4, 2000);
        assertEquals("task-done", order.get(3));
    }

    @Test
    public void initializedCoreServesResourcesUuidAndLog() {
        Core.prepareWithUnencryptedConsumerKeyAndSecret(RuntimeEnvironment.getApplication(), "1001", "k", "s", new TreeMap<String, Object>(), true);
        // The flag is written before Core.initialize, which is why CoreData holds it afterwards.
        new LocalStorage(RuntimeEnvironment.getApplication()).putString("disableLocalNotification", "true");
        Core.initialize(RuntimeEnvironment.getApplication(), null);
        assertEquals("true", CoreData.get("disableLocalNotification"));
        assertTrue(RR.string("greeapp_app_name") > 0);
        // A known string name gives a positive id, and an unknown drawable name gives 0 instead of
        // throwing.
        assertEquals(0, RR.drawable("no_such_drawable"));

        final String[] uuid = new String[1];
        DeviceInfo.updateUuid(new OnResponseCallbackInternal<String>() {
            public void onSuccess(int status, java.util.Map<String, List<String>> headers, String response) {
                uuid[0] = response;
            }

            public void onFailure(int status, java.util.Map<String, List<String>> headers, String dump) {
            }
        });
        // The UUID callback is checked only after the main looper idles, so any work posted to it
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(uuid[0]);
        assertEquals(uuid[0], DeviceInfo.getUuid());

        // Child-privacy mode records nothing.
        int before = Logger.getRecords().size();
        // The record count taken before this call must equal the count after it, so the call adds
        // no record.
        Logger.recordLog("evt", "intent_gallery", "test", null);
        assertEquals(before, Logger.getRecords().size());
    }
}
