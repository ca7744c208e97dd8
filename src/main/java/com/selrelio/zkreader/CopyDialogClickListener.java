/*
 * Handles the confirm button of the fingerprint copy dialog. It reads the source finger, target
 * finger and target user id from three text fields and checks them in order, showing only the
 * first failure in the owner's info view in the err color. When every check passes, it asks
 * MainActivity.confirm for a second confirmation and hands it a CopyTaskRunnable that carries out
 * the transfer. autoSave is only stored here; that runnable reads it.
 */
package com.selrelio.zkreader;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public class CopyDialogClickListener implements DialogInterface.OnClickListener {
    public final boolean autoSave;
    public final CardActionController owner;
    public final DeviceSession.UserRecord sourceUser;

    public final EditText sourceFingerInput;

    public final EditText targetFingerInput;

    public final EditText targetUserInput;

    public final CheckBox moveCheck;

    public CopyDialogClickListener(CardActionController cardActionController, EditText editText, EditText editText2, EditText editText3, DeviceSession.UserRecord item, CheckBox checkBox, boolean z) {
        this.owner = cardActionController;
        this.sourceFingerInput = editText;
        this.targetFingerInput = editText2;
        this.targetUserInput = editText3;
        this.sourceUser = item;
        this.moveCheck = checkBox;
        this.autoSave = z;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both finger fields are parsed before either is checked, but only the source error is
        // shown when both are invalid.
        int sourceFinger = CardActionController.parseKeyIndex(this.sourceFingerInput.getText().toString());
        int targetFingerIndex = CardActionController.parseKeyIndex(this.targetFingerInput.getText().toString());
        if (!TransferMessages.isDigit(sourceFinger)) {
            CardActionController.showColoredText(this.owner, CardActionController.getInfoView(this.owner), "رقم إصبع المصدر لازم يكون من 0 لـ9", R.color.err);
        } else if (!TransferMessages.isDigit(targetFingerIndex)) {
            CardActionController.showColoredText(this.owner, CardActionController.getInfoView(this.owner), "رقم إصبع الهدف لازم يكون من 0 لـ9", R.color.err);
        } else {
            // The target is looked up only in the list the owner has already loaded, so null
            // covers both an unknown id and a list that has not been read yet.
            DeviceSession.UserRecord targetUser = CardActionController.findItemByKey(this.owner, this.targetUserInput.getText().toString());
            if (targetUser == null) {
                CardActionController.showColoredText(this.owner, CardActionController.getInfoView(this.owner), "مفيش مستخدم بالرقم ده في القايمة المحمّلة — اضغط «قراءة» الأول", R.color.err);
            } else if (TransferMessages.matchesIds(this.sourceUser.uid, sourceFinger, targetUser.uid, targetFingerIndex)) {
                CardActionController.showColoredText(this.owner, CardActionController.getInfoView(this.owner), "نفس الشخص ونفس الإصبع — مفيش حاجة تتعمل", R.color.err);
            } else {
                // The same mode string goes into both the confirmation text and the runnable, so
                // what is shown matches what runs.
                String actionMode = this.moveCheck.isChecked() ? "move" : "copy";
                MainActivity activity = CardActionController.getActivity(this.owner);
                DeviceSession.UserRecord item = this.sourceUser;
                activity.confirm("تأكيد الكتابة على المكنة", TransferMessages.describeFingerprintTransfer(item.userId, item.displayName(), sourceFinger, targetUser.userId, targetUser.displayName(), targetFingerIndex, actionMode), "اكتب البصمة", new CopyTaskRunnable(this, sourceFinger, targetUser, targetFingerIndex, actionMode));
            }
        }
    }
}
