/*
 * Shows a one-button alert whose title, message and optional icon come from a Settings object kept
 * in the fragment arguments, so a fragment the system recreates builds the same dialog again.
 * newInstance packs the settings and onCreateDialog unpacks them. onDismiss and onCancel run the
 * base behaviour before forwarding the event to the host activity.
 */
package net.talveren.asdk.core.fragutil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

/**
 * An alert with an OK button; its host activity hears of dismiss and cancel when it implements
 * TypedDialogFragmentListener.
 */
public class SimpleAlertDialogFragment extends DialogFragment {
    private static final String ARG_SETTINGS = "settings";

    /**
     * Plain serializable data; an iconResource of 0 means no icon is set.
     */
    public static class Settings implements Serializable {
        private static final long serialVersionUID = 1L;
        public String title;
        public String message;
        public int iconResource;

        public Settings() {
        }
    }

    public static SimpleAlertDialogFragment newInstance(Settings settings) {
        SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SETTINGS, settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This needs a fragment made through newInstance with a non-null Settings; otherwise
        // requireArguments or the field reads fail.
        Settings settings = (Settings) requireArguments().getSerializable(ARG_SETTINGS);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (settings.iconResource != 0) {
            builder.setIcon(settings.iconResource);
        }
        return builder.setTitle(settings.title)
                .setMessage(settings.message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A detached fragment has a null activity, and instanceof is false for null, so nothing is
        // called then.
        if (getActivity() instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener) getActivity()).onTypedDialogFragmentDismiss(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener) getActivity()).onTypedDialogFragmentCancel(this);
        }
    }
}
