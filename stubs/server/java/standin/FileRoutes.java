// Stand-in for the platform's servers: plain file downloads (e.g. the tutorial image archive) and
// images (icons, avatars, posted photos), serving what a test or route module put in the store
// with Store.putFile.
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;

public final class FileRoutes {
    private FileRoutes() {
    }

    public static void register(final StandInServer server) {
        Route serve = new Route() {
            public Response handle(Call call) throws Exception {
                Object[] file = server.store().files.get(call.pathVar("name"));
                if (file == null) {
                    return StandInServer.error(404, 404, "not found");
                }
                byte[] bytes = (byte[]) file[0];
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, (String) file[1],
                        new ByteArrayInputStream(bytes), bytes.length);
            }
        };
        server.route("GET", "/files/{name}", serve);
        server.route("GET", "/images/{name}", serve);
    }
}
