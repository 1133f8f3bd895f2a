/*
 * A plain holder for one list row: cell kind, category, text, image, optional app id, and a JSON
 * payload whose "date" string sets the sort order.
 */
package net.talveren.asdk.core.notifications.ui;

import android.graphics.Bitmap;

import fj.data.Option;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData implements Comparable<NotificationData> {
    private static final String TAG = NotificationData.class.getName();

    public String date;
    public String text;
    public Bitmap image;
    public JSONObject json;

    public int category;
    /**
     * Defaults to the base adapter's LOAD_LIMIT.
     */
    public int offset = NotificationAdapterBase.LOAD_LIMIT;
    public Option<Integer> appId = Option.none();
    /**
     * -1 marks a cell whose type has not been assigned.
     */
    public int cellType = -1;

    // Newer "date" values sort first.
    @Override
    public int compareTo(NotificationData another) {
        try {
            // Dates are compared as plain strings and negated, so "b" sorts before "a"; this is
            // chronological only when every date uses the same fixed-width format. If either json
            // is null or has no "date", the result is 0.
            if (this.json != null && another.json != null) {
                String date1 = this.json.getString("date");
                String date2 = another.json.getString("date");
                return -date1.compareTo(date2);
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
        return 0;
    }
}
