/*
 * Creates the progress dialog fragment that load screens show while they wait. The fragment cannot
 * be dismissed by the user and builds its dialog with the "please wait" text.
 */
package net.talveren.asdk.core.fragutil;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.talveren.android.app.R;
import net.talveren.asdk.core.ui.ProgressDialog;

/**
 * Makes the non-cancelable "please wait" dialog shown while a load runs.
 */
public class DefaultProgressDialogFragmentFactory {
    public DefaultProgressDialogFragmentFactory() {
    }

    public DialogFragment create() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Not cancelable, so back presses or outside taps cannot dismiss it; code must dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Static and public, as the fragment system needs to re-create the class after a configuration
     * change.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(requireActivity());
            // The dialog is built from the hosting activity with the "please wait" text; the last
            // two arguments are passed as null and true.
            dialog.init(getString(R.string.gree_progress_please_wait), null, true);
            return dialog;
        }
    }
}
