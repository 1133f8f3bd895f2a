// Stand-in for the platform's servers (sign-in/OAuth, OS API, signed apinet API, SNS API, pages):
// a small HTTP server on 127.0.0.1 that answers from the request and its in-memory Store.
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class StandInServer extends NanoHTTPD {
    public static final String APP_ID = "1001";
    public static final String CONSUMER_KEY = "app-key";
    public static final String CONSUMER_SECRET = "app-secret";
    public static final String JSON = "application/json; charset=UTF-8";

    private static final String[] SIGNED = {"/apinet/", "/osapi/", "/connect/", "/snsapi"};

    private static class Entry {
        final String method;
        final String[] pattern;
        final Route route;

        Entry(String method, String pattern, Route route) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.route = route;
        }
    }

    private final Store mStore = new Store();
    private final List<Entry> mRoutes = new ArrayList<Entry>();

    public StandInServer() {
        super("127.0.0.1", 0);
        // Every route module registers here; later packages add theirs to this list.
        CoreRoutes.register(this);
        FileRoutes.register(this);
        PageRoutes.register(this);
        PaymentRoutes.register(this);
        AuthRoutes.register(this);
        SnsRpcRoutes.register(this);
        NotificationRoutes.register(this);
    }

    @Override
    public void start() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public Store store() {
        return mStore;
    }

    public TreeMap<String, Object> settings() {
        TreeMap<String, Object> s = new TreeMap<String, Object>();
        s.put("platformUrl", baseUrl());
        s.put("usePushNotification", "false");
        return s;
    }

    /** method "*" = any; "{name}" binds one path segment, a trailing "*" matches the rest. */
    public synchronized void route(String method, String pathPattern, Route handler) {
        mRoutes.add(new Entry(method, pathPattern, handler));
    }

    /** A JSON reply with any status code. */
    public static Response json(final int status, String body) {
        Response.IStatus s = new Response.IStatus() {
            public String getDescription() {
                return status + " " + (status < 400 ? "OK" : "Error");
            }

            public int getRequestStatus() {
                return status;
            }
        };
        return newFixedLengthResponse(s, JSON, asciiJson(body));
    }

    public static Response error(int status, int code, String message) {
        return json(status, "{\"code\":" + code + ",\"message\":\"" + message + "\"}");
    }

    /** Escapes every non-ASCII character as \\uXXXX (apinet JSON is ASCII only). */
    public static String asciiJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    /**
     * One request per connection: NanoHTTPD 2.3.1 keeps the previous request's query string on a
     * kept-alive connection when the next request has none.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response r = answer(session);
        r.closeConnection(true);
        return r;
    }

    private Response answer(IHTTPSession session) {
        try {
            Call call = new Call();
            call.method = session.getMethod().name();
            call.path = session.getUri();
            call.query = session.getParameters();
            call.rawQuery = session.getQueryParameterString();
            call.headers = session.getHeaders();
            call.hostHeader = call.headers.get("host");
            String length = call.headers.get("content-length");
            call.bodyBytes = read(session.getInputStream(), length == null ? 0 : Integer.parseInt(length));
            call.body = new String(call.bodyBytes, "UTF-8");

            for (String prefix : SIGNED) {
                if (call.path.startsWith(prefix) && !OAuthCheck.verify(call, mStore)) {
                    return error(401, 401, "invalid signature");
                }
            }
            List<Entry> routes;
            synchronized (this) {
                routes = new ArrayList<Entry>(mRoutes);
            }
            for (Entry e : routes) {
                if ((e.method.equals("*") || e.method.equals(call.method)) && match(e.pattern, call)) {
                    Response r = e.route.handle(call);
                    if (r != null) {
                        return call.path.startsWith("/apinet/") ? sign(call, r) : r;
                    }
                }
            }
            return error(404, 404, "not found");
        } catch (Exception e) {
            return error(500, 500, String.valueOf(e.getMessage()).replace("\"", "'"));
        }
    }

    private Response sign(Call call, Response r) throws Exception {
        int status = r.getStatus().getRequestStatus();
        if (status < 200 || status >= 300) {
            return r;
        }
        byte[] body = read(r.getData(), -1);
        Response signed = newFixedLengthResponse(r.getStatus(), r.getMimeType(),
                new java.io.ByteArrayInputStream(body), body.length);
        signed.addHeader("X-GREE-Authorization",
                ApinetSigner.header(call, mStore, body, "bad".equals(call.query("sign"))));
        return signed;
    }

    private static boolean match(String[] pattern, Call call) {
        String[] path = call.path.split("/");
        call.vars.clear();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("*") && i == pattern.length - 1) {
                return true;
            }
            if (i >= path.length) {
                return false;
            }
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                call.vars.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
            } else if (!pattern[i].equals(path[i])) {
                return false;
            }
        }
        return pattern.length == path.length;
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null || length == 0) {
            return out.toByteArray();
        }
        byte[] buf = new byte[4096];
        int total = 0;
        while (length < 0 || total < length) {
            int n = in.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - total));
            if (n <= 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }
}
