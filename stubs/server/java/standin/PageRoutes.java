// Stand-in for the platform's dashboard web pages: the dashboard top page, the SNS single-page app
// shell (and its preload page), the games lists and search, game launch pages, the app's
// required-version info, the web sign-in by ID token, and external pages for the sub-browser.
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.regex.Pattern;

import org.json.JSONObject;

public final class PageRoutes {
    /** Settable by tests: the version the app must have at least. */
    public static volatile String requiredVersion = "0.0.0";

    private static final Pattern JWT = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");

    private PageRoutes() {
    }

    /** The page script: the SNS app's "proton" object and the ready signal to the native bridge. */
    private static final String SCRIPT = "<script>"
            + "var proton={openURL:function(u,o){location.href=u;}};"
            + "function cmd(n,p){if(window.platform){platform.command(n,JSON.stringify(p||{}));}}"
            + "window.onload=function(){cmd('contents_ready');cmd('page_loaded');};"
            + "</script>";

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Response html(String title, String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + SCRIPT
                        + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    public static void register(final StandInServer server) {
        server.route("GET", "/apps/dashboard/*", new Route() {
            public Response handle(Call call) {
                String base = server.baseUrl();
                return html("Dashboard", "<ul>"
                        + "<li><a href=\"" + base + "/sns/#view=top\">My page</a></li>"
                        + "<li><a href=\"" + base + "/games/arrival/?from_navibar=app_370\">New games</a></li>"
                        + "<li><a href=\"" + base + "/games/ranking?start_top=1&amp;ranking_type=all\">Rankings</a></li>"
                        + "</ul><p>path " + esc(call.path) + "</p>");
            }
        });
        server.route("GET", "/apps/version_info", new Route() {
            public Response handle(Call call) throws Exception {
                return StandInServer.json(200, new JSONObject().put("required", requiredVersion).toString());
            }
        });
        server.route("GET", "/apps/launch", new Route() {
            public Response handle(Call call) {
                return html("Game " + call.query("app_id"), "<p>Launch game " + esc(call.query("app_id")) + "</p>");
            }
        });
        server.route("GET", "/sns/*", new Route() {
            public Response handle(Call call) {
                String page = call.path.endsWith("/preload") ? "preload" : "app";
                return html("SNS", "<div id=\"" + page + "\">SNS " + esc(page) + " " + esc(call.path) + "</div>");
            }
        });
        // "/games/{list}/*" also matches "/games/ranking" and "/games/search" (no trailing part).
        server.route("GET", "/games/{list}/*", new Route() {
            public Response handle(Call call) {
                if ("search".equals(call.pathVar("list"))) {
                    return html("Search", "<p>Results for \"" + esc(call.query("q")) + "\"</p>");
                }
                return gamesList(call, call.pathVar("list"));
            }
        });
        server.route("GET", "/id/", new Route() {
            public Response handle(Call call) {
                if (!"login_sso_idtoken_form".equals(call.query("action"))) {
                    return null;
                }
                String token = call.query("id_token");
                if (token == null || !JWT.matcher(token).matches()) {
                    return html("Sign-in failed", "<p>invalid id_token</p>");
                }
                String back = call.query("backto");
                Response r = NanoHTTPD.newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
                r.addHeader("Location", back != null ? back : server.baseUrl() + "/apps/dashboard/");
                r.addHeader("Set-Cookie", "web_sso=" + token.substring(0, token.indexOf('.')) + "; Path=/");
                return r;
            }
        });
        server.route("GET", "/external/*", new Route() {
            public Response handle(Call call) {
                return html("External", "<p>" + esc(call.path) + "</p>");
            }
        });
    }

    private static Response gamesList(Call call, String list) {
        StringBuilder sb = new StringBuilder("<ol>");
        for (int i = 1; i <= 3; i++) {
            sb.append("<li>").append(esc(list)).append(" game ").append(i).append("</li>");
        }
        return html("Games: " + list, sb.append("</ol><p>from ").append(esc(call.query("from_navibar"))).append("</p>").toString());
    }
}
