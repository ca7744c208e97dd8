/*
 * Holds the fingers, target user and mode chosen in the copy dialog so the transfer can run after
 * the user confirms. run passes them to CardActionController.swapItems, together with the
 * listener's owner, source user and autoSave flag.
 */
package com.selrelio.zkreader;

public class CopyTaskRunnable implements Runnable {
    public final CopyDialogClickListener listener;
    public final int sourceFinger;
    public final DeviceSession.UserRecord targetUser;
    public final int targetFinger;
    public final String mode;

    public CopyTaskRunnable(CopyDialogClickListener l, int sourceFinger, DeviceSession.UserRecord targetUser, int targetFinger, String str) {
        this.listener = l;
        this.sourceFinger = sourceFinger;
        this.targetUser = targetUser;
        this.targetFinger = targetFinger;
        // Holds "move" or "copy", as chosen by the dialog's checkbox.
        this.mode = str;
    }

    @Override
    public void run() {
        CopyDialogClickListener copyDialogClickListener = this.listener;
        CardActionController.swapItems(copyDialogClickListener.owner, copyDialogClickListener.sourceUser, this.sourceFinger, this.targetUser, this.targetFinger, this.mode, copyDialogClickListener.autoSave);
    }
}
