package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The photo viewer's flipper: a ViewFlipper that never flips by itself and survives the
 * IllegalArgumentException some platform versions throw when it is detached.
 */
public class DashboardViewFlipper extends ViewFlipper {

    public DashboardViewFlipper(Context context) {
        super(context);
    }

    public DashboardViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopFlipping();
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // some platform versions throw here when the receiver was already unregistered
        }
    }
}
