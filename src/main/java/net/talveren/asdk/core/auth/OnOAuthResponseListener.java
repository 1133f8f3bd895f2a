package net.talveren.asdk.core.auth;

/**
 * Result of an OAuth token step.
 */
public interface OnOAuthResponseListener<S, F extends Exception> {
    void onSuccess(S result);

    void onFailure(F error);
}
