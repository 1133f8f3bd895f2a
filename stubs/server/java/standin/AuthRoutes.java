// Stand-in for the platform's sign-in servers: the id pages and redirects (lite-user entry, sign-in,
// upgrade, registration, migration, logout, app list), the OAuth 1.0a request-token / authorize /
// access-token steps, and the OS API calls about the signed-in user (people, agreement, app start,
// session). Answers are computed from the request and the Store.
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class AuthRoutes {
    private static final String S = "tvapp" + StandInServer.APP_ID + "://";

    private AuthRoutes() {
    }

    public static void register(final StandInServer server) {
        final Store store = server.store();

        server.route("GET", "/id", new Route() {
            public Response handle(Call call) throws Exception {
                String action = String.valueOf(call.query("action"));
                String key = userKey(call);
                String p = server.baseUrl() + "/id/?" + (key == null ? "" : "context=" + enc(key) + "&") + "action=";
                if (action.equals("enter_as_lite_user_without_ui")) {
                    String userId = call.query("user_id");
                    if (key == null || (userId != null && !store.users.containsKey(userId))) {
                        return StandInServer.error(400, 400, "unknown user");
                    }
                    if (userId == null) {
                        userId = store.sessions.get(key);
                    }
                    if (userId == null) {
                        userId = newUser(store, "guest", 1);
                    }
                    store.sessions.put(key, userId);
                    return session(redirect(S + "start-authorization?target=self"), key);
                }
                if (action.equals("api_sso_app_list")) {
                    return StandInServer.json(200, "{\"entry\":[]}");
                }
                if (action.equals("top") || action.equals("login") || action.equals("enter_as_lite_user")) {
                    return page("Sign in", link(p + "login_submit&nickname=player", "Sign in as player"));
                }
                if (action.equals("login_submit") && key != null) {
                    store.sessions.put(key, newUser(store, call.query("nickname"), 2));
                    return session(redirect(S + "start-authorization?target=self"), key);
                }
                if (action.equals("logout")) {
                    if (key != null) {
                        store.sessions.remove(key);
                    }
                    return page("Signed out", "");
                }
                if (action.equals("sso_account_selector")) {
                    return page("Register", link(p + "upgrade_done&target_grade=2", "Register"));
                }
                if (action.equals("upgrade")) {
                    return page("Upgrade", link(p + "upgrade_done&target_grade=" + enc(call.query("target_grade")), "Upgrade"));
                }
                if (action.equals("upgrade_done")) {
                    Store.User user = key == null ? null : store.users.get(store.sessions.get(key));
                    if (user == null) {
                        return StandInServer.error(401, 401, "not signed in");
                    }
                    user.grade = Math.max(user.grade, Integer.parseInt(call.query("target_grade")));
                    return redirect(S + "get-accesstoken?result=succeeded");
                }
                if (action.equals("migration_enter_form")) {
                    StringBuilder links = new StringBuilder();
                    synchronized (store.users) {
                        for (String id : store.users.keySet()) {
                            if (!id.equals(store.sessions.get(key))) {
                                links.append(link(S + "migrate-account?user_id=" + id, "Use account " + id));
                            }
                        }
                    }
                    return page("Move account", links + link(S + "logout", "Sign out"));
                }
                if (action.equals("agreement")) {
                    return page("Terms of service", "<p>Play fair.</p>");
                }
                return null;
            }
        });

        server.route("POST", "/oauth/request_token", new Route() {
            public Response handle(Call call) throws Exception {
                if (!OAuthCheck.verify(call, store) || call.oauth.get("oauth_token") != null) {
                    return StandInServer.error(401, 401, "invalid signature");
                }
                Store.Token rt = store.issueRequestToken();
                store.callbacks.put(rt.token, String.valueOf(call.oauth.get("oauth_callback")));
                return form("oauth_token=" + rt.token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
            }
        });

        server.route("GET", "/oauth/authorize", new Route() {
            public Response handle(Call call) throws Exception {
                String token = call.query("oauth_token");
                Store.Token rt = token == null ? null : store.requestTokens.get(token);
                if (rt == null) {
                    return StandInServer.error(400, 400, "unknown request token");
                }
                String callback = store.callbacks.get(token);
                if (call.query("deny") != null) {
                    return redirect(callback + "?denied=" + token);
                }
                String key = userKey(call);
                String userId = key == null ? null : store.sessions.get(key);
                if (userId == null && (key != null || call.query("approve") != null)) {
                    // the device's own account: a lite user, or a full one approved on the page
                    userId = newUser(store, "guest", call.query("approve") != null ? 2 : 1);
                    if (key != null) {
                        store.sessions.put(key, userId);
                    }
                }
                if (userId == null) {
                    String here = server.baseUrl() + "/oauth/authorize?oauth_token=" + token;
                    return page("Allow access", link(here + "&approve=1", "Allow") + link(here + "&deny=1", "Deny"));
                }
                String verifier = Store.random();
                store.requestTokens.put(token, new Store.Token(token, rt.secret, userId));
                store.verifiers.put(token, verifier);
                return redirect(callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            }
        });

        server.route("POST", "/oauth/access_token", new Route() {
            public Response handle(Call call) throws Exception {
                boolean signed = OAuthCheck.verify(call, store);
                String token = call.oauth.get("oauth_token");
                if (!signed || token == null || call.oauth.get("oauth_verifier") == null
                        || !call.oauth.get("oauth_verifier").equals(store.verifiers.get(token))) {
                    return StandInServer.error(401, 401, "not authorized");
                }
                Store.Token rt = store.requestTokens.remove(token);
                store.verifiers.remove(token);
                Store.Token at = store.issueAccessToken(rt.userId);
                return form("oauth_token=" + at.token + "&oauth_token_secret=" + at.secret + "&user_id=" + at.userId);
            }
        });

        server.route("GET", "/osapi/people/@me/@self", new Route() {
            public Response handle(Call call) throws Exception {
                Store.User user = call.userId == null ? null : store.users.get(call.userId);
                if (user == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                JSONObject entry = new JSONObject().put("id", user.id).put("nickname", user.nickname)
                        .put("thumbnailUrl", server.baseUrl() + "/images/user.png").put("userGrade", user.grade)
                        .put("agreement_url", store.pendingAgreement.contains(user.id)
                                ? server.baseUrl() + "/id/?action=agreement" : JSONObject.NULL);
                return StandInServer.json(200, new JSONObject().put("entry", entry).toString());
            }
        });

        server.route("POST", "/osapi/agreement/@me/@self", new Route() {
            public Response handle(Call call) throws Exception {
                store.pendingAgreement.remove(call.userId);
                return StandInServer.json(200, "{\"entry\":{\"agreed\":true}}");
            }
        });

        server.route("POST", "/osapi/appstart/@me/@self/@app", new Route() {
            public Response handle(Call call) throws Exception {
                store.appStarts.incrementAndGet();
                return StandInServer.json(200, "{\"entry\":{}}");
            }
        });

        server.route("GET", "/osapi/session/@me/@self", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                Response r = StandInServer.json(200, "{\"entry\":{}}");
                r.addHeader("Set-Cookie", "gssid=" + Store.random() + "; Path=/");
                return r;
            }
        });
    }

    /** The device's user key: the "context" parameter, else the sid cookie. */
    private static String userKey(Call call) {
        String key = call.query("context");
        if (key != null && key.isEmpty()) {
            key = null;
        }
        String cookie = call.headers.get("cookie");
        if (key == null && cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("sid=")) {
                    key = part.trim().substring(4);
                }
            }
        }
        return key;
    }

    private static synchronized String newUser(Store store, String nickname, int grade) {
        String id = String.valueOf(1000 + store.users.size());
        store.addUser(id, nickname == null ? "guest" : nickname, grade);
        if (store.agreementRequired) {
            store.pendingAgreement.add(id);
        }
        return id;
    }

    private static Response session(Response r, String key) {
        r.addHeader("Set-Cookie", "sid=" + key + "; Path=/");
        return r;
    }

    private static Response redirect(String location) {
        Response r = NanoHTTPD.newFixedLengthResponse(Response.Status.FOUND, NanoHTTPD.MIME_HTML, "");
        r.addHeader("Location", location);
        return r;
    }

    private static Response form(String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/x-www-form-urlencoded", body);
    }

    static Response page(String title, String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_HTML,
                "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + href + "\">" + text + "</a></p>";
    }

    private static String enc(String s) throws Exception {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
