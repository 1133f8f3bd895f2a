// Stand-in for the platform's SNS API method Tutorial.get and the tutorial image archive: the
// tutorials a test set, and a ZIP (entries "tutorial/<image>") built from the images it set.
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TutorialRpc {
    /** What Tutorial.get answers (Store.tutorial): the tutorials and the archive's images by name. */
    public static final class State {
        public final JSONArray tutorials = new JSONArray();
        public final Map<String, byte[]> images = new TreeMap<String, byte[]>();
    }

    private TutorialRpc() {
    }

    public static void register(final StandInServer server, Map<String, SnsRpcRoutes.Method> methods) {
        final State state = server.store().tutorial;
        methods.put("Tutorial.get", (call, params) -> new JSONObject()
                .put("archived_image_url", server.baseUrl() + "/tutorial/images.zip?n=" + state.images.size())
                .put("tutorials", state.tutorials));
        server.route("GET", "/tutorial/images.zip", call -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> image : state.images.entrySet()) {
                    zip.putNextEntry(new ZipEntry("tutorial/" + image.getKey()));
                    zip.write(image.getValue());
                }
            }
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/zip",
                    new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
        });
    }
}
