package net.talveren.asdk.core.auth;

/**
 * Result of a sign-out.
 */
public interface LogoutListener {
    void onLogout();

    void onCancel();

    void onError();
}
