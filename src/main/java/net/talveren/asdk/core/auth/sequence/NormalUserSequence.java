/*
 * Extends the lite-user sequence so that login first fetches the app list for the user key. It
 * stores the list's entry array in the OAuth DAO and starts authorization with target=apps.
 * Because that target is neither of the redirect targets, the request token step then calls
 * authorize. Here authorize opens the SSO-require scheme in the redirect activity instead of
 * requesting the URL.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Scheme;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalUserSequence extends LiteUserSequence {
	private static final String TAG = "NormalUserSequence";

	public NormalUserSequence(final Context context, final String serviceCode) {
		super(context, serviceCode);
	}

	@Override
	protected void login() {
		startSso();
	}

	@Override
	protected void authorize(final String url) {
		redirect(mContext, Scheme.getSsoRequireScheme());
	}

	private void startSso() {
		OAuthUtil.requestAppList(mUserKey, new OnResponseCallbackInternal<String>() {
			@Override
			public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final String response) {
				GLog.d(TAG, "app list = " + response);
				try {
					// A response that is not JSON, or that lacks an entry array, ends with onError
					// and starts no authorization.
					final JSONObject json = new JSONObject(response);
					mOAuthDao.setAppList(json.getJSONArray("entry"));
					startAuthorization(getStartAuthorizationSchemeFor("apps"));

				} catch (final JSONException e) {
					if (mListener != null) {
						mListener.onError();
					}
				}
			}

			@Override
			public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String response) {
				GLog.d(TAG, "ResponseCode: " + statusCode + " Response: " + response);
				mListener.onError();
			}
		});

	}
}
