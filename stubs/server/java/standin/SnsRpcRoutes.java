// Stand-in for the platform's SNS JSON-RPC API: POST /snsapi (signed with the user's token), one
// request object or a batch array, answered in request order; each package adds its methods.
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SnsRpcRoutes {

    /** One JSON-RPC method: returns the result (a JSONObject, JSONArray or value), or throws RpcError. */
    public interface Method {
        Object call(Call call, JSONObject params) throws Exception;
    }

    /** A JSON-RPC error element of the reply (HTTP 200). */
    public static final class RpcError extends Exception {
        public final int code;

        public RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private SnsRpcRoutes() {
    }

    public static void register(StandInServer server) {
        final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();
        // Each package registers its methods here.
        TutorialRpc.register(server, methods);
        ShareRpc.register(server, methods);
        CalendarRpc.register(server, methods);
        server.route("POST", "/snsapi", call -> {
            if (call.userId == null) {
                return StandInServer.error(401, 401, "invalid token");
            }
            String body = call.body.trim();
            if (body.startsWith("[")) {
                JSONArray batch = new JSONArray(body);
                JSONArray replies = new JSONArray();
                for (int i = 0; i < batch.length(); i++) {
                    replies.put(answer(methods, call, batch.getJSONObject(i)));
                }
                return StandInServer.json(200, replies.toString());
            }
            return StandInServer.json(200, answer(methods, call, new JSONObject(body)).toString());
        });
    }

    private static JSONObject answer(Map<String, Method> methods, Call call, JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id") == null ? JSONObject.NULL : request.get("id"));
        Method method = methods.get(request.optString("method"));
        try {
            if (method == null) {
                throw new RpcError(-32601, "Method not found");
            }
            JSONObject params = request.optJSONObject("params");
            reply.put("result", method.call(call, params == null ? new JSONObject() : params));
        } catch (RpcError e) {
            reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
        }
        return reply;
    }
}
