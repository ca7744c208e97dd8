/*
 * The terminal's maintenance card on the devices tab: emptying the punch log (after a CSV copy is
 * saved on the phone), changing its network address, a factory reset, and a restart followed by
 * waiting for the terminal to answer again. Every destructive step asks for a typed word first;
 * the dialogs and tasks around it (ClearLogsCallback, NetworkChangeClickListener,
 * ValidatingDialogListener, RetryReadTask) call back through the static hooks below.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.BiometricException;
import unnamed.Ipv4Utils;
import unnamed.WipeMessages;

public class DeviceControl {
    /**
     * Preference in "zkreader" holding when the punch log was last saved as CSV; the wipe dialog
     * reads it through getExportTime.
     */
    private static final String KEY_EXPORT = "att_last_export_ms";

    public final MainActivity activity;
    private final TextView progressText;
    private final TextView connectionText;
    /**
     * The four action buttons, kept so setControlsEnabled can switch them all together.
     */
    private final List<Button> buttons = new ArrayList<Button>();

    /**
     * The connection line sits above the four buttons and the progress line below them, in the
     * order they are added.
     */
    public DeviceControl(MainActivity activity) {
        this.activity = activity;
        LinearLayout section = (LinearLayout) activity.findViewById(R.id.sectionDevices);
        connectionText = new TextView(activity);
        progressText = new TextView(activity);
        section.addView(connectionText);
        addButton(section, "تفريغ سجلات الحضور", this::startClearLogs);
        addButton(section, "إعدادات الشبكة", this::startNetworkChange);
        addButton(section, "ضبط المصنع", this::startWipe);
        addButton(section, "إعادة تشغيل المكنة", this::startRestart);
        section.addView(progressText);
    }

    private void addButton(LinearLayout section, String text, final Runnable action) {
        Button button = Ui.secondaryButton(activity, text);
        button.setOnClickListener(v -> action.run());
        buttons.add(button);
        section.addView(button);
    }

    public void setControlsEnabled(boolean enabled) {
        for (Button button : buttons) button.setEnabled(enabled);
    }

    public void setConnectionStatus(String text, boolean ok) {
        connectionText.setText(text);
        connectionText.setTextColor(activity.getResources().getColor(ok ? R.color.ok : R.color.err));
    }

    private void show(String text, int color) {
        progressText.setText(text);
        progressText.setTextColor(activity.getResources().getColor(color));
    }

    /** Reads the counts and the punch log, then ClearLogsCallback asks for the word. */
    private void startClearLogs() {
        // Filled by the job and handed to ClearLogsCallback, which reads them once the job has
        // succeeded.
        final DeviceSession.SyncPayload[] payloads = new DeviceSession.SyncPayload[1];
        final List items = new ArrayList();
        setControlsEnabled(false);
        show("بيقرا السجلات…", R.color.text_muted);
        activity.runJob(session -> {
            // fetchDeviceInfo comes first because its recordCount tells readAttendance how many
            // punches to read.
            payloads[0] = session.fetchDeviceInfo(MainActivity.COMM_KEY);
            session.ensureConnected(MainActivity.COMM_KEY);
            items.addAll(session.readAttendance(payloads[0].recordCount));
        }, new ClearLogsCallback(this, payloads, items));
    }

    private void startNetworkChange() {
        // Stays empty for any option that is not read; the values are both prefilled in the form
        // and passed on to the listener as the old address.
        final String[] current = {"", "", ""};
        activity.runJob(session -> {
            session.ensureConnected(MainActivity.COMM_KEY);
            current[0] = session.readOption("IPAddress");
            current[1] = session.readOption("NetMask");
            current[2] = session.readOption("GATEIPAddress");
        }, new MainActivity.JobCallback() {
            public void onSuccess() {
                LinearLayout form = new LinearLayout(activity);
                form.setOrientation(LinearLayout.VERTICAL);
                EditText ip = activity.dialogField("IP", current[0], form);
                EditText mask = activity.dialogField("Mask", current[1], form);
                EditText gateway = activity.dialogField("Gateway", current[2], form);
                // The listener gets the three edited fields plus the values read before editing.
                new AlertDialog.Builder(activity, R.style.AppDialog).setTitle("إعدادات الشبكة").setView(form)
                        .setPositiveButton("كمّل", new NetworkChangeClickListener(DeviceControl.this, ip, mask, gateway, current[0], current[1], current[2]))
                        .setNegativeButton("إلغاء", null).show();
            }

            public void onError(BiometricException e) {
                show(invokeDescribeError(DeviceControl.this, e), R.color.err);
            }
        });
    }

    private void startWipe() {
        final DeviceSession.SyncPayload[] info = new DeviceSession.SyncPayload[1];
        // The counts are read first so the dialog can state what the wipe would erase, along with
        // when the log was last exported.
        activity.runJob(session -> info[0] = session.fetchDeviceInfo(MainActivity.COMM_KEY), new MainActivity.JobCallback() {
            public void onSuccess() {
                LinearLayout form = new LinearLayout(activity);
                form.setOrientation(LinearLayout.VERTICAL);
                TextView error = new TextView(activity);
                EditText input = activity.dialogField("اكتب: امسح", "", form);
                form.addView(error);
                // The positive button gets a null listener here; the dialog, input and error view
                // go to ValidatingDialogListener when the dialog is shown.
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppDialog).setTitle("ضبط المصنع")
                        .setMessage(WipeMessages.wipeSummary(info[0].userCount, info[0].fingerCount, info[0].recordCount)
                                + "\n" + WipeMessages.lastExportMessage(getExportTime(DeviceControl.this)))
                        .setView(form).setPositiveButton("امسح المكنة", null).setNegativeButton("إلغاء", null).create();
                // The counts are passed along so the wipe can record them in the audit log.
                dialog.setOnShowListener(new ValidatingDialogListener(DeviceControl.this, dialog, input, error,
                        info[0].userCount, info[0].fingerCount, info[0].recordCount));
                dialog.show();
            }

            public void onError(BiometricException e) {
                show(invokeDescribeError(DeviceControl.this, e), R.color.err);
            }
        });
    }

    private void startRestart() {
        // Read before the restart so the retry task knows which host and port to poll.
        final DeviceStorage.Device device = DeviceStorage.activeDevice(activity);
        activity.runJob(session -> session.restartDevice(MainActivity.COMM_KEY), new MainActivity.JobCallback() {
            public void onSuccess() {
                show("المكنة بتعيد التشغيل… مستني ترد", R.color.text_muted);
                // Waiting for the terminal runs on a separate thread, since it can take as long as
                // the reboot does.
                new Thread(new RetryReadTask(DeviceControl.this, device.host, device.port)).start();
            }

            public void onError(BiometricException e) {
                show(invokeDescribeError(DeviceControl.this, e), R.color.err);
            }
        });
    }

    public static MainActivity getActivity(DeviceControl control) {
        return control.activity;
    }

    public static TextView getProgressText(DeviceControl control) {
        return control.progressText;
    }

    /** When the punch log was last saved on the phone, 0 for never. */
    public static long getExportTime(DeviceControl control) {
        // Returns 0 when no export has ever been saved.
        return control.activity.getSharedPreferences("zkreader", MainActivity.MODE_PRIVATE).getLong(KEY_EXPORT, 0L);
    }

    public static String invokeDescribeError(DeviceControl control, BiometricException e) {
        String[] lines = control.activity.describe(e, control.activity.currentIp());
        return lines[0] + "\n" + lines[1];
    }

    /** Saves the punches as CSV first; only a saved copy lets the log be emptied. */
    public static void invokeExportAttendanceBackup(final DeviceControl control, List items, final int count) {
        // One comma-separated line per punch under an Arabic header.
        StringBuilder csv = new StringBuilder("الكود,التاريخ,الوقت,الحالة,التحقق\n");
        for (Object value : items) {
            DeviceSession.AttendanceRecord r = (DeviceSession.AttendanceRecord) value;
            csv.append(r.userId).append(',').append(r.date).append(',').append(r.time).append(',')
                    .append(r.verifyMode).append(',').append(r.status).append('\n');
        }
        // If the file cannot be saved the method returns before clearing anything, and the export
        // time is not updated.
        final String path;
        try {
            path = control.activity.saveCsv("attendance_backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv", csv.toString());
        } catch (Exception e) {
            control.show("النسخة ماتحفظتش، فمفيش تفريغ: " + e.getMessage(), R.color.err);
            return;
        }
        // The export time is stored as soon as the file exists, even if the clearing below then
        // fails.
        control.activity.getSharedPreferences("zkreader", MainActivity.MODE_PRIVATE).edit().putLong(KEY_EXPORT, System.currentTimeMillis()).apply();
        control.activity.runJob(session -> {
            // A reply that is not ok is turned into an exception so onError can report that the
            // copy was saved but the log was not emptied.
            if (!session.clearAttendance(MainActivity.COMM_KEY).ok) {
                throw new BiometricException("cmd_error", "CMD_CLEAR_ATTLOG", -1, "المكنة رفضت التفريغ");
            }
        }, new MainActivity.JobCallback() {
            public void onSuccess() {
                // The count shown is the number of punches read before the dialog, not one
                // returned by the terminal.
                control.show("اتفرّغ " + count + " سجل · النسخة: " + path, R.color.ok);
                AuditLog.log(control.activity, "جهاز", "تفريغ السجلات", count + " سجل · " + path);
            }

            public void onError(BiometricException e) {
                control.show("النسخة اتحفظت بس التفريغ فشل: " + invokeDescribeError(control, e), R.color.err);
            }
        });
    }

    public static void invokeExecuteWipe(final DeviceControl control, final int users, final int fingers, final int logs) {
        control.activity.runJob(session -> {
            // A refused reset raises an exception, so no success message or audit entry is
            // written.
            if (!session.clearDeviceData(MainActivity.COMM_KEY).ok) {
                throw new BiometricException("cmd_error", "CMD_CLEAR_DATA", -1, "المكنة رفضت ضبط المصنع");
            }
        }, new MainActivity.JobCallback() {
            public void onSuccess() {
                control.show("اتعمل ضبط المصنع", R.color.ok);
                // The audit entry records the counts that were read before the dialog was
                // confirmed.
                AuditLog.log(control.activity, "جهاز", "ضبط المصنع", users + " مستخدم · " + fingers + " بصمة · " + logs + " سجل");
            }

            public void onError(BiometricException e) {
                control.show(invokeDescribeError(control, e), R.color.err);
            }
        });
    }

    /** Writes the new address, points the saved device at it, restarts and waits for an answer. */
    public static void invokeApplyNetworkSettings(final DeviceControl control, String currentIp, String currentMask, String currentGateway,
                                                  final String ip, final String mask, final String gateway) {
        // Captured while it still carries the old host, so the right saved entry is replaced
        // below.
        final DeviceStorage.Device device = DeviceStorage.activeDevice(control.activity);
        control.activity.runJob(session -> {
            session.ensureConnected(MainActivity.COMM_KEY);
            // All three options are written before the restart, which comes last.
            session.writeOption("IPAddress", ip);
            session.writeOption("NetMask", mask);
            session.writeOption("GATEIPAddress", gateway);
            session.restartDevice(MainActivity.COMM_KEY);
        }, new MainActivity.JobCallback() {
            public void onSuccess() {
                // The entry is removed under its old host, saved again with the new IP and made
                // active.
                DeviceStorage.removeDevice(control.activity, device);
                device.host = ip;
                DeviceStorage.saveDevice(control.activity, device);
                DeviceStorage.setActiveDevice(control.activity, device);
                // The audit detail is built from the old IP and the new IP, mask and gateway.
                AuditLog.log(control.activity, "جهاز", "الشبكة", Ipv4Utils.describeNetworkChange(currentIp, ip, mask, gateway));
                control.show("اتكتبت الشبكة · مستني المكنة على " + ip, R.color.text_muted);
                // Polls the new IP, because the terminal should answer there after its restart.
                new Thread(new RetryReadTask(control, ip, device.port)).start();
            }

            public void onError(BiometricException e) {
                control.show(invokeDescribeError(control, e), R.color.err);
            }
        });
    }
}
