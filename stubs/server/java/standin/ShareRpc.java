// Stand-in for the platform's SNS JSON-RPC methods of the share screens: posting permission,
// penalty flag, moods with a photo, a page's image URLs and external likes of web pages.
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareRpc {

    /**
     * A mood posted through Mood.add; photo is the decoded image (empty when none was sent), kept
     * among the Store's files as image (null when none).
     */
    public static final class Mood {
        public final String id;
        public final String userId;
        public final String text;
        public final byte[] photo;
        public final String image;

        Mood(String id, String userId, String text, byte[] photo, String image) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.photo = photo;
            this.image = image;
        }
    }

    /**
     * Test switches: users not permitted to post while their grade is 1 (an upgrade to grade 2 lets
     * them), users with a penalty, pages that cannot be shared.
     */
    public final Set<String> notPermitted = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> penalized = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> unshareable = Collections.synchronizedSet(new HashSet<String>());
    /** Page URL -> the name of its image among the Store's files (none: the page has no image). */
    public final Map<String, String> pageImages = Collections.synchronizedMap(new HashMap<String, String>());
    public final List<Mood> moods = Collections.synchronizedList(new ArrayList<Mood>());
    /** "userId url" of every page shared, with its comment. */
    public final Map<String, String> externalLikes = Collections.synchronizedMap(new java.util.LinkedHashMap<String, String>());

    private final Store mStore;

    ShareRpc(Store store) {
        mStore = store;
    }

    /** Keeps a posted mood and puts its photo into the Store's files (served at P/images/{name}). */
    public Mood addMood(String userId, String text, byte[] photo) {
        synchronized (moods) {
            String id = String.valueOf(moods.size() + 1);
            String image = photo.length == 0 ? null : "mood_" + id + ".jpg";
            if (image != null) {
                mStore.putFile(image, photo, "image/jpeg");
            }
            Mood mood = new Mood(id, userId, text, photo, image);
            moods.add(mood);
            return mood;
        }
    }

    public static void register(final StandInServer server, Map<String, SnsRpcRoutes.Method> methods) {
        final ShareRpc state = server.store().share;

        methods.put("Permission.get", (call, params) -> {
            JSONObject result = new JSONObject();
            JSONArray names = params.optJSONArray("permissions");
            Store.User user = server.store().users.get(call.userId);
            boolean permitted = !state.notPermitted.contains(call.userId) || (user != null && user.grade >= 2);
            for (int i = 0; names != null && i < names.length(); i++) {
                JSONObject p = new JSONObject().put("is_permitted", permitted);
                if (!permitted) {
                    p.put("info", new JSONObject().put("upgrade", new JSONObject().put("target_grade", 2)));
                }
                result.put(names.getString(i), p);
            }
            return result;
        });
        methods.put("Patrol.hasPenalty", (call, params) ->
                new JSONObject().put("hasPenalty", state.penalized.contains(call.userId)));
        methods.put("Mood.add", (call, params) -> {
            byte[] photo = Base64.getDecoder().decode(params.optString("photo", ""));
            return new JSONObject().put("mood_id", state.addMood(call.userId, params.optString("text", null), photo).id);
        });
        methods.put("Metadata.getImageUrls", (call, params) -> {
            String image = state.pageImages.get(params.getString("url"));
            Object urls = image == null ? JSONObject.NULL
                    : new JSONObject().put("image_url0", server.baseUrl() + "/images/" + image);
            return new JSONObject().put("image_urls", urls);
        });

        // Like.addExternal tells its refusals by HTTP status (409 already shared, 500 page cannot
        // be shared), which the JSON-RPC frame does not give, so a single such request is answered here.
        server.route("POST", "/snsapi", call -> {
            String body = call.body.trim();
            if (call.userId == null || !body.startsWith("{")) {
                return null;
            }
            JSONObject request = new JSONObject(body);
            if (!"Like.addExternal".equals(request.optString("method"))) {
                return null;
            }
            JSONObject params = request.optJSONObject("params");
            String url = params == null ? null : params.optString("url", null);
            String key = call.userId + " " + url;
            int status = state.unshareable.contains(url) ? 500
                    : state.externalLikes.putIfAbsent(key, params == null ? "" : params.optString("comment")) != null ? 409 : 200;
            JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id") == null ? JSONObject.NULL : request.get("id"));
            if (status == 200) {
                reply.put("result", new JSONObject());
            } else {
                reply.put("error", new JSONObject().put("code", status).put("message", status == 409 ? "already shared" : "cannot be shared"));
            }
            return StandInServer.json(status, reply.toString());
        });
    }
}
