/*
 * Generic response callback: success delivers a parsed object of type T, and failure delivers the
 * raw body string.
 */
package net.talveren.asdk.api;

import java.util.List;
import java.util.Map;

public interface OnResponseCallback<T> {
    public void onSuccess(int statusCode, Map<String, List<String>> headers, T responseObject);
    
    public void onFailure(int statusCode, Map<String, List<String>> headers, String body);
}
