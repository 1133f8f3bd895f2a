/*
 * Integer codes compared against TaskEventDispatcher class and event types to recognise dashboard
 * activity events.
 */
package net.talveren.asdk.core.dashboard;

public final class DashboardTaskEventConstants {

    // class type
    public static final int CLASS_DASHBOARD_ACTIVITY = 1;

    // event types
    public static final int EVENT_DESTROYED = 5;
    
    public static final int EVENT_DASHBOARD_MODULE_INITIALIZED = 15;
}
