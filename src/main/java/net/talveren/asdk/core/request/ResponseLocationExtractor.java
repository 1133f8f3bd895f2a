/*
 * Wraps a ResponseHolder and reads its first Location header once, at construction, then exposes
 * the status code within the package for redirect handling.
 */
package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

public class ResponseLocationExtractor<T> extends ResponseHolder<T> {

    private static final String SC_LOCATION = "Location";

    String mLocation;

    public ResponseLocationExtractor(ResponseHolder<T> holder) {
        super(holder);
        mLocation = getLocation(getHeaders());
    }

    // for redirection
    int getStatusCode() {
        return mStatusCode;
    }

    private String getLocation(Map<String, List<String>> headers) {
        // The header is looked up under the exact key "Location". A missing or empty list gives
        // null.
        List<String> values = headers.get(SC_LOCATION);

        if (values != null && values.size() > 0) {
            return values.get(0);
        }

        return null;
    }
}
