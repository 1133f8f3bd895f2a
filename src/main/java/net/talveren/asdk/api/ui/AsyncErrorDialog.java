/*
 * Background code records a pending error in static fields. A screen checks shouldShowErrorDialog,
 * then creates a dialog with its own context and shows it. Pressing OK or cancelling the dialog
 * clears the pending state.
 */
package net.talveren.asdk.api.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.talveren.android.app.R;

/**
 * Shows an error that a background task left pending; screens check it before they open.
 */
public class AsyncErrorDialog {
    /**
     * Volatile because background threads write these and the UI thread reads them.
     */
    private static volatile boolean sPending;
    private static volatile String sPendingMessage;

    private final Context mContext;

    public AsyncErrorDialog(Context context) {
        mContext = context;
    }

    public static boolean shouldShowErrorDialog(Context context) {
        // The answer depends only on the pending flag.
        return sPending;
    }

    public static void setPendingError(String message) {
        // The message is written before the flag, so a thread that sees the flag as true also sees
        // this message.
        sPendingMessage = message;
        sPending = true;
    }

    public static void clearPendingError() {
        // The flag is cleared first. A reader that sees the message as null falls back to the
        // default text in show().
        sPending = false;
        sPendingMessage = null;
    }

    public void show() {
        // Read once into a local, so a clear that runs at the same time cannot change the text
        // between the null check and its use.
        String message = sPendingMessage;
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.gree_async_error_title)
                .setMessage(message != null ? message : mContext.getString(R.string.gree_async_error_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the button and cancel clear the state, so the same error is not
                        // shown again.
                        clearPendingError();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingError();
                    }
                })
                .show();
    }
}
