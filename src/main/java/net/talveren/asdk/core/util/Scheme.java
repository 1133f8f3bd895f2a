/*
 * Builds the custom-scheme URLs the sign-in flows intercept by appending a fixed host part to one
 * base scheme, which each call reads again from CoreData.
 */
package net.talveren.asdk.core.util;

import net.talveren.asdk.core.Core;

/**
 * The app's custom-scheme prefixes the sign-in flows intercept.
 */
public final class Scheme {

    private Scheme() {
    }

    private static String base() {
        String s = CoreData.get("urlScheme");
        return s != null ? s : "tvapp" + Core.getAppId();
    }

    public static String getStartAuthorizationScheme() {
        return base() + "://start-authorization";
    }

    public static String getAccessTokenScheme() {
        return base() + "://get-accesstoken";
    }

    public static String getReopenScheme() {
        return base() + "://reopen";
    }

    public static String getMigrateAccount() {
        return base() + "://migrate-account";
    }

    public static String getLogoutScheme() {
        return base() + "://logout";
    }

    public static String getChooseAccount() {
        return base() + "://choose-account";
    }

    public static String getSsoRequireScheme() {
        return base() + "://sso-require";
    }
}
