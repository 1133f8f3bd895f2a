/*
 * Runs authorization by opening the setup screen on a URL built from the ID top URL plus reg_code
 * and, when present, service_code query parameters.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.util.Url;

public class DialogSequence extends AuthorizeSequenceBase {

	private static final String GREE_SNSAPP_REGCODE = "DR99000000370";

	public DialogSequence(final Context context, final String serviceCode) {
		super(context, serviceCode);
	}

	@Override
	protected void run() {
		SetupActivity.setup(mContext, getSetupUrl(), mListener);
	}

	protected String getSetupUrl() {
		// Every parameter is joined with '&', never '?', so the result is the base URL directly
		// followed by &reg_code=..., and a null service code simply leaves its parameter out.
		final StringBuilder builder = new StringBuilder(Url.getIdTopUrl());
		builder.append('&').append(QUERY_PARAM_REG_CODE).append('=').append(GREE_SNSAPP_REGCODE);
		if (mServiceCode != null) {
			builder.append('&').append(QUERY_PARAM_SERVICE_CODE).append('=').append(mServiceCode);
		}
		return builder.toString();
	}

}
