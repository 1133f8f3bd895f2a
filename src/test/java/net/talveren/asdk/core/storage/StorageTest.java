/*
 * Writes through each local storage class and reads the values back. Injector must get a context
 * before getInstance is used, and tearDown resets it so later tests start without it. The values
 * are read through new instances as well as injected ones, so they must come from storage tied to
 * the context, not from one object's fields.
 */
package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.core.Injector;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @After
    public void tearDown() {
        Injector.reset();
    }

    @Test
    public void storagesGiveBackWhatWasStored() {
        Context ctx = RuntimeEnvironment.getApplication();
        Injector.setContext(ctx);
        Injector.getInstance(LocalStorage.class).putLong("last", 42L);
        // A separate LocalStorage sees the value. Long.MIN_VALUE as the default makes a missing
        // key show up as a mismatch.
        assertEquals(42L, new LocalStorage(ctx).getLong("last", Long.MIN_VALUE));

        new ListStorage(ctx).putListValue(new ArrayList<String>(List.of("b", "a")));
        ArrayList<String> out = new ArrayList<String>(List.of("x"));
        // The preset "x" is gone afterwards, so getListValue replaces the list's contents instead
        // of appending, and it keeps the stored order.
        new ListStorage(ctx).getListValue(out);
        assertEquals(List.of("b", "a"), out);

        JSONStorage json = Injector.getInstance(JSONStorage.class);
        ContentValues cv = new ContentValues();
        cv.put(JSONStorage.COLUM_KEY, "k");
        cv.put(JSONStorage.COLUM_JSON, "{\"a\":1}");
        assertTrue(json.replace(cv) >= 0);
        // The cursor holds the row that replace wrote, and it is closed once read.
        Cursor c = json.getDataFilterCursor(JSONStorage.COLUM_KEY + " = ?", new String[] { "k" });
        assertTrue(c.moveToFirst());
        assertEquals("{\"a\":1}", c.getString(JSONStorage.COLUM_INDEX_JSON));
        c.close();
    }
}
