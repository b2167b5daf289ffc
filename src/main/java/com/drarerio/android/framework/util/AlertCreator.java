package com.drarerio.android.framework.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's common dialogs. Each method returns a dialog that is not shown yet, so the
 * caller decides when to call show().
 */
public class AlertCreator {

    /**
     * A spinner progress dialog showing the message. The cancel listener may be null.
     */
    public static Dialog createLoadingIndicator(String message, boolean cancelable, Context context,
            DialogInterface.OnCancelListener cancelListener) {
        // A spinner with indeterminate set shows motion only, never a percentage.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // A null listener is allowed. Pressing back cancels only when cancelable is true.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /**
     * A message with a negative and a positive button. A null title is left out, and a null
     * button listener only dismisses the dialog.
     */
    public static Dialog createConfirmationMessage(String title, String message, int negativeTextId,
            int positiveTextId, Context context, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // Button labels are string resource ids, while the title and message are plain text.
        builder.setNegativeButton(negativeTextId, negativeListener);
        builder.setPositiveButton(positiveTextId, positiveListener);
        // Pressing back calls this listener, not the negative button's listener, so a caller that
        // treats both as "no" needs both.
        builder.setOnCancelListener(cancelListener);
        return builder.create();
    }

    /**
     * A message with a single OK button that dismisses it. A null title is left out.
     */
    public static Dialog createMessageAlert(String title, int messageId, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // Here the message is a resource id, unlike createConfirmationMessage, which takes text.
        builder.setMessage(messageId);
        // A button without a listener dismisses the dialog when pressed.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
