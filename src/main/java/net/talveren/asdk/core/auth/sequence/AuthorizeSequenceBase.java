/*
 * Shared base for the authorization sequences. The constructor keeps the context and service code,
 * looks up the authorizer through the injector and records whether a device UUID already exists.
 * Callers then call execute, which either cancels at once or stores the listener and hands control
 * to the subclass's run.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Util;

public abstract class AuthorizeSequenceBase {
	protected static final String QUERY_PARAM_REG_CODE            = "reg_code";
	protected static final String QUERY_PARAM_SERVICE_CODE        = "service_code";

	protected Context mContext;
	protected SetupActivity.SetupListener mListener;
	protected String mServiceCode;
	protected IAuthorizer mAuthorizer;





	/**
	 * Set once in the constructor, so a UUID obtained later does not change it for this instance.
	 */
	protected boolean mHasUuid = false;





	public AuthorizeSequenceBase(final Context context, final String serviceCode) {
		mContext = context;
		mServiceCode = serviceCode;
		mAuthorizer = Injector.getInstance(IAuthorizer.class);
		mHasUuid = DeviceInfo.getUuid() != null;
	}

	public void execute(final SetupActivity.SetupListener listener) {
		// When opting out is allowed and there is no network, the listener is told to cancel
		// before run, and mListener stays unset.
		if (Util.canOptOutOfGREE() && !Util.isNetworkConnected(mContext)) {
			if (listener != null) {
				listener.onCancel();
			}
			return;
		}
		mListener = listener;
		run();
	}

	protected abstract void run();
}
