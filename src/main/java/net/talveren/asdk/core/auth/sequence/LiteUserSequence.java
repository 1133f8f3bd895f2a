/*
 * Authorizes a lite user through a chain of asynchronous steps that share mListener, mUserKey and
 * mIsAgreed. run sets up the OAuth DAO, then ends early if an access token exists, or fetches a
 * UUID first if none was known, before calling startOAuth. startOAuth either starts authorization
 * directly (sandbox) or calls login, which sends a GET whose redirects decide the next step. An
 * access-token redirect finishes OAuth, sends app start and then settles the agreement state. The
 * user may have to accept an agreement dialog before the listener hears success or cancel.
 * Subclasses change the flow by overriding login and authorize.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AgreementDialog;
import net.talveren.asdk.core.auth.AppStart;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.OAuthNormalDao;
import net.talveren.asdk.core.auth.OAuthResponseRedirectActivity;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.auth.OnOAuthResponseListener;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RedirectHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

public class LiteUserSequence extends AuthorizeSequenceBase {
	private static final String TAG = "LiteUserSequence";

	/**
	 * Id top server user key.
	 */
	protected String mUserKey = null;

	/**
	 * flag to check if user agreed the agreement dialog or not
	 */
	private boolean mIsAgreed = false;

	/**
	 * Handed to the OAuth DAO in run. Only a message with what == 1 while no access token is held
	 * restarts the flow: it fetches a fresh request token, and the returned URL is fed back into
	 * request. Any other message, or any message once a token exists, reports an error.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (!mAuthorizer.hasOAuthAccessToken()) {
				if (msg.what == 1) {
					// The request token parameters are cleared on both outcomes, after the URL has
					// been passed on or the failure handled.
					mAuthorizer.retrieveRequestToken(null, new OnOAuthResponseListener<String, OAuthException>() {

						@Override
						public void onSuccess(final String uri) {
							request(uri);
							mAuthorizer.clearRequestTokenParams();
						}

						@Override
						public void onFailure(final OAuthException exception) {
							OAuthUtil.handleException(exception, mContext, null, null, null);
							mAuthorizer.clearRequestTokenParams();
							mListener.onError();
						}
					});
					return;
				}
			}
			mListener.onError();
		}
	};

	protected OAuthNormalDao mOAuthDao;

	public LiteUserSequence(final Context context, final String serviceCode) {
		super(context, serviceCode);
		mOAuthDao = Injector.getInstance(OAuthNormalDao.class);
	}

	@Override
	protected void run() {
		GLog.d(TAG, "enter run");
		// The DAO gets the authorizer, context, listener and handler before any branch runs,
		// because the later request token and redirect steps use it. redirectToSetupActivity is
		// switched off for this flow.
		mOAuthDao.initialize(mAuthorizer, mContext, mListener);
		mOAuthDao.setRedirectToSetupActivity(false);
		mOAuthDao.setHandler(mHandler);

		// With an access token already stored, no OAuth round trip is made; the sequence ends once
		// user info and the agreement state are settled.
		if (mAuthorizer.hasOAuthAccessToken()) {

			// check the agreement is agreed by user or not - if not
			// show agreement dialog
			UserInfoUpdater.AgreementListener agreementListener;
			agreementListener = new UserInfoUpdater.AgreementListener() {

				@Override
				public void onNeedAgreement(final String url) {
					AgreementDialog agreementDialog = new AgreementDialog(mContext, url, new AgreementDialog.OnAgreedListener() {

						@Override
						public void onAgreed(final boolean isAgreed) {
							// Only records the choice; the result is reported when the dialog is
							// dismissed, and dismissing without agreeing counts as cancel.
							mIsAgreed = isAgreed;
						}
					});
					agreementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(final DialogInterface dialog) {
							if (mIsAgreed) {
								mListener.onSuccess();
							} else {
								mListener.onCancel();
							}
						}
					});
					agreementDialog.show();
				}
			};
			// UserInfoUpdater runs synchronously (sync(true)), so it needs a worker thread. With
			// no agreement URL, success is posted back to the UI thread.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					UserInfoUpdater userInfoUpdater = new UserInfoUpdater(mContext).sync(true).listener(agreementListener);
					userInfoUpdater.request();
					// When an agreement URL exists, the dialog's dismiss listener reports the
					// outcome instead, so success is not also sent from here.
					if (userInfoUpdater.getAgreementUrl() == null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								mIsAgreed = true;
								mListener.onSuccess();
							}
						});
					}
				}
			});
			thread.start();

			GLog.d(TAG, "exit run : has access token");
			return;
		}

		// No UUID yet: the user key is read only after the UUID fetch succeeds, and OAuth then
		// starts from that callback, not from run.
		if (!mHasUuid) {
			DeviceInfo.updateUuid(new OnResponseCallbackInternal<String>() {
				@Override
				public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final String response) {
					mUserKey = AuthorizeContext.getUserKey();
					startOAuth();
				}

				@Override
				public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String response) {
					GLog.d(TAG, "ResponseCode: " + statusCode + " Response: " + response);
					mListener.onError();
				}
			});
			GLog.d(TAG, "exit run : has not uuid");
			return;
		}

		// The UUID is already known, so the user key can be read and OAuth started at once.
		mUserKey = AuthorizeContext.getUserKey();
		startOAuth();
		GLog.d(TAG, "exit run");
	}

	protected void startAuthorization(final String url) {
		startAuthorization(url, false);
	}

	/**
	 * The lite-user flag is set for the retrieveRequestToken call and reset to false as soon as
	 * that call returns.
	 */
	protected void startAuthorization(final String url, final boolean liteUser) {
		final Uri uri = Uri.parse(url);
		if (uri == null) {
			GLog.w(TAG, "Illegal scheme for start-authorization.");
			mListener.onError();
			return;
		}

		mAuthorizer.setIsLiteUser(liteUser);

		mAuthorizer.retrieveRequestToken(null, new OnOAuthResponseListener<String, OAuthException>() {
			@Override
			public void onSuccess(final String authorizeUrl) {
				mOAuthDao.setAuthorizeUrl(authorizeUrl);

				// A target of browser or the other listed value hands the original start URL to
				// the redirect activity. Any other target, such as apps from NormalUserSequence,
				// goes through authorize with the request token URL.
				final String target = uri.getQueryParameter("target");
				if ("browser".equals(target) || "greeapp".equals(target)) {
					redirect(mContext, url);
				} else {
					authorize(authorizeUrl);
				}
			}

			@Override
			public void onFailure(final OAuthException exception) {
				OAuthUtil.handleException(exception, mContext, null, null, null);
				mListener.onError();
			}
		});

		mAuthorizer.setIsLiteUser(false);
	}

	private void startOAuth() {
		GLog.d(TAG, "enter startOAuth");
		// Sandbox skips login and starts authorization directly with target=browser, so it goes
		// through the redirect activity.
		if (Url.isSandbox()) {
			startAuthorization(getStartAuthorizationSchemeFor("browser"));
			GLog.d(TAG, "exit startOAuth : is sandbox");
		} else {
			login();
			GLog.d(TAG, "exit startOAuth : started login");
		}
	}

	protected String getStartAuthorizationSchemeFor(final String target) {
		// Example: target "apps" gives the start-authorization scheme followed by ?target=apps.
		return Scheme.getStartAuthorizationScheme() + "?target=" + target;
	}

	/**
	 * Passes the URL to OAuthResponseRedirectActivity as intent data instead of requesting it
	 * here.
	 */
	protected void redirect(final Context context, final String url) {
		final Intent intent = new Intent(context, OAuthResponseRedirectActivity.class);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Start the login request.
	 */
	protected void login() {
		// Lite login requests the enter-as-lite-user URL; NormalUserSequence overrides login to
		// fetch the app list first.
		GLog.d(TAG, "api_sdk_enter");
		request(getEnterAsLiteUserString());
	}

	/**
	 * NormalUserSequence overrides this to open the SSO-require scheme instead of requesting the
	 * URL.
	 */
	protected void authorize(final String url) {
		request(url);
	}

	private String getEnterAsLiteUserString() {
		// Adds the timezone offset in minutes; an offset of 540 gives ...&tz_offset=540.
		return Url.getEnterAsLiteUserWithoutUI() + "&tz_offset=" + Util.timezoneOffsetMinutes();
	}

	/**
	 * Sends an unsigned, asynchronous GET and moves the flow forward through the redirects it gets
	 * back.
	 */
	private void request(final String url) {
		// A final response, success or failure, ends the sequence with onError; the flow only
		// advances through redirects.
		final OnResponseCallbackInternal<String> callback = new OnResponseCallbackInternal<String>() {
			@Override
			public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final String response) {
				GLog.e(TAG, "Response success, code: " + statusCode + " with response: " + response);
				mListener.onError();
			}

			@Override
			public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String response) {
				GLog.e(TAG, "Response failure, code: " + statusCode + " with response: " + response);
				mListener.onError();
			}
		};

		final RedirectHandler.OnRedirectListener redirectListener = new RedirectHandler.OnRedirectListener() {
			@Override
			public void onRedirect(final String url) {
				GLog.d(TAG, "redirect to : " + url);
				// Redirect targets are matched by scheme prefix in this order. Start-authorization
				// restarts with the lite-user flag on, and choose-account opens the setup screen
				// with the listener. Access-token finishes OAuth, and anything else is requested
				// again with the same handlers.
				if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
					startAuthorization(url, true);
				} else if (url.startsWith(Scheme.getChooseAccount())) {
					SetupActivity.setup(mContext, Url.getEnterAsLiteUser(), mListener);
				} else if (url.startsWith(Scheme.getAccessTokenScheme())) {
					retrieveAccessToken(url);
				} else {
					request(url);
				}
			}
		};
		final RedirectHandler<String> redirectHandler = new RedirectHandler<String>(callback, redirectListener);
		// The user key is appended to every request URL, redirected ones included.
		String requestUrl = AuthorizeContext.appendQueryParameter(url, mUserKey);
		StringConverter converter = new StringConverter();
		GreeRequest greeRequest = new GreeRequest(requestUrl, MethodHelper.parseString("GET"));

		greeRequest.oauth(Constants.OAUTH_TYPE._NONE).sync(false).request(converter, redirectHandler);
	}

	private void retrieveAccessToken(final String url) {
		// Created on the calling thread, so the success post from the worker thread below runs
		// back on that thread's looper.
		final Handler uiHandler = new Handler();
		final Uri uri = Uri.parse(url);
		if (uri == null) {
			GLog.w(TAG, "Illegal scheme for get-accesstoken.");
			mListener.onError();
			return;
		}

		final String denied = uri.getQueryParameter("denied");
		// A non-empty denied parameter ends the sequence with onError rather than onCancel, and no
		// access token is requested.
		if (!TextUtils.isEmpty(denied)) {
			GLog.d(TAG, "SSO is denied");
			mListener.onError();
			return;
		}

		mAuthorizer.retrieveAccessToken(null, url, new OnOAuthResponseListener<Void, OAuthException>() {

			@Override
			public void onSuccess(final Void result) {

				// send app_start request
				AppStart appStart = new AppStart();
				// App start is sent first, and user info is synced after it on a separate worker
				// thread.
				appStart.request();

				// check the agreement is agreed or not - if not
				// show agreement dialog
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						UserInfoUpdater.AgreementListener agreementListener;
						agreementListener = new UserInfoUpdater.AgreementListener() {

							@Override
							public void onNeedAgreement(final String url) {
								AgreementDialog agreementDialog = new AgreementDialog(mContext, url, new AgreementDialog.OnAgreedListener() {

									@Override
									public void onAgreed(final boolean isAgreed) {
										mIsAgreed = isAgreed;
									}
								});
								agreementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(final DialogInterface dialog) {
										if (mIsAgreed) {
											mListener.onSuccess();
										} else {
											mListener.onCancel();
										}
									}
								});
								agreementDialog.show();
							}
						};
						UserInfoUpdater userInfoUpdater = new UserInfoUpdater(mContext).sync(true).listener(agreementListener);
						userInfoUpdater.request();
						// Same rule as in run: with no agreement URL, success is posted to
						// uiHandler; otherwise the dialog's dismissal decides between success and
						// cancel.
						if (userInfoUpdater.getAgreementUrl() == null) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									mIsAgreed = true;
									mListener.onSuccess();
								}
							});
						}
					}
				});
				thread.start();

			}

			@Override
			public void onFailure(final OAuthException exception) {
				GLog.e(TAG, "Failed to get access token");
				mListener.onError();
			}
		});
	}
}
