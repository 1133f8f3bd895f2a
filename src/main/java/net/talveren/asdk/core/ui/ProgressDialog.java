/*
 * A title-less dialog whose content is built in code by init: a progress bar followed by an
 * optional message, in one padded horizontal row.
 */
package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small untitled dialog with a spinner (or bar) and an optional message.
 */
public class ProgressDialog extends Dialog {
    public ProgressDialog(Context context) {
        super(context);
        // Window features must be requested before any content is set, so this runs here, ahead of
        // the setContentView call in init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void init(CharSequence message, DialogInterface.OnCancelListener cancelListener, boolean indeterminate) {
        Context context = getContext();
        // Converts 16 dp to pixels; at density 2.0 the padding becomes 32 px on every side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        // Indeterminate gives the default spinner; otherwise the horizontal bar style is used,
        // which shows a fill level.
        ProgressBar bar = indeterminate ? new ProgressBar(context)
                : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(indeterminate);
        layout.addView(bar);
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(pad, 0, 0, 0);
            layout.addView(text);
        }
        setContentView(layout);
        // A null listener leaves any listener set earlier in place instead of clearing it.
        if (cancelListener != null) {
            setOnCancelListener(cancelListener);
        }
    }
}
