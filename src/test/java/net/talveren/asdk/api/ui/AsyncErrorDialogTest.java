/*
 * Checks that a pending error message set through AsyncErrorDialog makes shouldShowErrorDialog
 * return true for an activity, that showing the dialog displays that exact message, and that
 * pressing the positive button clears the pending state once the main looper has run.
 */
package net.talveren.asdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import jp.talveren.android.app.ConcreteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AsyncErrorDialogTest {

    @Test
    public void pendingErrorIsShownAndClearedByOk() {
        ConcreteActivity activity = Robolectric.buildActivity(ConcreteActivity.class).setup().get();
        assertFalse(AsyncErrorDialog.shouldShowErrorDialog(activity));
        AsyncErrorDialog.setPendingError("session expired");
        assertTrue(AsyncErrorDialog.shouldShowErrorDialog(activity));

        new AsyncErrorDialog(activity).show();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("session expired", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cleared state is checked only after the main looper idles, so any work the button
        // handler posted has run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AsyncErrorDialog.shouldShowErrorDialog(activity));
    }
}
