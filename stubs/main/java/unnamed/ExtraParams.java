// Stand-in for the reward ads SDK's extra-parameter holder: keeps the pairs of the JSON object text it is given.
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraParams {

    private final Map<String, String> params = new HashMap<String, String>();

    public ExtraParams(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                params.put(key, object.get(key).toString());
            }
        } catch (JSONException e) {
            // not a JSON object: no parameters
        }
    }

    public String get(String key) {
        return params.get(key);
    }
}
