// Stand-in for the platform's calendar JSON-RPC methods (Calendar.*) on the SNS API: per user the
// registered app ids and the notification-on app ids, per app its list of events.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarRpc {

    /** The calendar data of one stand-in server. */
    public static final class State {
        /** user id → registered app ids / notification-on app ids. */
        public final Map<String, Set<Integer>> registered = new HashMap<String, Set<Integer>>();
        public final Map<String, Set<Integer>> notifying = new HashMap<String, Set<Integer>>();
        /** app id → events as the API lists them (event_id, app_id, repeat_type, start_date, ...). */
        public final Map<Integer, List<JSONObject>> events = new HashMap<Integer, List<JSONObject>>();
        /** When set, the list methods answer a result without its list (a reply the app cannot read). */
        public volatile boolean unreadable;

        public synchronized Set<Integer> of(Map<String, Set<Integer>> sets, String userId) {
            Set<Integer> s = sets.get(userId);
            if (s == null) {
                s = Collections.synchronizedSet(new TreeSet<Integer>());
                sets.put(userId, s);
            }
            return s;
        }

        public synchronized List<JSONObject> events(int appId) {
            List<JSONObject> l = events.get(appId);
            if (l == null) {
                l = Collections.synchronizedList(new ArrayList<JSONObject>());
                events.put(appId, l);
            }
            return l;
        }
    }

    private CalendarRpc() {
    }

    public static void register(StandInServer server, Map<String, SnsRpcRoutes.Method> methods) {
        final State st = server.store().calendar;
        methods.put("Calendar.User.getRegisterAppList", (call, p) -> st.unreadable ? new JSONObject() : appIds(st.of(st.registered, call.userId)));
        methods.put("Calendar.User.Notification.getRegisterAppList", (call, p) -> appIds(st.of(st.notifying, call.userId)));
        methods.put("Calendar.User.registerApp", (call, p) -> result(st.of(st.registered, call.userId).add(appId(p))));
        methods.put("Calendar.User.unregisterApp", (call, p) -> result(st.of(st.registered, call.userId).remove(appId(p))));
        methods.put("Calendar.User.Notification.registerApp", (call, p) -> result(st.of(st.notifying, call.userId).add(appId(p))));
        methods.put("Calendar.User.Notification.unregisterApp", (call, p) -> result(st.of(st.notifying, call.userId).remove(appId(p))));
        methods.put("Calendar.User.getEventList", (call, p) -> {
            JSONArray ids = p.optJSONArray("app_ids");
            if (st.unreadable) {
                return new JSONObject();
            }
            if (ids == null) {
                throw new SnsRpcRoutes.RpcError(-32602, "app_ids required");
            }
            JSONArray events = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                List<JSONObject> l = st.events(ids.getInt(i));
                synchronized (l) {
                    for (JSONObject e : l) {
                        events.put(e);
                    }
                }
            }
            return new JSONObject().put("events", events);
        });
    }

    private static int appId(JSONObject p) throws SnsRpcRoutes.RpcError {
        if (!p.has("app_id")) {
            throw new SnsRpcRoutes.RpcError(-32602, "app_id required");
        }
        return p.optInt("app_id");
    }

    private static JSONObject appIds(Set<Integer> ids) throws Exception {
        synchronized (ids) {
            return new JSONObject().put("app_ids", new JSONArray(ids));
        }
    }

    private static JSONObject result(boolean changed) throws Exception {
        return new JSONObject().put("changed", changed);
    }
}
