/*
 * Declares the sign-in operations the rest of the package reaches through Injector: getters for
 * token and user state, the two OAuth token steps that report through OnOAuthResponseListener, and
 * the authorize, upgrade and logout flows with their own listeners. SetupActivity calls both token
 * steps with a null Context, so an implementation must accept one.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import oauth.signpost.exception.OAuthException;

/**
 * Sign-in state and actions; the sign-in module binds the implementation.
 */
public interface IAuthorizer {
    boolean isAuthorized();

    boolean hasOAuthAccessToken();

    String getOAuthAccessToken();

    String getOAuthAccessTokenSecret();

    String getOAuthUserId();

    String getUserKey();

    void setIsLiteUser(boolean isLiteUser);

    void retrieveRequestToken(Context context, OnOAuthResponseListener<String, OAuthException> listener);

    void retrieveAccessToken(Context context, String callbackUrl,
            OnOAuthResponseListener<Void, OAuthException> listener);

    void clearRequestTokenParams();

    void authorize(Activity activity, String url, AuthorizeListener listener, String serviceCode);

    void upgrade(Activity activity, int targetGrade, String serviceCode, UpgradeListener listener,
            Bundle options);

    void logout();

    void logout(Activity activity, LogoutListener listener, AuthorizeListener reauthorize,
            String serviceCode);
}
