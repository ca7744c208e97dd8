/*
 * Sets up the unlock dialog's positive button once the dialog is showing, and holds the activity,
 * dialog, password field and message view that UnlockClickListener reads.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

public class UnlockDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText passwordInput;
    public final TextView messageView;

    public UnlockDialogListener(MainActivity activity, AlertDialog dialog, EditText passwordInput, TextView messageView) {
        this.activity = activity;
        this.dialog = dialog;
        this.passwordInput = passwordInput;
        this.messageView = messageView;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        // The button exists only after show. Setting a View listener on it replaces AlertDialog's
        // automatic dismiss, so a wrong password leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UnlockClickListener(this));
    }
}
