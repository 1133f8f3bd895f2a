package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.util.Url;

/**
 * Signs the user out and in again on the id server's login page.
 */
public class ReloginSequence extends AuthorizeSequenceBase {

	public ReloginSequence(final Context context) {
		super(context, null);
	}

	@Override
	protected void run() {
		mAuthorizer.logout();
		SetupActivity.setup(mContext, Url.getIdLoginUrl(), mListener);
	}
}
