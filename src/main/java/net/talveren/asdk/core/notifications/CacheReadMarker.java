/*
 * Reads the cached rows whose filter column equals the given filter and clears the non-zero
 * "unread" values in their JSON. It writes only the changed rows back, in one replace call, then
 * asks NotificationCounts to recount so the badges match the cache. A row whose JSON does not
 * parse is logged and left as it is.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks every cached notification row of one kind (its _filter) as read ("unread": 0) after the
 * server accepted /markasread, then recounts the badges. Runs on a background executor.
 */
public class CacheReadMarker implements Runnable {
    private static final String TAG = "CacheReadMarker";
    private final String mFilter;

    public CacheReadMarker(String filter) {
        mFilter = filter;
    }

    @Override
    public void run() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // A null cursor is treated as no rows, so replace then gets an empty list.
        Cursor cursor = storage.getDataFilterCursor(JSONStorage.COLUM_FILTER + " = ?", new String[] {mFilter});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject json = new JSONObject(cursor.getString(JSONStorage.COLUM_INDEX_JSON));
                        // Rows already read, or rows without an "unread" key (optInt gives 0), are
                        // skipped and not rewritten.
                        if (json.optInt("unread", 0) == 0) {
                            continue;
                        }
                        json.put("unread", 0);
                        // replace() writes the whole row, so every column is carried over.
                        ContentValues values = new ContentValues();
                        values.put(JSONStorage.COLUM_FILTER, cursor.getString(JSONStorage.COLUM_INDEX_FILTER));
                        values.put(JSONStorage.COLUM_DATE, cursor.getString(JSONStorage.COLUM_INDEX_DATE));
                        values.put(JSONStorage.COLUM_BLOB, cursor.getBlob(JSONStorage.COLUM_INDEX_BLOB));
                        values.put(JSONStorage.COLUM_JSON, json.toString());
                        values.put(JSONStorage.COLUM_FILTER_SUB, cursor.getString(JSONStorage.COLUM_INDEX_FILTER_SUB));
                        values.put(JSONStorage.COLUM_KEY, cursor.getString(JSONStorage.COLUM_INDEX_KEY));
                        rows.add(values);
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // The writes come after the cursor is closed in the finally block, so reading and writing
        // never overlap.
        storage.replace(rows);
        NotificationCounts counts = Injector.getInstance(NotificationCounts.class);
        // Skipped when the injector returns no NotificationCounts.
        if (counts != null) {
            counts.recountFromCache();
        }
    }
}
