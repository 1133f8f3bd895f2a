// Stand-in for the platform's servers: their in-memory state (users, tokens, what the app posted).
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Store {
    public static class Token {
        public final String token;
        public final String secret;
        public final String userId;

        Token(String token, String secret, String userId) {
            this.token = token;
            this.secret = secret;
            this.userId = userId;
        }
    }

    public static class User {
        public final String id;
        public String nickname;
        public int grade;

        User(String id, String nickname, int grade) {
            this.id = id;
            this.nickname = nickname;
            this.grade = grade;
        }
    }

    /** A photo of a connect album; its image is the file of that name (Store.putFile). */
    public static class Photo {
        public final String id;
        public final String title;
        public final String text;
        public final String image;

        Photo(String id, String title, String text, String image) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.image = image;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public volatile String consumerKey = StandInServer.CONSUMER_KEY;
    public volatile String consumerSecret = StandInServer.CONSUMER_SECRET;
    public final Map<String, User> users = Collections.synchronizedMap(new HashMap<String, User>());
    public final Map<String, Token> accessTokens = Collections.synchronizedMap(new HashMap<String, Token>());
    public final Map<String, Token> requestTokens = Collections.synchronizedMap(new HashMap<String, Token>());
    /** Bodies the app posted, in arrival order. */
    public final List<JSONObject> pushes = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** "kind/owner/entry/likerUserId" of every like in force. */
    public final Set<String> likes = Collections.synchronizedSet(new HashSet<String>());
    /** Coin balance per user id; billing answers unpaid, so it stays 0 unless a test sets it. */
    public final Map<String, Long> balances = Collections.synchronizedMap(new HashMap<String, Long>());
    public final PaymentRoutes.State payment = new PaymentRoutes.State();
    /** App versions for which opening URLs in the browser is switched off (none by default). */
    public final Set<String> openUrlDisabled = Collections.synchronizedSet(new HashSet<String>());
    /** Connect photo albums, guarded by the map itself: user id -> album id -> its photos in order. */
    public final Map<String, Map<String, List<Photo>>> albums = new HashMap<String, Map<String, List<Photo>>>();
    /** Sign-in (AuthRoutes): user key ("context" or cookie sid) -> user id; request token -> verifier, callback. */
    public final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> callbacks = Collections.synchronizedMap(new HashMap<String, String>());
    /** Test switch: users made from now on must agree to the terms; ids of users yet to agree. */
    public volatile boolean agreementRequired = false;
    public final Set<String> pendingAgreement = Collections.synchronizedSet(new HashSet<String>());
    public final java.util.concurrent.atomic.AtomicInteger appStarts = new java.util.concurrent.atomic.AtomicInteger();

    public Store() {
        addUser("1", "user1", 2);
        addUser("2", "user2", 2);
    }

    public User addUser(String id, String nickname, int grade) {
        User u = new User(id, nickname, grade);
        users.put(id, u);
        return u;
    }

    public Photo addPhoto(String userId, String albumId, String id, String title, String text, String image) {
        Photo p = new Photo(id, title, text, image);
        synchronized (albums) {
            albums.computeIfAbsent(userId, k -> new HashMap<String, List<Photo>>())
                    .computeIfAbsent(albumId, k -> new ArrayList<Photo>()).add(p);
        }
        return p;
    }

    public Token issueAccessToken(String userId) {
        Token t = new Token(random(), random(), userId);
        accessTokens.put(t.token, t);
        return t;
    }

    public Token issueRequestToken() {
        Token t = new Token(random(), random(), null);
        requestTokens.put(t.token, t);
        return t;
    }

    public int likeCount(String kind, String owner, String entry) {
        String prefix = kind + "/" + owner + "/" + entry + "/";
        int n = 0;
        synchronized (likes) {
            for (String like : likes) {
                if (like.startsWith(prefix)) {
                    n++;
                }
            }
        }
        return n;
    }

    public static String random() {
        byte[] b = new byte[8];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Files served by FileRoutes at P/files/{name} and P/images/{name}: name -> {bytes, content type}. */
    public final Map<String, Object[]> files = Collections.synchronizedMap(new HashMap<String, Object[]>());

    public void putFile(String name, byte[] bytes, String contentType) {
        files.put(name, new Object[] {bytes, contentType});
    }

    /** Notification feeds, friend actions and push keys (NotificationRoutes). */
    public final NotificationRoutes.State notifications = new NotificationRoutes.State();

    /** Tutorial.get and its image archive (TutorialRpc). */
    public final TutorialRpc.State tutorial = new TutorialRpc.State();

    /** SNS community state (CommunityRpc). */
    public final CommunityRpc.State community = new CommunityRpc.State();

    /** Calendar.* registrations and events (CalendarRpc). */
    public final CalendarRpc.State calendar = new CalendarRpc.State();

    /** Share screens' test switches, moods and external likes (ShareRpc). */
    public final ShareRpc share = new ShareRpc(this);
}
