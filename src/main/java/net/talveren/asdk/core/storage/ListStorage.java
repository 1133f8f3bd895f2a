/*
 * Keeps one list of strings in a private preferences file as a JSON array under a single key.
 * putListValue replaces the whole list, and getListValue reads it back in order into a list the
 * caller supplies.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One ordered list of strings, kept as a JSON array in SharedPreferences.
 */
public class ListStorage {

    private static final String PREFS = "gree_list_storage";
    private static final String KEY = "list";
    private final SharedPreferences mPrefs;

    public ListStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Fills out in place; out ends up empty when nothing is stored or the stored text is not a
     * valid JSON array.
     */
    public void getListValue(ArrayList<String> out) {
        out.clear();
        String stored = mPrefs.getString(KEY, null);
        if (stored == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A partly read list is discarded, so the caller gets either all items or none.
            out.clear();
        }
    }

    public void putListValue(ArrayList<String> list) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getListValue already sees the new list.
        mPrefs.edit().putString(KEY, new JSONArray(list).toString()).apply();
    }
}
