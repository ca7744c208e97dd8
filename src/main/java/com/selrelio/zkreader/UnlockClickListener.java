/*
 * Checks the entered password against LockStore. A match clears the stored background time, lets
 * the activity continue and closes the dialog. A miss shows an error and keeps the dialog open.
 */
package com.selrelio.zkreader;

import android.view.View;

import unnamed.LockStore;

public class UnlockClickListener implements View.OnClickListener {
    public final UnlockDialogListener dialogListener;

    public UnlockClickListener(UnlockDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        // Surrounding spaces are trimmed before the check.
        String password = dialogListener.passwordInput.getText().toString().trim();
        if (LockStore.checkPassword(dialogListener.activity, password)) {
            LockStore.clearLastBackground(dialogListener.activity);
            dialogListener.activity.afterUnlock();
            dialogListener.dialog.dismiss();
        } else {
            dialogListener.messageView.setTextColor(dialogListener.activity.getResources().getColor(R.color.err));
            dialogListener.messageView.setText("البين غلط. جرّب تاني.");
            // Clearing the field lets the user retype from empty.
            dialogListener.passwordInput.setText("");
        }
    }
}
