/*
 * Callers receive parsed success data, a failure carrying the HTTP status and raw body, or, when
 * the permission scope is out, a URL to resolve it.
 */
package net.talveren.asdk.core.apinet;

import java.util.Map;

import net.talveren.asdk.api.request.ApiResponse;

import org.json.JSONObject;

/**
 * Outcome of ApiNetRequest after the response signature check.
 */
public interface OnApiNetResponseCallback {
    void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String rawBody);

    void onFailure(int errorType, int httpStatus, Map<String, String> headers, String body);

    void onPermissionScopedOut(String resolveUrl);
}
