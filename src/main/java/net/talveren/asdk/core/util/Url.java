/*
 * Every getter passes a fixed path to at(), which joins it to platformUrl with trailing slashes
 * removed. The setting is read from CoreData on each call, and every getter returns null while it
 * is null or empty. isSnsUrl and getServiceName go the other way: they classify an arbitrary URL
 * against that base, and getServiceName also checks the jpPlatformUrl host.
 * getCookieExternalDomain, getRootFqdn and getJpRootFqdn reduce the base to its origin or its
 * lowercased host.
 */
package net.talveren.asdk.core.util;

import android.net.Uri;

import java.util.Locale;

/**
 * Every platform service URL, built from the one setting platformUrl.
 */
public final class Url {

    private Url() {
    }

    public static class NotSnsUrlException extends Exception {
        private static final long serialVersionUID = 1L;

        public NotSnsUrlException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by getServiceName with the rejected URL as its message.
     */
    public static class NotGreeServiceUrlException extends Exception {
        private static final long serialVersionUID = 1L;

        public NotGreeServiceUrlException(String message) {
            super(message);
        }
    }

    private static String base() {
        return trim(CoreData.get("platformUrl"));
    }

    private static String trim(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static String at(String path) {
        String p = base();
        return p == null ? null : p + path;
    }

    /**
     * One leading slash is dropped because the prefix already ends in one, so /people and people
     * both give <base>/apinet/people. A null action is concatenated as the text null.
     */
    public static String getGreeApiEndpointWithAction(String action) {
        if (action != null && action.startsWith("/")) {
            action = action.substring(1);
        }
        return at("/apinet/" + action);
    }

    /**
     * Gives exactly the URL of the apinet endpoint above.
     */
    public static String getGreeSecureApiEndpointWithAction(String action) {
        return getGreeApiEndpointWithAction(action);
    }

    public static String getApiEndpointWithAction(String action) {
        // This adds the slash where the apinet form removes it, so people gives
        // <base>/osapi/people.
        if (action != null && !action.startsWith("/")) {
            action = "/" + action;
        }
        return at("/osapi" + action);
    }

    public static String getIdUrl() {
        return at("/id/");
    }

    public static String getIdTopUrl() {
        return at("/id/?action=top");
    }

    public static String getIdLoginUrl() {
        return at("/id/?action=login");
    }

    public static String getLogoutUrl() {
        return at("/id/?action=logout");
    }

    public static String getMigrationEnterFormUrl() {
        return at("/id/?action=migration_enter_form");
    }

    public static String getEnterAsLiteUserWithoutUI() {
        return at("/id/?action=enter_as_lite_user_without_ui");
    }

    public static String getEnterAsLiteUser() {
        return at("/id/?action=enter_as_lite_user");
    }

    public static String getEnterSsoAccountSelector() {
        return at("/id/?action=sso_account_selector");
    }

    public static String getOAuthRequestTokenUrl() {
        return at("/oauth/request_token");
    }

    public static String getOAuthAuthorizeUrl() {
        return at("/oauth/authorize");
    }

    public static String getOAuthAccessTokenUrl() {
        return at("/oauth/access_token");
    }

    public static boolean isSandbox() {
        // Only the text true, in any letter case, turns sandbox on; an unset or other value gives
        // false.
        return "true".equalsIgnoreCase(CoreData.get("sandbox"));
    }

    public static String getSnsUrl() {
        return at("/sns/");
    }

    public static boolean isSnsUrl(String url) {
        String sns = getSnsUrl();
        if (url == null || sns == null) {
            return false;
        }
        String origin = origin(base());
        // The scheme and host are compared ignoring case, while the path after them is compared
        // exactly.
        if (url.length() < origin.length() || !url.substring(0, origin.length()).equalsIgnoreCase(origin)) {
            return false;
        }
        String rest = url.substring(origin.length());
        String snsRest = sns.substring(origin.length());
        return rest.startsWith(snsRest) || rest.equals(snsRest.substring(0, snsRest.length() - 1));
    }

    public static String getSnsApiUrl() {
        return at("/snsapi");
    }

    public static String getPreloadUrl() {
        return at("/sns/preload");
    }

    public static String getGamesUrl() {
        return at("/games/");
    }

    public static String getAppsUrl() {
        return at("/apps/");
    }

    public static String getVersionInfoUrl() {
        return at("/apps/version_info");
    }

    public static String getNotificationBoardUrl() {
        return at("/notice/?type=");
    }

    public static String getChatListUrl() {
        return at("/sns/#view=chat_list");
    }

    /**
     * All services share one host: the scheme and authority of platformUrl.
     */
    public static String getCookieExternalDomain(String domain) {
        String p = base();
        return p == null ? null : origin(p);
    }

    public static String getRootFqdn() {
        return host(base());
    }

    public static String getJpRootFqdn() {
        // When jpPlatformUrl is unset or empty, this falls back to the platformUrl host.
        String jp = trim(CoreData.get("jpPlatformUrl"));
        return jp == null ? getRootFqdn() : host(jp);
    }

    public static String getServiceName(String url) throws NotGreeServiceUrlException {
        Uri uri = url == null ? null : Uri.parse(url);
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            throw new NotGreeServiceUrlException(url);
        }
        // Both roots are lowercased by host(), so matching ignores case.
        host = host.toLowerCase(Locale.US);
        String[] roots = { getRootFqdn(), getJpRootFqdn() };
        for (String root : roots) {
            // An unset setting yields an empty root, which must not match any host.
            if (root.length() == 0) {
                continue;
            }
            if (host.equals(root)) {
                java.util.List<String> segments = uri.getPathSegments();
                if (segments != null && !segments.isEmpty() && segments.get(0).length() > 0) {
                    return segments.get(0);
                }
            } else if (host.endsWith("." + root)) {
                return host.substring(0, host.indexOf('.'));
            }
        }
        throw new NotGreeServiceUrlException(url);
    }

    private static String origin(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        int end = start < 0 ? -1 : url.indexOf('/', start + 3);
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * Gives the lowercased host, or the empty string for null or a URL that has no host.
     */
    private static String host(String url) {
        if (url == null) {
            return "";
        }
        String h = Uri.parse(url).getHost();
        return h == null ? "" : h.toLowerCase(Locale.US);
    }
}
