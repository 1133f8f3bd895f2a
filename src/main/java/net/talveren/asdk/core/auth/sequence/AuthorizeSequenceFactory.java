/*
 * Maps an integer auth type to the sequence that handles it: 2 gives a normal-user sequence, 1 a
 * lite-user one and -2 a relogin one, while any other value, including 0, falls back to the dialog
 * sequence.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

public class AuthorizeSequenceFactory {
	public static AuthorizeSequenceBase getExecuter(final Context context, final String serviceCode, final int authType) {
		AuthorizeSequenceBase executer = null;
		switch (authType) {
		case 2:
			executer = new NormalUserSequence(context, serviceCode);
			break;

		case 1:
			executer = new LiteUserSequence(context, serviceCode);
			break;

		case -2:
			executer = new ReloginSequence(context);
			break;

		default:
			executer = new DialogSequence(context, serviceCode);
			break;
		}
		return executer;
	}
}
