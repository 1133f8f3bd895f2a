/*
 * Checks that CacheReadMarker, run for one notification filter, sets unread to 0 in every cached
 * JSON row of that filter without deleting the rows or changing their date. NotificationCounts
 * then reports zero for that kind only, while the other kinds keep their counts.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

@RunWith(RobolectricTestRunner.class)
public class CacheReadMarkerTest {

    /**
     * Resetting the Injector after each test keeps the instances created here from leaking into
     * later tests.
     */
    @After
    public void tearDown() {
        Injector.reset();
    }

    /**
     * Inserts one cached feed row under the given filter, with a fixed date string and JSON
     * carrying feed_key and unread; the key is also stored in its own column.
     */
    private static void row(JSONStorage storage, String filter, String key, int unread) {
        ContentValues values = new ContentValues();
        values.put(JSONStorage.COLUM_FILTER, filter);
        values.put(JSONStorage.COLUM_DATE, "1700000000000");
        values.put(JSONStorage.COLUM_JSON, "{\"feed_key\":\"" + key + "\",\"unread\":" + unread + "}");
        values.put(JSONStorage.COLUM_KEY, key);
        storage.insert(values);
    }

    @Test
    public void markingAKindReadKeepsItsRowsAndDropsOnlyItsCount() throws Exception {
        Injector.setContext(RuntimeEnvironment.getApplication());
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        row(storage, "notification_activity", "a1", 1);
        row(storage, "notification_activity", "a2", 1);
        row(storage, "notification_friend", "f1", 1);
        NotificationCounts counts = Injector.getInstance(NotificationCounts.class);

        // The two unread rows in the activity filter count as TYPE_SNS and the friend row as
        // TYPE_FRIEND, so marking friends read leaves SNS at 2 and drops FRIEND to 0.
        new CacheReadMarker("notification_friend").run();
        assertEquals(2, counts.getNotificationCount(INotifications.TYPE_SNS));
        assertEquals(0, counts.getNotificationCount(INotifications.TYPE_FRIEND));

        new CacheReadMarker("notification_activity").run();
        assertEquals(0, counts.getNotificationCount(INotifications.TYPE_SNS));
        // Both activity rows are still there with their date unchanged; only the unread value
        // inside the JSON has changed.
        Cursor cursor = storage.getDataFilterCursor("_filter = ?", new String[] {"notification_activity"});
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("1700000000000", cursor.getString(JSONStorage.COLUM_INDEX_DATE));
        assertEquals(0, new JSONObject(cursor.getString(JSONStorage.COLUM_INDEX_JSON)).getInt("unread"));
        cursor.close();
    }
}
