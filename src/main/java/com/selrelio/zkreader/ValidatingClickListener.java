/*
 * Checks the typed confirmation text against the control's export time. A rejection is shown in
 * the dialog, which stays open; valid text closes the dialog and starts the wipe with the three
 * stored values.
 */
package com.selrelio.zkreader;

import android.view.View;

import unnamed.WipeMessages;

public class ValidatingClickListener implements View.OnClickListener {
    public final ValidatingDialogListener parent;

    public ValidatingClickListener(ValidatingDialogListener parent) {
        this.parent = parent;
    }

    public void onClick(View ignore) {
        String error = WipeMessages.validateConfirmText(parent.input.getText().toString(), DeviceControl.getExportTime(parent.control));
        // Returning here without dismissing keeps the dialog open for another try.
        if (error.length() > 0) {
            parent.errorView.setTextColor(DeviceControl.getActivity(parent.control).getResources().getColor(R.color.err));
            parent.errorView.setText(error);
            return;
        }
        parent.dialog.dismiss();
        DeviceControl.invokeExecuteWipe(parent.control, parent.first, parent.second, parent.third);
    }
}
