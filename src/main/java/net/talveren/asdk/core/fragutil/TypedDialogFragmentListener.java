package net.talveren.asdk.core.fragutil;

import androidx.fragment.app.DialogFragment;

/**
 * Implemented by an activity that wants to hear when its dialog fragments go away.
 */
public interface TypedDialogFragmentListener {
    void onTypedDialogFragmentDismiss(DialogFragment fragment);

    void onTypedDialogFragmentCancel(DialogFragment fragment);
}
