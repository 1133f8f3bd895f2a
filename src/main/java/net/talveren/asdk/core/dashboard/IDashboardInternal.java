/*
 * Contract for showing the dashboard for a given version, optionally with a listener that receives
 * integer event codes such as EVENT_DESTROYED.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;

/**
 * 内部的に利用するインタフェースを管理する。
 */
public interface IDashboardInternal {

    public interface DashboardTaskEventListener {

        abstract public void onEvent(int eventCode);
    }

    public static final int EVENT_DESTROYED = 5;

    public boolean show(Context context, String version);

    public boolean show(final Context context, final String version, final DashboardTaskEventListener listener);
}
