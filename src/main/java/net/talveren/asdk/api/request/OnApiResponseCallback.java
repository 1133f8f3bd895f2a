package net.talveren.asdk.api.request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Outcome of an apinet request, delivered on the main looper. errorType: 0 signature mismatch,
 * 1..3 API error code ranges, 4 anything else.
 */
public interface OnApiResponseCallback {
    void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String rawBody);

    void onFailure(int errorType, int httpStatus, Map<String, String> headers, String body);

    void onPermissionScopedOut(String resolveUrl);

    void onUpdatedPermission();

    void onCanceledUpdatePermission();
}
