/*
 * Receives the result of reading the device's logs and decides whether to offer clearing them. On
 * success it re-enables the controls and takes the record count from the first payload. It stops
 * with a warning when validateEmptyWord rejects an empty word and the count is zero or less.
 * Otherwise it builds a styled input field and opens a confirmation whose accept action,
 * ClearLogsTask, checks the typed word. On error it re-enables the controls and shows why the read
 * failed.
 */
package com.selrelio.zkreader;

import android.widget.EditText;

import java.util.List;

import unnamed.BiometricException;
import unnamed.RoomMessages;

/** Asks for a typed confirmation before clearing the device's attendance logs. */
public class ClearLogsCallback implements MainActivity.JobCallback {
    public final DeviceControl control;
    /**
     * Read only at index 0 in onSuccess, so the array needs at least one slot; a null entry counts
     * as zero records.
     */
    public final DeviceSession.SyncPayload[] payloads;
    public final List items;

    public ClearLogsCallback(DeviceControl control, DeviceSession.SyncPayload[] payloads, List items) {
        this.control = control;
        this.payloads = payloads;
        this.items = items;
    }

    @Override
    public void onSuccess() {
        // The controls come back first on both paths, so the screen stays usable whatever follows.
        control.setControlsEnabled(true);

        int count = 0;
        DeviceSession.SyncPayload payload = payloads[0];
        if (payload != null) {
            count = payload.recordCount;
        }

        // Both conditions must hold: a message for an empty word together with no records means
        // there is nothing to clear, and that message is shown as a warning.
        if (RoomMessages.validateEmptyWord("", DeviceControl.getExportTime(control), count).length() > 0 && (count <= 0)) {
            DeviceControl.getProgressText(control).setTextColor(DeviceControl.getActivity(control).getResources().getColor(R.color.warn));
            DeviceControl.getProgressText(control).setText(RoomMessages.validateEmptyWord("", DeviceControl.getExportTime(control), count));
            return;
        }

        // The same field is handed to confirm and to ClearLogsTask, so the task reads exactly what
        // was typed in this dialog.
        final EditText input = new EditText(DeviceControl.getActivity(control));
        input.setHint("اكتب الكلمة هنا: فرّغ");
        input.setTextSize(14);
        input.setTextColor(DeviceControl.getActivity(control).getResources().getColor(R.color.text_primary));
        input.setHintTextColor(DeviceControl.getActivity(control).getResources().getColor(R.color.text_muted));
        input.setBackgroundResource(R.drawable.bg_input);
        input.setPadding(DeviceControl.getActivity(control).dp(10), DeviceControl.getActivity(control).dp(10), DeviceControl.getActivity(control).dp(10), DeviceControl.getActivity(control).dp(10));

        DeviceControl.getActivity(control).confirm("تأكيد تفريغ السجلات", RoomMessages.emptyRoomSummary(count, DeviceControl.getExportTime(control)) + "\n\nهتتحفظ نسخة CSV من السجلات على الموبايل الأول، ولو الحفظ فشل مفيش حاجة هتتفّرغ.\n\nاكتب «فرّغ» بنفسك:", "افرّغ السجلات", new ClearLogsTask(this, input, count), input);
    }

    @Override
    public void onError(BiometricException failure) {
        control.setControlsEnabled(true);
        DeviceControl.getProgressText(control).setTextColor(DeviceControl.getActivity(control).getResources().getColor(R.color.err));
        DeviceControl.getProgressText(control).setText("مش قادر أقرا السجلات، فمفيش تفريغ:\n" + DeviceControl.invokeDescribeError(control, failure));
    }
}
