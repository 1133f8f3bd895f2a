/*
 * Plain holder whose nested result carries one boolean flag, enabled.
 */
package net.talveren.asdk.core.dashboard.request.response;

public class OpenBrowserEnabledPOJO {
	public Result result;

	public static class Result {
		public boolean enabled;
	}
}
