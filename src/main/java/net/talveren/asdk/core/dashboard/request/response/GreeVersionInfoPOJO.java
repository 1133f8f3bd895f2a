/*
 * Plain holder with one public string field named required.
 */
package net.talveren.asdk.core.dashboard.request.response;

public class GreeVersionInfoPOJO {
	public String required;
}
