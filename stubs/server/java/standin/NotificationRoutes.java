// Stand-in for the platform's notification servers: the notification feed of each user (the board's
// games, updates and friends lists), marking a kind as read, the friend buttons, the push-key
// registration and the notice pages a notification opens. Feed icons are served by FileRoutes'
// /images/{name} from the Store's files.
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationRoutes {
    static final String[] KINDS = {"invite", "target", "other", "activity", "friend"};
    /** Items of each kind in one reply without limit (a full refresh). */
    static final int PAGE = 7;

    /** The feeds, friend actions and push keys, per user id. */
    public static class State {
        private final Map<String, Map<String, List<JSONObject>>> mFeeds = new HashMap<String, Map<String, List<JSONObject>>>();
        /** user id -> the last registerpnkey body. */
        public final Map<String, JSONObject> pushKeys = new HashMap<String, JSONObject>();
        /** "linkedfriend key" / "requestfriend key" in arrival order. */
        public final List<String> friendActions = new ArrayList<String>();
        private int mNext;

        /** Adds an unread item, dated ageSeconds ago, after the user's items of that kind (add the newest first). */
        public synchronized JSONObject add(StandInServer server, String userId, String kind, String namespace,
                String message, long ageSeconds) throws Exception {
            String key = kind + "-" + (++mNext);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject item = new JSONObject().put("feed_key", key)
                    .put("date", f.format(new Date(System.currentTimeMillis() - ageSeconds * 1000)))
                    .put("image", server.baseUrl() + "/images/" + key + ".png").put("message", message)
                    .put("data", new JSONObject().put("name", new JSONObject().put("text", "user" + mNext)
                            .put("font", new JSONObject().put("bold", true)
                                    .put("color", new JSONObject().put("r", 255).put("g", 0).put("b", 16)))))
                    .put("unread", 1).put("namespace", namespace).put("app_name", "Game " + StandInServer.APP_ID)
                    .put("url", server.baseUrl() + "/notice/?type=" + kind + "&key=" + key);
            kind(userId, kind).add(item);
            return item;
        }

        synchronized List<JSONObject> kind(String userId, String kind) {
            Map<String, List<JSONObject>> feed = mFeeds.get(userId);
            if (feed == null) {
                feed = new HashMap<String, List<JSONObject>>();
                mFeeds.put(userId, feed);
            }
            List<JSONObject> items = feed.get(kind);
            if (items == null) {
                items = new ArrayList<JSONObject>();
                feed.put(kind, items);
            }
            return items;
        }

        public synchronized int unread(String userId, String kind) {
            int n = 0;
            for (JSONObject item : kind(userId, kind)) {
                n += item.optInt("unread") != 0 ? 1 : 0;
            }
            return n;
        }

        /**
         * One page of a kind. has_more is 1 while the kind has entries from offset on: the board
         * shows a fetched page only when has_more is set, then asks for the next one.
         */
        synchronized JSONObject page(String userId, String kind, int offset, int limit) throws Exception {
            List<JSONObject> items = kind(userId, kind);
            JSONArray entries = new JSONArray();
            for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
                entries.put(new JSONObject(items.get(i).toString()));
            }
            JSONObject page = new JSONObject().put("entries", entries)
                    .put("has_more", offset < items.size() ? 1 : 0).put("unread_count", unread(userId, kind));
            if (kind.equals("invite")) {
                page.put("message", items.size() + " invitations");
            }
            return page;
        }

        synchronized void markRead(String userId, String kind) throws Exception {
            for (JSONObject item : kind(userId, kind)) {
                item.put("unread", 0);
            }
        }

        /** Removes the friend item with that key and namespace; false when there is none. */
        synchronized boolean takeFriend(String userId, String key, String namespace, String action) {
            for (Iterator<JSONObject> it = kind(userId, "friend").iterator(); it.hasNext();) {
                JSONObject item = it.next();
                if (item.optString("feed_key").equals(key) && item.optString("namespace").equals(namespace)) {
                    it.remove();
                    friendActions.add(action + " " + key);
                    return true;
                }
            }
            return false;
        }
    }

    private NotificationRoutes() {
    }

    private static Response ok() throws Exception {
        return StandInServer.json(200, new JSONObject().put("entry", new JSONObject().put("result", "ok")).toString());
    }

    public static void register(final StandInServer server) {
        final State state = server.store().notifications;

        server.route("GET", "/osapi/notification/@app", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                String fields = call.query("fields");
                int offset = call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset"));
                int limit = call.query("limit") == null ? PAGE : Integer.parseInt(call.query("limit"));
                JSONObject entry = new JSONObject().put("app_id", Integer.parseInt(StandInServer.APP_ID))
                        .put("app_name", "Game " + StandInServer.APP_ID);
                for (String kind : KINDS) {
                    if (fields == null || fields.equals(kind)) {
                        entry.put(kind, state.page(call.userId, kind, fields == null ? 0 : offset, limit));
                    }
                }
                return StandInServer.json(200, new JSONObject().put("entry", entry).toString());
            }
        });

        server.route("POST", "/osapi/markasread", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                String type = new JSONObject(call.body).optString("type");
                if (type.equals("game")) {
                    state.markRead(call.userId, "invite");
                    state.markRead(call.userId, "target");
                    state.markRead(call.userId, "other");
                } else if (type.equals("activity") || type.equals("friend")) {
                    state.markRead(call.userId, type);
                } else {
                    return StandInServer.error(400, 400, "unknown type");
                }
                return ok();
            }
        });

        for (final String[] action : new String[][] {{"linkedfriend", "friends_link_pending"},
                {"requestfriend", "friends_registration"}}) {
            server.route("POST", "/osapi/" + action[0], new Route() {
                public Response handle(Call call) throws Exception {
                    if (call.userId == null) {
                        return StandInServer.error(401, 401, "token required");
                    }
                    String key = new JSONObject(call.body).optString("key");
                    if (!state.takeFriend(call.userId, key, action[1], action[0])) {
                        return StandInServer.error(404, 404, "no such friend notification");
                    }
                    return ok();
                }
            });
        }

        server.route("POST", "/osapi/registerpnkey/@me/@self/@app", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                JSONObject body = new JSONObject(call.body);
                if (!"android".equals(body.optString("device")) || !"fcm".equals(body.optString("type"))
                        || body.optString("notification_key").isEmpty() || body.optString("device_id").isEmpty()) {
                    return StandInServer.error(400, 400, "device, device_id, notification_key and type required");
                }
                synchronized (state) {
                    state.pushKeys.put(call.userId, body);
                }
                return ok();
            }
        });

        server.route("GET", "/notice/", new Route() {
            public Response handle(Call call) {
                return PageRoutes.html("Notifications", "<p>type " + PageRoutes.esc(call.query("type")) + "</p>"
                        + (call.query("from_push") == null ? "" : "<p>from push " + PageRoutes.esc(call.query("from_push")) + "</p>"));
            }
        });
    }
}
