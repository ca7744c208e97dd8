/*
 * Runs when the clear-logs confirmation is accepted. It checks the typed word against the record
 * count and export time and shows a rejection in red on the progress text; only an accepted word
 * starts the attendance backup export for the stored items and count.
 */
package com.selrelio.zkreader;

import android.widget.EditText;

import unnamed.RoomMessages;

public class ClearLogsTask implements Runnable {
    public final ClearLogsCallback parent;
    public final EditText input;
    public final int count;

    public ClearLogsTask(ClearLogsCallback parent, EditText input, int count) {
        this.parent = parent;
        this.input = input;
        this.count = count;
    }

    @Override
    public void run() {
        String check = RoomMessages.validateEmptyWord(input.getText().toString(), DeviceControl.getExportTime(parent.control), count);
        // A non-empty result means the word was rejected, so no export is started.
        if (check.length() > 0) {
            DeviceControl.getProgressText(parent.control).setTextColor(DeviceControl.getActivity(parent.control).getResources().getColor(R.color.err));
            DeviceControl.getProgressText(parent.control).setText(check);
            return;
        }
        DeviceControl.invokeExportAttendanceBackup(parent.control, parent.items, count);
    }
}
