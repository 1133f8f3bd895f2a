/*
 * Public-field holder for one calendar event; dates are java.util.Date, while scope, repeat type
 * and availability are raw ints.
 */
package net.talveren.asdk.core.calendar.data;

import java.util.Date;

public class CalendarEventData {
	public String eventKey;
	public int eventId;
	public String eventName;
	public String description;
	public String url;
	public int appId;
	public int scope;
	public Date endTime;
	public int repeatType;
	public Date startDate;
	public Date endDate;
	public int available;
	public Date activeDate;
	public Date startTime;
}
