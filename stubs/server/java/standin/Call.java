// Stand-in for the platform's servers: one request as the stand-in server sees it.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Call {
    public String method;
    public String path;
    public String rawQuery;
    public Map<String, List<String>> query;
    public Map<String, String> headers;
    public byte[] bodyBytes;
    public String body;
    public String hostHeader;
    /** Decoded parameters of an "Authorization: OAuth ..." header, empty when none. */
    public Map<String, String> oauth = new HashMap<String, String>();
    /** Set when the signature check passed with a known access token. */
    public String userId;
    /** The access token the request was signed with, null when 2-legged or unsigned. */
    public Store.Token token;
    final Map<String, String> vars = new HashMap<String, String>();

    public String pathVar(String name) {
        return vars.get(name);
    }

    /** First value of a query parameter, or null. */
    public String query(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
