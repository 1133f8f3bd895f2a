/*
 * Shows a full-screen, title-less dialog that cannot be dismissed by back press or outside touch;
 * its only action opens the app's store page in the native browser.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.dashboard.DashboardUtil;

/**
 * Forced update dialog 
 *
 */
public class ForceUpdateDialog extends DialogFragment {
    /**
     * Instances from this factory are non-cancelable before they are ever shown.
     */
    public static ForceUpdateDialog create() {
        final ForceUpdateDialog dialogFragment = new ForceUpdateDialog();
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // layout's root.
        final View view = inflater.inflate(R.layout.gree_force_update_dialog, null);
        view.findViewById(R.id.gree_launchGooglePlayBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The click leaves the dialog open; only the browser is launched.
                DashboardUtil.launchNativeBrowser(getActivity(), "https://play.google.com/store/apps/details?id=jp.talveren.android.app");
            }
        });
        return view;
    }
}
