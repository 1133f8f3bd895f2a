package net.talveren.asdk.core.auth;

/**
 * Result of a sign-in.
 */
public interface AuthorizeListener {
    void onAuthorized();

    void onError();

    void onCancel();
}
