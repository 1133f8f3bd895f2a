/*
 * Static helpers for the sign-in code. One asks the id server which apps can sign the user in; the
 * other turns an OAuth failure into error callbacks.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.Url;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public final class OAuthUtil {
    private static final String TAG = "OAuthUtil";

    private OAuthUtil() {
    }

    /**
     * The apps that can sign the user in on this device: {"entry":[{"package","scheme","name"}…]}.
     */
    public static void requestAppList(String userKey, OnResponseCallbackInternal<String> callback) {
        // AuthorizeContext adds the user key to the query. The request is unsigned and
        // asynchronous (sync(false)), so the callback arrives later through ResponseHandler.
        String url = AuthorizeContext.appendQueryParameter(Url.getIdUrl() + "?action=api_sso_app_list", userKey);
        new GreeRequest(url, Constants.HTTP_METHOD.GET).oauth(Constants.OAUTH_TYPE._NONE).sync(false)
                .request(new StringConverter(), new ResponseHandler<String>(callback));
    }

    public static void handleException(OAuthException e, Context context, AuthorizeListener authorizeListener,
            LogoutListener logoutListener, UpgradeListener upgradeListener) {
        GLog.printStackTrace(TAG, e);
        // Only authorization and communication failures leave a message for AsyncErrorDialog to
        // show later; other OAuth exceptions are only logged.
        if (e instanceof OAuthNotAuthorizedException || e instanceof OAuthCommunicationException) {
            AsyncErrorDialog.setPendingError(e.getMessage());
        }
        // Each non-null listener gets onError, so a caller passes just its own flow's listener and
        // nulls for the rest; SetupActivity passes all three as null.
        if (authorizeListener != null) {
            authorizeListener.onError();
        }
        if (logoutListener != null) {
            logoutListener.onError();
        }
        if (upgradeListener != null) {
            upgradeListener.onError();
        }
    }
}
