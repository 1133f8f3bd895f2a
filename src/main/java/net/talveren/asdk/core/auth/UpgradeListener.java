package net.talveren.asdk.core.auth;

/**
 * Result of an account upgrade.
 */
public interface UpgradeListener {
    void onUpgrade();

    void onCancel();

    void onError();
}
