/*
 * Carries what the wipe confirmation needs. Once the dialog is shown, it installs
 * ValidatingClickListener on the positive button, replacing the default handler, which would close
 * the dialog before the text could be checked.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

public class ValidatingDialogListener implements DialogInterface.OnShowListener {
    public final DeviceControl control;
    public final AlertDialog dialog;
    public final EditText input;
    public final TextView errorView;
    public final int first;
    public final int second;
    public final int third;

    public ValidatingDialogListener(DeviceControl control, AlertDialog dialog, EditText input, TextView errorView, int first, int second, int third) {
        this.control = control;
        this.dialog = dialog;
        this.input = input;
        this.errorView = errorView;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onShow(DialogInterface ignore) {
        // AlertDialog creates its buttons only when shown, so the button is wired here rather than
        // in the constructor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ValidatingClickListener(this));
    }
}
