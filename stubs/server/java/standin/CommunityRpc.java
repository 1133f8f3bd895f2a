// Stand-in for the platform's SNS community methods (JSON-RPC on POST /snsapi): communities,
// topics, comments, join requests and grade permissions, kept in memory and changed by the
// requests; avatars and posted photos are served as files (FileRoutes).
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

public final class CommunityRpc {
    /** A 4x4 grey PNG: avatars, photo thumbs and remote emoji that a test names. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAD0lEQVR4nGOYgAQYiOMAAL5SGwF2xUxAAAAAAElFTkSuQmCC");
    static final int ACCESS_DENIED = 169913;

    public static class Community {
        public final String id;
        public final String name;
        public final String owner;
        public int genre = 1;
        /** Joining makes a member at once; else the request waits. */
        public boolean open;
        public boolean official;
        /** Post labels of the community's app: {"1":{html,label,...},"2":{...}}, or null. */
        public JSONObject labels;
        public final Set<String> members = Collections.synchronizedSet(new HashSet<String>());
        public final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

        Community(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        boolean canWrite(String userId) {
            return owner.equals(userId) || members.contains(userId);
        }
    }

    public static class Topic {
        public final String id;
        public final String communityId;
        public final String owner;
        public final String name;
        public final String body;
        public final long created = System.currentTimeMillis() / 1000;
        /** Photo file names (each served at P/files/{name}). */
        public final List<String> photos = Collections.synchronizedList(new ArrayList<String>());
        final List<Comment> comments = new ArrayList<Comment>();

        Topic(String id, String communityId, String owner, String name, String body) {
            this.id = id;
            this.communityId = communityId;
            this.owner = owner;
            this.name = name;
            this.body = body;
        }
    }

    public static class Comment {
        public final int id;
        public final String author;
        public final String text;
        public final long time;
        public final String photo;

        Comment(int id, String author, String text, long time, String photo) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.time = time;
            this.photo = photo;
        }
    }

    /** The community state of one server; tests add communities, topics and comments. */
    public static class State {
        public final Map<String, Community> communities = Collections.synchronizedMap(new HashMap<String, Community>());
        public final Map<String, Topic> topics = Collections.synchronizedMap(new HashMap<String, Topic>());
        /** Grade each permission needs ("community_topic_comment" → 2, ...); absent → 1. */
        public final Map<String, Integer> requiredGrade = Collections.synchronizedMap(new HashMap<String, Integer>());
        private int mNextCommentId = 1;

        State() {
            requiredGrade.put("community_community_join", 2);
            requiredGrade.put("community_topic_comment", 2);
            requiredGrade.put("community_topic_commentWithPhoto", 2);
            requiredGrade.put("community_community_invite", 2);
        }

        public Community addCommunity(String id, String name, String owner) {
            Community c = new Community(id, name, owner);
            communities.put(id, c);
            return c;
        }

        public Topic addTopic(String id, String communityId, String owner, String name, String body) {
            Topic t = new Topic(id, communityId, owner, name, body);
            topics.put(id, t);
            return t;
        }

        public synchronized Comment addComment(String topicId, String author, String text, String photo) {
            Topic t = topics.get(topicId);
            Comment c = new Comment(mNextCommentId++, author, text, System.currentTimeMillis() / 1000, photo);
            t.comments.add(c);
            return c;
        }

        public synchronized List<String> commentTexts(String topicId) {
            List<String> texts = new ArrayList<String>();
            for (Comment c : topics.get(topicId).comments) {
                texts.add(c.text);
            }
            return texts;
        }
    }

    private CommunityRpc() {
    }

    public static void register(final StandInServer server, Map<String, SnsRpcRoutes.Method> methods) {
        final Store store = server.store();
        final State state = store.community;

        methods.put("Community.get", (call, p) -> {
            Community c = community(state, p.get("community_id"));
            JSONObject r = new JSONObject().put("id", c.id).put("name", c.name).put("genre", c.genre)
                    .put("owner_id", c.owner).put("is_owner", c.owner.equals(call.userId))
                    .put("member", c.members.contains(call.userId)).put("pending", c.pending.contains(call.userId));
            r.put("is_official", c.official ? new JSONObject().put("type", "1").put("ad_id", "0")
                    .put("make_topic_limit", false).put("make_event_limit", false) : (Object) false);
            r.put("app_info", c.labels == null ? (Object) false
                    : new JSONObject().put("app_id", StandInServer.APP_ID).put("profiles", c.labels));
            return r;
        });

        methods.put("Community.Topic.get", (call, p) -> {
            Topic t = topic(state, p.get("thread_id"));
            JSONArray photos = new JSONArray();
            for (String photo : new ArrayList<String>(t.photos)) {
                photos.put(photoInfo(server, photo));
            }
            return new JSONObject().put("id", t.id).put("community_id", t.communityId).put("thread_name", t.name)
                    .put("thread_msg", t.body).put("user_id", t.owner).put("nickname", nickname(store, t.owner))
                    .put("regist_date", String.valueOf(t.created)).put("msg_num", count(state, t))
                    .put("img_url_160", avatar(server, t.owner)).put("photo_info", photos);
        });

        // Community permissions by grade; other names are answered by the method registered before.
        final SnsRpcRoutes.Method others = methods.get("Permission.get");
        methods.put("Permission.get", (call, p) -> {
            Store.User user = store.users.get(call.userId);
            int grade = user == null ? 1 : user.grade;
            JSONObject r = others == null ? new JSONObject() : (JSONObject) others.call(call, p);
            JSONArray names = p.getJSONArray("permissions");
            for (int i = 0; i < names.length(); i++) {
                if (!names.getString(i).startsWith("community")) {
                    continue;
                }
                Integer needed = state.requiredGrade.get(names.getString(i));
                boolean permitted = needed == null || grade >= needed;
                JSONObject entry = new JSONObject().put("is_permitted", permitted);
                if (!permitted) {
                    entry.put("info", new JSONArray().put(new JSONObject()
                            .put("upgrade", new JSONObject().put("target_grade", needed))));
                }
                r.put(names.getString(i), entry);
            }
            return r;
        });

        methods.put("Community.Topic.Comment.getList", (call, p) -> {
            Topic t = topic(state, p.get("thread_id"));
            synchronized (state) {
                int end = Math.max(0, t.comments.size() - p.getInt("offset"));
                return commentList(server, state, t, Math.max(0, end - p.getInt("limit")), end);
            }
        });

        methods.put("Community.Topic.Comment.getListFromCommentId", (call, p) -> {
            Topic t = topic(state, p.get("thread_id"));
            int from = p.getInt("comment_id");
            int limit = p.getInt("limit");
            synchronized (state) {
                int older = 0;
                while (older < t.comments.size() && t.comments.get(older).id < from) {
                    older++;
                }
                if (p.getBoolean("more")) {
                    int start = older < t.comments.size() && t.comments.get(older).id == from ? older + 1 : older;
                    return commentList(server, state, t, start, Math.min(t.comments.size(), start + limit));
                }
                int end = older;
                return commentList(server, state, t, Math.max(0, end - limit), end);
            }
        });

        methods.put("Community.join", (call, p) -> {
            Community c = community(state, p.get("community_id"));
            Integer needed = state.requiredGrade.get("community_community_join");
            Store.User user = store.users.get(call.userId);
            if (needed != null && (user == null || user.grade < needed)) {
                throw new SnsRpcRoutes.RpcError(ACCESS_DENIED, "Access is denied.");
            }
            (c.open ? c.members : c.pending).add(call.userId);
            return new JSONObject().put("community_id", c.id);
        });

        methods.put("Community.Topic.Comment.create", (call, p) -> {
            Topic t = topic(state, p.get("thread_id"));
            if (!community(state, t.communityId).canWrite(call.userId)) {
                throw new SnsRpcRoutes.RpcError(ACCESS_DENIED, "Access is denied.");
            }
            String image = p.getJSONArray("imagedata").optString(0, "");
            String photo = null;
            if (image.length() > 0) {
                photo = "photo_" + Store.random() + ".jpg";
                store.putFile(photo, Base64.getMimeDecoder().decode(image), "image/jpeg");
            }
            Comment c = state.addComment(t.id, call.userId, p.getString("thread_msg"), photo);
            return new JSONObject().put("comment_id", String.valueOf(c.id)).put("user_id", call.userId)
                    .put("thread_id", t.id).put("comment_count", count(state, t)).put("msg", c.text);
        });

        methods.put("Community.Topic.Comment.delete", (call, p) -> {
            Topic t = topic(state, p.get("thread_id"));
            int id = p.getInt("comment_id");
            synchronized (state) {
                for (Comment c : t.comments) {
                    if (c.id == id) {
                        if (!c.author.equals(call.userId) && !community(state, t.communityId).owner.equals(call.userId)) {
                            break;
                        }
                        t.comments.remove(c);
                        return new JSONObject().put("user_id", call.userId).put("thread_id", t.id);
                    }
                }
            }
            throw new SnsRpcRoutes.RpcError(ACCESS_DENIED, "Access is denied.");
        });

        methods.put("Community.Topic.delete", (call, p) -> {
            Topic t = topic(state, p.get("thread_id"));
            if (!t.owner.equals(call.userId)) {
                throw new SnsRpcRoutes.RpcError(ACCESS_DENIED, "Access is denied.");
            }
            state.topics.remove(t.id);
            return new JSONObject().put("status_code", "200").put("community_id", t.communityId);
        });
    }

    private static Community community(State state, Object id) throws SnsRpcRoutes.RpcError {
        Community c = state.communities.get(String.valueOf(id));
        if (c == null) {
            throw new SnsRpcRoutes.RpcError(404, "Community not found.");
        }
        return c;
    }

    private static Topic topic(State state, Object id) throws SnsRpcRoutes.RpcError {
        Topic t = state.topics.get(String.valueOf(id));
        if (t == null) {
            throw new SnsRpcRoutes.RpcError(404, "Topic not found.");
        }
        return t;
    }

    private static int count(State state, Topic t) {
        synchronized (state) {
            return t.comments.size();
        }
    }

    /** Comments [from, to) of the topic, oldest first. */
    private static JSONObject commentList(StandInServer server, State state, Topic t, int from, int to) throws Exception {
        JSONArray list = new JSONArray();
        for (Comment c : t.comments.subList(from, to)) {
            JSONObject row = new JSONObject().put("id", String.valueOf(c.id)).put("thread_msg", c.text)
                    .put("timestamp", String.valueOf(c.time)).put("img_url_80", avatar(server, c.author))
                    .put("user_id", c.author).put("nickname", nickname(server.store(), c.author));
            if (c.photo != null) {
                row.put("photo_info", new JSONArray().put(photoInfo(server, c.photo)));
            }
            list.put(row);
        }
        return new JSONObject().put("comment_count", t.comments.size()).put("comment_list", list);
    }

    private static JSONObject photoInfo(StandInServer server, String photo) throws Exception {
        return new JSONObject().put("web_path_75", server.baseUrl() + "/files/" + photo + "?size=75")
                .put("web_path_640", server.baseUrl() + "/files/" + photo);
    }

    private static String nickname(Store store, String userId) {
        Store.User u = store.users.get(userId);
        return u == null ? "user" + userId : u.nickname;
    }

    private static String avatar(StandInServer server, String userId) {
        String name = "avatar_" + userId + ".png";
        if (!server.store().files.containsKey(name)) {
            server.store().putFile(name, PNG, "image/png");
        }
        return server.baseUrl() + "/files/" + name;
    }
}
