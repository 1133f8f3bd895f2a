/*
 * recordLog builds one record from a copy of the caller's params plus time, type, name and from,
 * appends it to a bounded in-memory list and logs it at verbose level. getRecords returns a
 * snapshot copy taken under the same lock.
 */
package net.talveren.asdk.core.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;

/**
 * The analytics log: page views and events, kept in memory.
 */
public final class Logger {

    private static final String TAG = "Logger";
    private static final int MAX_RECORDS = 200;
    private static final LinkedList<Map<String, String>> sRecords = new LinkedList<Map<String, String>>();

    private Logger() {
    }

    public static void recordLog(String type, String name, String from, Map<String, String> params) {
        // Nothing is recorded while CoreData's isCoppa value equals true, ignoring case.
        if ("true".equalsIgnoreCase(CoreData.get("isCoppa"))) {
            return;
        }
        Map<String, String> record = new HashMap<String, String>();
        if (params != null) {
            record.putAll(params);
        }
        record.put("tm", String.valueOf(System.currentTimeMillis()));
        // The fixed keys are put after the params, so a param named tm, type, name or from is
        // overwritten.
        record.put("type", type);
        record.put("name", name);
        record.put("from", from);
        synchronized (sRecords) {
            sRecords.add(record);
            // Keeps at most 200 records: the 201st add evicts the oldest.
            if (sRecords.size() > MAX_RECORDS) {
                sRecords.removeFirst();
            }
        }
        GLog.v(TAG, "recordLog " + record);
    }

    public static List<Map<String, String>> getRecords() {
        synchronized (sRecords) {
            return new ArrayList<Map<String, String>>(sRecords);
        }
    }
}
