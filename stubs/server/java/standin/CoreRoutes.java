// Stand-in for the platform's servers: the apinet echo, user requests, push outbox, connect REST
// (like, photo, mood) and the "open in browser" switch.
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CoreRoutes {

    private CoreRoutes() {
    }

    public static void register(final StandInServer server) {
        final Store store = server.store();

        server.route("*", "/apinet/v1.0/echo", new Route() {
            public Response handle(Call call) throws Exception {
                JSONObject query = new JSONObject();
                for (Map.Entry<String, List<String>> e : call.query.entrySet()) {
                    query.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
                }
                String resolve = call.query("resolve_url");
                if (call.query("error") != null) {
                    JSONObject err = new JSONObject().put("code", Integer.parseInt(call.query("error")))
                            .put("message", "error");
                    if (resolve != null) {
                        err.put("resolve_url", resolve);
                    }
                    return StandInServer.json(Integer.parseInt(call.query("status")), err.toString());
                }
                Object body = call.body;
                try {
                    body = new JSONTokener(call.body).nextValue();
                } catch (Exception e) {
                    // plain text body
                }
                JSONObject entry = new JSONObject().put("method", call.method).put("query", query)
                        .put("body", body).put("user_id", call.userId == null ? JSONObject.NULL : call.userId);
                JSONObject reply = new JSONObject()
                        .put("result", "NG".equals(call.query("result")) ? "NG" : "OK").put("entry", entry);
                if (call.query("paging") != null) {
                    reply.put("has_more", true)
                            .put("limit", call.query("limit") == null ? 10 : Integer.parseInt(call.query("limit")))
                            .put("offset", call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset")));
                }
                if (resolve != null) {
                    reply.put("resolve_url", resolve);
                }
                return StandInServer.json(200, reply.toString());
            }
        });

        server.route("POST", "/apinet/v1.0/user/me/request", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                JSONObject body;
                try {
                    body = new JSONObject(call.body);
                } catch (Exception e) {
                    body = null;
                }
                if (body == null || body.optString("title").isEmpty() || body.optString("body").isEmpty()
                        || body.optString("list_type").isEmpty()) {
                    return StandInServer.error(400, 10400, "invalid request");
                }
                body.put("from_user_id", call.userId);
                store.requests.add(body);
                JSONObject entry = new JSONObject().put("request_id", String.valueOf(store.requests.size()));
                return StandInServer.json(200, new JSONObject().put("result", "OK").put("entry", entry).toString());
            }
        });

        server.route("POST", "/osapi/push/@me/@outbox", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                JSONObject body = new JSONObject(call.body);
                if (body.optString("body").isEmpty() || body.optJSONArray("recipients") == null) {
                    return StandInServer.error(400, 400, "body and recipients required");
                }
                store.pushes.add(body);
                String id = body.optString("notification_id", Store.random());
                return StandInServer.json(200,
                        new JSONObject().put("entry", new JSONObject().put("notification_id", id)).toString());
            }
        });

        server.route("GET", "/osapi/balance/@me/@self", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                Long balance = store.balances.get(call.userId);
                JSONObject e = new JSONObject().put("user_id", call.userId)
                        .put("platform", call.query("platform")).put("balance", balance == null ? 0 : balance)
                        .put("coin_type", 1);
                return StandInServer.json(200, new JSONObject().put("entry", e).toString());
            }
        });

        Route like = new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                String kind = call.pathVar("kind");
                if (!kind.equals("mood") && !kind.equals("photo")) {
                    return null;
                }
                String owner = call.pathVar("user");
                String entry = call.pathVar("entry");
                String key = kind + "/" + owner + "/" + entry + "/" + call.userId;
                boolean add = call.method.equals("POST");
                if (add) {
                    store.likes.add(key);
                } else {
                    store.likes.remove(key);
                }
                JSONObject e = new JSONObject().put("like_num", store.likeCount(kind, owner, entry))
                        .put("is_like_user", add ? 1 : 0);
                return StandInServer.json(200, new JSONObject().put("entry", e).toString());
            }
        };
        server.route("POST", "/connect/api/rest/like/{user}/{entry}/{kind}", like);
        server.route("DELETE", "/connect/api/rest/like/{user}/{entry}/{kind}", like);

        server.route("GET", "/connect/api/rest/photo/entries/{user}", new Route() {
            public Response handle(Call call) throws Exception {
                int offset = call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset"));
                int limit = Math.min(100, call.query("limit") == null ? 10 : Integer.parseInt(call.query("limit")));
                JSONArray list = new JSONArray();
                synchronized (store.albums) {
                    List<Store.Photo> photos = store.albums.getOrDefault(call.pathVar("user"), Collections.emptyMap())
                            .get(call.query("album_id"));
                    if (photos == null) {
                        return StandInServer.error(404, 404, "no such album");
                    }
                    for (int i = offset; i < Math.min(offset + limit, photos.size()); i++) {
                        list.put(photo(server, call, photos.get(i)));
                    }
                }
                return StandInServer.json(200, new JSONObject().put("entry", list).toString());
            }
        });
        server.route("GET", "/connect/api/rest/photo/entries/{user}/{photo}", new Route() {
            public Response handle(Call call) throws Exception {
                synchronized (store.albums) {
                    for (List<Store.Photo> photos : store.albums.getOrDefault(call.pathVar("user"), Collections.emptyMap()).values()) {
                        for (Store.Photo p : photos) {
                            if (p.id.equals(call.pathVar("photo"))) {
                                JSONArray list = new JSONArray().put(photo(server, call, p));
                                return StandInServer.json(200, new JSONObject().put("entry", list).toString());
                            }
                        }
                    }
                }
                return StandInServer.error(404, 404, "no such photo");
            }
        });
        server.route("GET", "/connect/api/rest/mood/entries/{owner}/{node}", new Route() {
            public Response handle(Call call) throws Exception {
                String owner = call.pathVar("owner");
                String node = call.pathVar("node");
                ShareRpc.Mood mood = null;
                synchronized (store.share.moods) {
                    for (ShareRpc.Mood m : store.share.moods) {
                        if (m.id.equals(node) && m.userId.equals(owner)) {
                            mood = m;
                        }
                    }
                }
                if (mood == null) {
                    return StandInServer.error(404, 404, "no such mood");
                }
                JSONArray images = new JSONArray();
                if (mood.image != null) {
                    images.put(new JSONObject().put("640", server.baseUrl() + "/images/" + mood.image));
                }
                JSONObject e = new JSONObject().put("id", node).put("text", mood.text == null ? "" : mood.text)
                        .put("like_num", store.likeCount("mood", owner, node)).put("comment_num", 0)
                        .put("is_like_user", store.likes.contains("mood/" + owner + "/" + node + "/" + call.userId) ? 1 : 0)
                        .put("attach_image_list", images);
                return StandInServer.json(200, new JSONObject().put("entry", e).toString());
            }
        });

        server.route("GET", "/id/", new Route() {
            public Response handle(Call call) throws Exception {
                if (!"api_greeapp_openurl_enabled".equals(call.query("action"))) {
                    return null;
                }
                boolean enabled = !store.openUrlDisabled.contains(call.query("app_version"));
                return StandInServer.json(200, new JSONObject()
                        .put("result", new JSONObject().put("enabled", enabled)).toString());
            }
        });
    }

    private static JSONObject photo(StandInServer server, Call call, Store.Photo p) throws Exception {
        String owner = call.pathVar("user");
        Store store = server.store();
        return new JSONObject().put("id", p.id).put("title", p.title).put("text", p.text)
                .put("like_num", store.likeCount("photo", owner, p.id)).put("comment_num", 0)
                .put("is_like_user", store.likes.contains("photo/" + owner + "/" + p.id + "/" + call.userId) ? 1 : 0)
                .put("photo_url", new JSONObject().put("640", server.baseUrl() + "/images/" + p.image));
    }
}
