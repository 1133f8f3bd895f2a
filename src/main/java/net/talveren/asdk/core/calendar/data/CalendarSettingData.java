/*
 * Holds one app's calendar registration and notification flags as ints, with a one-line toString
 * summary.
 */
package net.talveren.asdk.core.calendar.data;

public class CalendarSettingData {
	public int registered;
	public int notifiable;
	public int appId;
	
	public String toString() {
		return CalendarSettingData.class.getSimpleName() + ":" + "{app_id:" + appId + " registerd:" + 
				registered + " notifiable:" + notifiable+ "}";
	}
}
