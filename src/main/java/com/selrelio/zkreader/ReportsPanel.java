/*
 * Drives the attendance reports screen by merging punch logs read from the biometric device with
 * manual entries saved in the app, then filtering the result to one day or one month.
 * loadDeviceRecords runs the device reads in a background job and fills deviceRecords and
 * knownUserIds. rebuildRecords then reloads the manual file, filters and sorts both sources into
 * filteredRecords, sets the per-source counts and renders the text preview through buildReport.
 * The CSV, XLSX and PDF exports read only filteredRecords and those counts, so they show whatever
 * the last rebuild produced. The lower half records, lists and deletes manual punches for people
 * who forgot to scan, with a duplicate check and a confirmation dialog before each write.
 */
package com.selrelio.zkreader;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.AttendanceReport;
import unnamed.AuthTypes;
import unnamed.BiometricException;
import unnamed.FingerprintEntries;
import unnamed.FingerprintUtils;
import unnamed.PdfReport;
import unnamed.SessionState;
import unnamed.StatusLabels;

public class ReportsPanel {
    /**
     * One punch as the report shows it, built either from a device record in loadDeviceRecords or
     * from a saved manual record in rebuildRecords and reloadManualEntries. Fields start as empty
     * strings, but the copy steps assign source values directly.
     */
    public static class AttendanceRow {
        public String userId = "";
        public String userName = "";
        public String date = "";
        public String time = "";
        public String weekday = "";
        public int punchCode;
        /**
         * Default source label; manual rows overwrite it with the manual label, and device rows
         * with the normalized value of the record's extra field.
         */
        public String source = "جهاز";
        public String note = "";

        /**
         * Holds the reason typed for a manual entry; device rows leave it empty.
         */
        public String remark = "";

        // كود طريقة التحقق اللي الجهاز سجّلها.
        public int methodCode;

        /**
         * Manual rows always get the fixed password label, whatever methodCode holds; only device
         * rows set methodCode, so manual rows keep 0 there. Every other row is labelled through
         * AuthTypes.
         */
        public String getMethodLabel() {
            if (LABEL_MANUAL.equals(StatusLabels.normalizeSource(source))) {
                return "باسورد (يدوي)";
            }
            return AuthTypes.authTypeLabel(methodCode);
        }

        /**
         * Drops a leading "date + space" from the note when it matches this row's date, so the
         * date isn't shown twice. For example, with date D and note "D 08:15 x" the text passed on
         * is "08:15 x". A note that doesn't start that way is passed through unchanged.
         */
        public String getNoteText() {
            String raw = note == null ? "" : note;
            if (date != null && date.length() > 0 && raw.length() > date.length() && raw.startsWith(date + " ")) {
                raw = raw.substring(date.length() + 1);
            }
            return StatusLabels.noteText(source, raw);
        }

        /**
         * 0 maps to check-in and 1 to check-out; any other code shows as the state text plus the
         * number, e.g. 4 gives "حالة 4". Device rows fill punchCode from the record's verifyMode.
         */
        public String getPunchLabel() {
            if (punchCode == 0) {
                return "دخول";
            }
            if (punchCode == 1) {
                return "خروج";
            }
            return "حالة " + punchCode;
        }

        /**
         * With name N and id 12 this gives "N (12)"; with an empty or null name it gives just
         * "12".
         */
        public String getUserLabel() {
            if (userName == null || userName.length() == 0) {
                return userId;
            }
            return userName + " (" + userId + ")";
        }
    }

    /**
     * Period modes decide whether matchesPeriod compares the whole yyyy-MM-dd date or only the
     * yyyy-MM prefix.
     */
    private static final int PERIOD_DAY = 0;
    private static final int PERIOD_MONTH = 1;
    /**
     * The bucket labels are compared against StatusLabels.normalizeSource output. Rows that match
     * neither bucket count as device rows.
     */
    private static final String LABEL_MANUAL = "يدوي";
    private static final String LABEL_CORRECTED = "معدّل";

    private final MainActivity activity;
    private final TextView periodLabel;
    private final TextView statusView;
    private final TextView previewView;

    private final TextView exportPathView;
    private final TextView manualStatusView;
    private final TextView manualWhenView;
    private final Button dayButton;
    private final Button monthButton;
    private final Button runReportButton;
    private final Button exportCsvButton;
    private final Button exportXlsxButton;
    private Button exportPdfButton;
    private final Button manualWhenButton;
    private final Button manualSaveButton;
    private final EditText manualUserIdField;
    private final EditText manualReasonField;
    private final EditText manualNameField;
    private final CheckBox manualPunchCheck;
    private final LinearLayout manualList;
    /**
     * reportCalendar holds the chosen report period, and month mode pins its day to 1.
     * clockCalendar holds the timestamp for the next manual entry and changes only through the
     * clock pickers.
     */
    private final Calendar reportCalendar = Calendar.getInstance();
    private final Calendar clockCalendar = Calendar.getInstance();
    private int periodMode = PERIOD_DAY;
    /**
     * deviceRecords keeps the rows from the last device read that got through reading.
     * manualRecords is rebuilt from the saved file on each rebuild. filteredRecords is the sorted,
     * period-filtered list that the preview and every export use.
     */
    private List deviceRecords = new ArrayList();
    private List manualRecords = new ArrayList();
    private List filteredRecords = new ArrayList();

    /**
     * Set at the end of rebuildRecords from each row's normalized source over filteredRecords, and
     * reused in the export status lines and the PDF note.
     */
    private int deviceCount;
    private int manualCount;
    private int correctedCount;
    // سطور ملف الإدخال اليدوي اللي ماتقرتش واتخطت.
    private List unreadRows = new ArrayList();
    /**
     * Holds every key of the names map, which has both the numeric uid text and the user id of
     * each device user. buildUserSection uses it to list who did not punch.
     */
    private List knownUserIds = new ArrayList();
    /**
     * A non-empty lastError means the last device read failed, and buildReport then prints a
     * warning. onSuccess clears it.
     */
    private String lastError = "";
    private int lastErrorCode;
    private int deviceLogCount = -1; // كام سجل الجهاز شايف (عشان نفرّق بين "فاضي" و"قراءة فشلت")

    /**
     * Looks up all views and wires each button before drawing the header, the clock label and the
     * manual data. Until a device read runs, the preview therefore holds manual rows only.
     */
    public ReportsPanel(MainActivity activity) {
        this.activity = activity;

        periodLabel = (TextView) activity.findViewById(R.id.repPeriodLabel);

        statusView = (TextView) activity.findViewById(R.id.repStatus);
        previewView = (TextView) activity.findViewById(R.id.repPreview);

        exportPathView = (TextView) activity.findViewById(R.id.repExportPath);
        manualStatusView = (TextView) activity.findViewById(R.id.manualStatus);
        manualWhenView = (TextView) activity.findViewById(R.id.manualWhen);
        dayButton = (Button) activity.findViewById(R.id.btnRepDay);
        monthButton = (Button) activity.findViewById(R.id.btnRepMonth);
        runReportButton = (Button) activity.findViewById(R.id.btnRunReport);
        exportCsvButton = (Button) activity.findViewById(R.id.btnRepExport);
        exportXlsxButton = (Button) activity.findViewById(R.id.btnRepXlsx);
        exportPdfButton = (Button) activity.findViewById(R.id.btnRepPdf);
        manualWhenButton = (Button) activity.findViewById(R.id.btnManualWhen);
        manualSaveButton = (Button) activity.findViewById(R.id.btnManualSave);
        manualUserIdField = (EditText) activity.findViewById(R.id.manualUserId);
        manualReasonField = (EditText) activity.findViewById(R.id.manualReason);
        manualNameField = (EditText) activity.findViewById(R.id.manualName);
        manualPunchCheck = (CheckBox) activity.findViewById(R.id.manualPunch);
        manualList = (LinearLayout) activity.findViewById(R.id.manualList);

        dayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDayPicker();
            }
        });
        monthButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMonthPicker();
            }
        });
        runReportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadDeviceRecords();
            }
        });
        exportCsvButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exportRecords(false);
            }
        });
        exportXlsxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exportRecords(true);
            }
        });
        // The PDF button is the only button that isn't final and is null-checked, because
        // findViewById returns null when the layout has no such id.
        if (exportPdfButton != null) {
            exportPdfButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    exportPdf();
                }
            });
        }
        manualWhenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClockDatePicker();
            }
        });
        manualSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitManualEntry();
            }
        });

        updateHeader();
        updateClock();
        reloadManualEntries();
    }

    /**
     * Toggles all the action buttons together, with the PDF one only when it exists. The text
     * fields and the checkbox stay editable.
     */
    public void setControlsEnabled(boolean enabled) {
        dayButton.setEnabled(enabled);
        monthButton.setEnabled(enabled);
        runReportButton.setEnabled(enabled);
        exportCsvButton.setEnabled(enabled);
        exportXlsxButton.setEnabled(enabled);
        if (exportPdfButton != null) {
            exportPdfButton.setEnabled(enabled);
        }
        manualSaveButton.setEnabled(enabled);
        manualWhenButton.setEnabled(enabled);
    }

    /**
     * Rebuilds the manual rows from the saved file, then calls rebuildRecords, which reloads the
     * file again to build the preview. renderManualList reads the file a third time for the
     * on-screen list.
     */
    public void reloadManualEntries() {
        manualRecords = new ArrayList();
        List saved = AttendanceFiles.loadAllRecords(activity);
        for (int i = 0; i < saved.size(); i++) {
            AttendanceFiles.AttendanceRecord record = (AttendanceFiles.AttendanceRecord) saved.get(i);
            AttendanceRow row = new AttendanceRow();
            row.userId = record.userId;
            row.userName = record.userName;
            row.date = record.date;
            row.time = record.time;
            row.weekday = weekdayName(record.date);
            row.punchCode = record.punch;
            row.source = "يدوي";
            row.note = "";
            row.remark = record.reason == null ? "" : record.reason;
            manualRecords.add(row);
        }
        rebuildRecords();
        renderManualList();
    }

    /**
     * The active mode's button gets the soft background and the other gets the tab background, so
     * exactly one of the two looks selected.
     */
    private void updateHeader() {
        String text;
        if (periodMode == PERIOD_DAY) {
            text = "التقرير اليومي · " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(reportCalendar.getTime());
        } else {
            text = "التقرير الشهري · " + new SimpleDateFormat("yyyy-MM", Locale.US).format(reportCalendar.getTime());
        }
        periodLabel.setText(text);
        dayButton.setBackgroundResource(periodMode == PERIOD_DAY ? R.drawable.bg_button_soft : R.drawable.bg_tab);
        monthButton.setBackgroundResource(periodMode == PERIOD_MONTH ? R.drawable.bg_button_soft : R.drawable.bg_tab);
    }

    /**
     * Opens on the current report date. Picking a day switches to day mode and rebuilds from the
     * device rows already in memory, without reading the device again.
     */
    private void showDayPicker() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                periodMode = PERIOD_DAY;
                reportCalendar.set(year, month, day);
                updateHeader();
                rebuildRecords();
            }
        }, reportCalendar.get(Calendar.YEAR), reportCalendar.get(Calendar.MONTH), reportCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * The picker's day is ignored and the calendar is set to day 1, so only the year and month
     * affect the header and the month prefix match.
     */
    private void showMonthPicker() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                periodMode = PERIOD_MONTH;
                reportCalendar.set(year, month, 1);
                updateHeader();
                rebuildRecords();
            }
        }, reportCalendar.get(Calendar.YEAR), reportCalendar.get(Calendar.MONTH), 1);
        dialog.show();
    }

    /**
     * Runs the device work through activity.runJob. execute does the blocking reads and the
     * callback then refreshes the screen. The attendance session is closed before a second
     * connection reads the user names.
     */
    private void loadDeviceRecords() {
        setStatus(statusView, "بيقرا سجلات الحضور من الجهاز…", R.color.text_muted);
        final SessionState session = new SessionState();

        activity.runJob(new MainActivity.DeviceJob() {
            public void execute(DeviceSession device) throws BiometricException {
                device.ensureConnected(MainActivity.COMM_KEY);
                session.openSession("attendance");
                // Index 1 of the counts is the attendance log count. It sizes the read and is kept
                // for the read-failure warning. Index 0 is used as the user count in the names
                // step.
                int[] counts = device.readUserCounts();
                deviceLogCount = counts[1];
                List records = device.readAttendance(counts[1]);
                // The return value isn't kept, so any correction has to act on the passed list
                // before rows are built from it.
                PunchCorrections.applyCorrections(activity, records);

                // نقفل جلسة السجلات الأول، وبعدين نقرأ الأسماء على جلسة تانية.
                Map namesById = new LinkedHashMap();
                device.closeSockets();
                session.closeSession();

                // The names read uses its own connection with a 5000 timeout. A BiometricException
                // in this step is only logged, so attendance rows still come out, with empty
                // names. The finally block closes that connection, ends the session and merges its
                // log into the job log.
                DeviceSession namesSession = CardSessions.openSession(
                        activity, activity.currentIp(), activity.currentPort(), 5000);
                session.openSession("names");
                try {
                    namesSession.ensureConnected(MainActivity.COMM_KEY);
                    int namesCount = namesSession.readUserCounts()[0];
                    List users = namesSession.readUsers(namesCount);
                    for (int i = 0; i < users.size(); i++) {
                        DeviceSession.UserRecord user = (DeviceSession.UserRecord) users.get(i);
                        // Each user is stored under both the uid text and the user id, so the
                        // lookup by row.userId further down finds a name whichever of the two the
                        // attendance record carries.
                        namesById.put(String.valueOf(user.uid), user.displayName());
                        namesById.put(user.userId, user.displayName());
                    }
                } catch (BiometricException e) {
                    device.log.add("names session failed (" + e.code + "): " + e.getMessage());
                } finally {
                    namesSession.closeSockets();
                    session.closeSession();
                    device.log.addAll(namesSession.log);
                }

                // Set even when the names read failed. In that case it is empty and the report
                // shows the "no user list" message instead of the not-punched list.
                knownUserIds = new ArrayList(namesById.keySet());

                // Replaced only after both reads finish. If an exception escapes earlier, the
                // previous rows stay, and onError rebuilds with them.
                deviceRecords = new ArrayList();
                for (int i = 0; i < records.size(); i++) {
                    DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) records.get(i);
                    AttendanceRow row = new AttendanceRow();
                    row.userId = record.userId;
                    row.userName = namesById.containsKey(row.userId) ? (String) namesById.get(row.userId) : "";
                    row.date = record.date;
                    row.time = record.time;
                    row.weekday = record.weekday;
                    // punchCode takes verifyMode and methodCode takes status. getPunchLabel and
                    // getMethodLabel read them in exactly this arrangement.
                    row.punchCode = record.verifyMode;
                    row.source = StatusLabels.normalizeSource(record.extra);
                    row.note = record.note;
                    row.methodCode = record.status;
                    deviceRecords.add(row);
                }
            }
        }, new MainActivity.JobCallback() {
            // Clears the error state and logs how many device rows were read. The rebuild then
            // refilters everything for the current period.
            public void onSuccess() {
                lastError = "";
                lastErrorCode = 0;
                activity.appendLog(Collections.singletonList("report · read " + deviceRecords.size() + " device records"));
                rebuildRecords();
                setStatus(statusView, "تمت القراءة من الجهاز. المعاينة تحت جاهزة.", R.color.ok);
            }

            // describe returns a two-part message that is kept for the report warning and shown on
            // two lines. The rebuild still runs so the preview carries the warning.
            public void onError(BiometricException error) {
                String[] message = activity.describe(error, activity.currentIp());
                lastError = message[0] + " · " + message[1];
                lastErrorCode = error.attempts;
                rebuildRecords();
                setStatus(statusView, message[0] + "\n" + message[1]
                                + "\n(التقرير تحت فيه السجلات المحفوظة في التطبيق بس)",
                        R.color.err);
            }

        });
    }

    /**
     * Plain string comparison, so row dates must be zero-padded yyyy-MM-dd. In month mode with
     * month 03 of year Y, the prefix "Y-03" matches every row whose date starts with it.
     */
    private boolean matchesPeriod(AttendanceRow row) {
        if (periodMode == PERIOD_DAY) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(reportCalendar.getTime());
            return row.date.equals(day);
        }
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(reportCalendar.getTime());
        return row.date.startsWith(month);
    }

    /**
     * Reloads the manual file on every call, so the preview always includes saved entries. Device
     * rows come only from memory.
     */
    private void rebuildRecords() {
        manualRecords = new ArrayList();
        List unread = new ArrayList();
        // Returns the records that parsed and adds one RecordIssue per skipped line to the passed
        // list. The rest of the file still loads.
        List manualList = AttendanceFiles.loadRecordsInto(activity, unread);
        for (int i = 0; i < manualList.size(); i++) {
            AttendanceFiles.AttendanceRecord record = (AttendanceFiles.AttendanceRecord) manualList.get(i);
            AttendanceRow row = new AttendanceRow();
            row.userId = record.userId;
            row.userName = record.userName;
            row.date = record.date;
            row.time = record.time;
            row.weekday = weekdayName(record.date);
            row.punchCode = record.punch;
            row.source = "يدوي";
            row.note = "";
            row.remark = record.reason == null ? "" : record.reason;
            manualRecords.add(row);
        }

        List combined = new ArrayList();
        int fromDevice = 0;
        for (int i = 0; i < deviceRecords.size(); i++) {
            AttendanceRow row = (AttendanceRow) deviceRecords.get(i);
            if (matchesPeriod(row)) {
                combined.add(row);
                fromDevice += 1;
            }
        }
        int fromManual = 0;
        for (int i = 0; i < manualRecords.size(); i++) {
            AttendanceRow row = (AttendanceRow) manualRecords.get(i);
            if (matchesPeriod(row)) {
                combined.add(row);
                fromManual += 1;
            }
        }
        // Orders by date text, then time text. For zero-padded yyyy-MM-dd and HH:mm:ss this
        // matches time order. Collections.sort is stable, so a device row stays ahead of a manual
        // row with the same date and time.
        Collections.sort(combined, new Comparator() {
            public int compare(Object leftValue, Object rightValue) {
                AttendanceRow left = (AttendanceRow) leftValue;
                AttendanceRow right = (AttendanceRow) rightValue;
                int dateCompare = left.date.compareTo(right.date);
                if (dateCompare != 0) {
                    return dateCompare;
                }
                return left.time.compareTo(right.time);
            }
        });

        unreadRows = unread;
        filteredRecords = combined;
        deviceCount = fromDevice;
        manualCount = fromManual;
        correctedCount = 0;
        // The source loops above count device-list and manual-list rows, but the counts kept come
        // from this pass over normalized sources. A device row whose source normalizes to the
        // corrected label counts as corrected, not as device.
        int ohterCount = 0;
        int counterCount = 0;
        for (int i = 0; i < combined.size(); i++) {
            AttendanceRow r = (AttendanceRow) combined.get(i);
            String src = StatusLabels.normalizeSource(r.source);
            if (LABEL_MANUAL.equals(src)) {
                counterCount += 1;
            } else if (LABEL_CORRECTED.equals(src)) {
                correctedCount += 1;
            } else {
                ohterCount += 1;
            }
        }
        deviceCount = ohterCount;
        manualCount = counterCount;
        previewView.setText(buildReport(combined));

        // Lists at most five issues. With 7 unread lines the note says 7, shows five descriptions,
        // then a line with "…".
        if (unreadRows.isEmpty()) {
            setStatus(manualStatusView, "", R.color.text_muted);
        } else {
            StringBuilder note = new StringBuilder();
            note.append("في ").append(unreadRows.size()).append(" سطر في ملف الإدخال اليدوي مش مقروء واتخطى (الباقي اتحمّل):");
            for (int i = 0; i < unreadRows.size(); i++) {
                if (i >= 5) {
                    note.append("\n…");
                    break;
                }
                AttendanceFiles.RecordIssue issue = (AttendanceFiles.RecordIssue) unreadRows.get(i);
                note.append("\n").append(issue.describe());
            }
            setStatus(manualStatusView, note.toString(), R.color.warn);
        }
    }

    /**
     * Converts each row into a PunchRecord, using the combined name-and-id label as the employee
     * name and punchCode as the index. The shift settings are loaded fresh on each call, so rule
     * changes apply on the next rebuild.
     */
    private List buildSummaryRows(List rows) {
        ShiftSettings shift = ShiftSettings.load(activity);
        List punches = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            AttendanceRow row = (AttendanceRow) rows.get(i);
            AttendanceUtils.PunchRecord record = new AttendanceUtils.PunchRecord();
            record.employeeId = row.userId;
            record.employeeName = row.getUserLabel();
            record.date = row.date;
            record.time = row.time;
            record.index = row.punchCode;
            punches.add(record);
        }
        return AttendanceUtils.buildDailySummaries(punches, shift.toRule());
    }

    /**
     * Totals are added for every summary, but only the first 300 days are printed. With 320
     * summaries, 300 lines appear, then a note that 20 more days are in the export, and the totals
     * still cover all 320.
     */
    private String buildWorkSummary(List summaries) {
        StringBuilder summary = new StringBuilder();
        summary.append("\nحساب الشغل (وردية ").append(ShiftSettings.load(activity).shiftStart).append(" - ").append(ShiftSettings.load(activity).shiftEnd).append(")\n");
        int shown = 0;
        int totalMinutes = 0;
        int totalLate = 0;
        int totalOver = 0;
        for (int i = 0; i < summaries.size(); i++) {
            AttendanceUtils.DailySummary item = (AttendanceUtils.DailySummary) summaries.get(i);
            totalMinutes += item.totalDelayMinutes;
            totalLate += item.lateMinutes;
            totalOver += item.overtimeMinutes;
            if (shown >= 300) {
                continue;
            }
            summary.append(item.date).append("  ").append(item.employeeName).append("\n");
            summary.append("   دخول ").append(item.firstPunchTime.length() == 0 ? "—" : item.firstPunchTime);
            summary.append(" · خروج ").append(item.checkOutTime.length() == 0 ? "—" : item.checkOutTime);
            summary.append(" · ساعات ").append(item.getTotalDelayText());
            summary.append(" · تأخير ").append(item.getLateText());
            summary.append(" · إضافي ").append(item.getOvertimeText());
            summary.append(" · ").append(item.status).append("\n");
            shown += 1;
        }
        if (summaries.size() > shown) {
            summary.append("… وفيه ").append(summaries.size() - shown).append(" يوم كمان في التصدير\n");
        }
        summary.append("الإجمالى: ساعات ").append(AttendanceUtils.formatDuration(totalMinutes));
        summary.append(" · تأخير ").append(totalLate).append(" دقيقة");
        summary.append(" · إضافي ").append(totalOver).append(" دقيقة\n");
        return summary.toString();
    }

    /**
     * Prints the same summaries against the shift times with no totals. It stops at 300 with a
     * single "…" line.
     */
    private String buildComparison(List summaries) {
        ShiftSettings shift = ShiftSettings.load(activity);
        StringBuilder comparison = new StringBuilder();
        comparison.append("\nمقارنة الوردية (").append(shift.shiftStart).append(" - ").append(shift.shiftEnd).append(")\n");
        int shown = 0;
        for (int i = 0; i < summaries.size(); i++) {
            AttendanceUtils.DailySummary item = (AttendanceUtils.DailySummary) summaries.get(i);
            if (shown >= 300) {
                comparison.append("…\n");
                break;
            }
            comparison.append(item.employeeName);
            comparison.append(" · دخول ").append(item.firstPunchTime);
            comparison.append(" · خروج ").append(item.checkOutTime);
            comparison.append(" · تأخير ").append(item.getLateText()).append(" دقيقة");
            comparison.append(" · إضافي ").append(item.getOvertimeText()).append(" دقيقة");
            comparison.append(" · ").append(item.status).append("\n");
            shown += 1;
        }
        return comparison.toString();
    }

    /**
     * Feeds AttendanceReport with (id, date) pairs and (id, date, late minutes) triples, plus the
     * number of distinct dates among the summaries. nameMap keeps the last non-empty name per id.
     * When no lines come back, the section is left out entirely.
     */
    private String buildRecentSummary(List summaries, List filtered) {
        List lateReport = new ArrayList();
        List attendance30 = new ArrayList();
        Set dateSet = new LinkedHashSet();
        Map nameMap = new LinkedHashMap();
        for (int i = 0; i < summaries.size(); i++) {
            AttendanceUtils.DailySummary item = (AttendanceUtils.DailySummary) summaries.get(i);
            attendance30.add(new String[] { item.employeeId, item.date });
            lateReport.add(new String[] { item.employeeId, item.date, String.valueOf(item.lateMinutes) });
            dateSet.add(item.date);
            if (item.employeeName != null && item.employeeName.length() > 0) {
                nameMap.put(item.employeeId, item.employeeName);
            }
        }
        List lines = AttendanceReport.formatLines(
                AttendanceReport.buildSummaries(attendance30, lateReport, dateSet.size()), nameMap);
        if (lines.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\nملخص التأخير (").append(dateSet.size()).append(" يوم في الفترة)\n");
        int shown = 0;
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            if (shown >= 300) {
                builder.append("…\n");
                break;
            }
            builder.append(line).append('\n');
            shown += 1;
        }
        return builder.toString();
    }

    /**
     * Day mode only. Each row in the period becomes an [id, ""] pair. excludeListed takes the
     * known ids against those pairs, and the remainder is described with 12 as the third argument.
     */
    private String buildUserSection(List filtered) {
        if (knownUserIds.isEmpty()) {
            return "\nمين مابصمش: مفيش قايمة مستخدمين مقروءة من الجهاز.\n";
        }
        List signed = new ArrayList();
        for (int i = 0; i < filtered.size(); i++) {
            AttendanceRow row = (AttendanceRow) filtered.get(i);
            signed.add(new String[] { row.userId, "" });
        }
        List failed = FingerprintUtils.excludeListed(knownUserIds, signed);
        return "\n" + FingerprintUtils.describeFailedFingerprints(knownUserIds.size(), failed, 12) + "\n";
    }

    /**
     * Builds the preview text: a title and counts, an optional read warning, the day's lines, then
     * the work, shift and lateness sections, who didn't punch in day mode, and one block per user.
     */
    private String buildReport(List filtered) {
        StringBuilder report = new StringBuilder();
        String title = periodMode == PERIOD_DAY ? "تقرير يوم " : "تقرير شهر ";
        String periodText = new SimpleDateFormat(periodMode == PERIOD_DAY ? "yyyy-MM-dd" : "yyyy-MM", Locale.US).format(reportCalendar.getTime());
        report.append(title).append(periodText).append('\n');

        // Buckets rows by normalized source with the same rule rebuildRecords uses for the stored
        // counts.
        int localCount = 0;
        int manualReportCount = 0;
        int correctedNowCount = 0;
        for (int i = 0; i < filtered.size(); i++) {
            AttendanceRow row = (AttendanceRow) filtered.get(i);
            String src = StatusLabels.normalizeSource(row.source);
            if (LABEL_MANUAL.equals(src)) {
                manualReportCount += 1;
            } else if (LABEL_CORRECTED.equals(src)) {
                correctedNowCount += 1;
            } else {
                localCount += 1;
            }
        }
        report.append("إجمالي السجلات: ").append(filtered.size());
        report.append(" · ").append(StatusLabels.describeCounts(localCount, manualReportCount, correctedNowCount));
        // The warning appears even when rows exist. It shows the device's own log count, or "؟"
        // while deviceLogCount is still -1, so a failed read isn't taken as an empty log.
        boolean hasReadError = lastError.length() > 0;
        if (hasReadError) {
            report.append("\nتحذير: قراءة سجلات الجهاز فشلت — ").append(lastError);
            report.append("\nالجهاز بيقول إن عنده ")
                    .append(deviceLogCount < 0 ? "؟" : String.valueOf(deviceLogCount))
                    .append(" سجل، فالقراءة اللي فشلت مش معناها إن مفيش سجلات.");
        }

        // An empty period ends the report here, with a message that depends on whether the device
        // read failed. The summaries are skipped.
        if (filtered.isEmpty()) {
            report.append("\n\n");
            if (hasReadError) {
                report.append("مش قادرين نقرا سجلات الجهاز، فمفيش سجلات جهاز نعرضها دلوقتي.");
            } else {
                report.append("مفيش سجلات في الفترة دي.");
            }
            return report.toString();
        }

        report.append("\n\n");
        // Day mode prints at most 300 punch lines. With 350 rows, 300 lines appear, followed by a
        // note of 50 more in the export.
        if (periodMode == PERIOD_DAY) {
            int printed = 0;
            for (int i = 0; i < filtered.size(); i++) {
                if (printed >= 300) {
                    report.append("… وفيه ").append(filtered.size() - 300).append(" سطر كمان في التصدير\n");
                    break;
                }
                AttendanceRow row = (AttendanceRow) filtered.get(i);
                report.append(row.time).append("  ")
                        .append(row.getUserLabel()).append("  ")
                        .append(row.getPunchLabel()).append("  · ")
                        .append(row.getMethodLabel()).append("  · ")
                        .append(row.getNoteText()).append('\n');
                printed += 1;
            }
        }

        List summaryRows = buildSummaryRows(filtered);
        if (!summaryRows.isEmpty()) {
            report.append(buildWorkSummary(summaryRows));
            report.append(buildComparison(summaryRows));
            report.append(buildRecentSummary(summaryRows, filtered));
        }

        if (periodMode == PERIOD_DAY) {
            report.append(buildUserSection(filtered));
        }

        // LinkedHashMap keeps users in the order they first appear in the sorted list. Each user's
        // rows stay sorted, so first and last are the earliest and latest punches.
        report.append("\nملخص لكل مستخدم\n");
        Map users = new LinkedHashMap();
        for (int i = 0; i < filtered.size(); i++) {
            AttendanceRow row = (AttendanceRow) filtered.get(i);
            List rows = (List) users.get(row.userId);
            if (rows == null) {
                rows = new ArrayList();
                users.put(row.userId, rows);
            }
            rows.add(row);
        }
        int userPrinted = 0;
        Iterator entries = users.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            if (userPrinted >= 300) {
                report.append("…\n");
                break;
            }
            List rows = (List) entry.getValue();
            Set dates = new LinkedHashSet();
            for (int i = 0; i < rows.size(); i++) {
                dates.add(((AttendanceRow) rows.get(i)).date);
            }
            // Each list gets a row as it is created, so index 0 always exists.
            AttendanceRow first = (AttendanceRow) rows.get(0);
            AttendanceRow last = (AttendanceRow) rows.get(rows.size() - 1);
            report.append(first.getUserLabel()).append('\n');
            report.append("   أيام: ").append(dates.size()).append(" · ");
            report.append("سجلات: ").append(rows.size()).append(" · ");
            report.append("أول: ").append(first.date).append(' ').append(first.time).append(" · ");
            report.append("آخر: ").append(last.date).append(' ').append(last.time).append('\n');
            userPrinted += 1;
        }
        return report.toString();
    }

    /**
     * Writes one PDF line per daily summary with twelve columns. The source column joins the
     * sources of all rows for the same user and date. The file is handed to the system share sheet
     * rather than kept in a folder.
     */
    private void exportPdf() {
        if (filteredRecords.isEmpty()) {
            setStatus(exportPathView, "مفيش سجلات تتصدّر. اضغط «اعمل التقرير» الأول.", R.color.err);
            return;
        }
        try {
            List summaries = buildSummaryRows(filteredRecords);
            Map logsMap = new LinkedHashMap();
            for (int i = 0; i < filteredRecords.size(); i++) {
                AttendanceRow row = (AttendanceRow) filteredRecords.get(i);
                // The key "id|date" must match the key built at the lookup below, or the source
                // column would lose its rows.
                String key = row.userId + "|" + row.date;
                List list = (List) logsMap.get(key);
                if (list == null) {
                    list = new ArrayList();
                    logsMap.put(key, list);
                }
                list.add(row.source);
            }

            List rows = new ArrayList();
            for (int i = 0; i < summaries.size(); i++) {
                AttendanceUtils.DailySummary item = (AttendanceUtils.DailySummary) summaries.get(i);
                PeopleStore.Person person = PeopleStore.getPerson(activity, item.employeeId);
                String logs = StatusLabels.joinSources((List) logsMap.get(item.employeeId + "|" + item.date));
                rows.add(new String[] {
                        item.employeeName,
                        item.employeeId,
                        person.note,
                        person.extraNote,
                        item.date,
                        item.firstPunchTime,
                        item.checkOutTime,
                        item.getTotalDelayText(),
                        item.getLateText(),
                        item.getOvertimeText(),
                        item.status,
                        logs
                });
            }

            // Twelve relative column widths, one per header and one per cell in each row, in the
            // same order.
            int[] widths = { 3, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2, 3 };
            String title = periodMode == PERIOD_DAY
                    ? "تقرير الحضور اليومى"
                    : "تقرير الحضور الشهرى";
            String subtitle = new SimpleDateFormat(periodMode == PERIOD_DAY ? "yyyy-MM-dd" : "yyyy-MM", Locale.US).format(reportCalendar.getTime());
            ShiftSettings shift = ShiftSettings.load(activity);
            // Uses the counts from the last rebuild, which line up with filteredRecords.
            String note = "ACME ATTENDANCE · " + subtitle + " · " + StatusLabels.describeCounts(deviceCount, manualCount, correctedCount);
            String[] headers = new String[] { "الاسم", "رقم", "الوظيفة", "القسم", "التاريخ", "دخول", "خروج", "ساعات", "تأخير", "إضافى", "الحالة", "المصدر" };
            byte[] pdfBytes = PdfReport.create(activity, title,
                    subtitle + " · وردية " + shift.shiftStart + " - " + shift.shiftEnd, headers, widths, rows, note);

            // The second-resolution timestamp gives each export its own file name.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String displayName = "zk_report_" + stamp + ".pdf";
            Uri shareUri = activity.shareFile(displayName, pdfBytes);

            // The read grant reaches the receiving app through the ClipData copy of the URI as
            // well as the stream extra.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, shareUri);
            send.setClipData(ClipData.newRawUri(displayName, shareUri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, "ابعت تقرير PDF"));

            setStatus(exportPathView, "PDF جاهز · " + summaries.size() + " سطر · اختار واتساب أو غيره", R.color.ok);
            AuditLog.log(activity, "تصدير", "تقرير PDF", summaries.size() + " سطر");

        } catch (Exception e) {
            setStatus(exportPathView, "تصدير PDF فشل: " + e, R.color.err);
        }
    }

    /**
     * Both formats export filteredRecords row by row. The CSV text is always built first, but only
     * the CSV branch saves it. The Excel branch builds its own cells through
     * StatusLabels.exportCells.
     */
    private void exportRecords(boolean excel) {
        if (filteredRecords.isEmpty()) {
            setStatus(exportPathView, "مفيش سجلات تتصدّر. اضغط «اعمل التقرير» الأول.", R.color.err);
            return;
        }
        try {
            StringBuilder csv = new StringBuilder();
            csv.append(StatusLabels.csvHeader());
            csv.append('\n');
            for (int i = 0; i < filteredRecords.size(); i++) {
                AttendanceRow row = (AttendanceRow) filteredRecords.get(i);
                // Only name, note and remark go through csvEscape. Id, date, time, weekday and
                // labels are written as they are.
                csv.append(row.userId);
                csv.append(',').append(csvEscape(row.userName));
                csv.append(',').append(row.date);
                csv.append(',').append(row.time);
                csv.append(',').append(row.weekday);
                csv.append(',').append(row.getPunchLabel());
                csv.append(',').append(StatusLabels.normalizeSource(row.source));
                csv.append(',').append(csvEscape(row.note));
                csv.append(',').append(csvEscape(row.remark));
                // The method key is the last column in the CSV, matching the extra cell added to
                // each Excel row below.
                csv.append(',').append(AuthTypes.authTypeKey(row.methodCode));
                csv.append('\n');
            }

            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String saved;
            if (excel) {
                List excelRows = new ArrayList();
                for (int i = 0; i < filteredRecords.size(); i++) {
                    AttendanceRow row = (AttendanceRow) filteredRecords.get(i);
                    String[] cells = StatusLabels.exportCells(
                            row.userId,
                            row.userName,
                            row.date,
                            row.time,
                            row.weekday,
                            row.getPunchLabel(),
                            row.source,
                            row.note,
                            row.remark);
                    // Copies the shared cells and appends the method key, so each Excel row has
                    // one more cell than exportCells returns.
                    String[] extended = new String[cells.length + 1];
                    System.arraycopy(cells, 0, extended, 0, cells.length);
                    extended[cells.length] = AuthTypes.authTypeKey(row.methodCode);
                    excelRows.add(extended);
                }
                String sheet = periodMode == PERIOD_DAY ? "Daily" : "Monthly";
                saved = activity.saveXlsx("zk_report_" + stamp + ".xlsx", sheet, StatusLabels.xlsxHeaders(), excelRows);
            } else {
                saved = activity.saveCsv("zk_report_" + stamp + ".csv", csv.toString());
            }
            setStatus(exportPathView, "اتصدّر " + filteredRecords.size() + " سطر (" + StatusLabels.describeCounts(deviceCount, manualCount, correctedCount) + ")\n" + saved, R.color.ok);
            activity.appendLog(Collections.singletonList("report export · " + filteredRecords.size() + " rows · device " + deviceCount + " · manual " + manualCount + " · corrected " + correctedCount + " · " + saved));
            AuditLog.log(activity, "تصدير", "تقرير " + (periodMode == PERIOD_DAY ? "يومي" : "شهري"), filteredRecords.size() + " سطر · " + (excel ? "xlsx" : "csv"));
        } catch (Exception e) {
            setStatus(exportPathView, "التصدير فشل: " + e, R.color.err);
        }
    }

    /**
     * Quotes a value only when it contains a comma or a double quote, doubling each quote inside.
     * For example, a"b,c becomes "a""b,c". Null becomes an empty field.
     */
    private static String csvEscape(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private void updateClock() {
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(clockCalendar.getTime());
        manualWhenView.setText("الوقت: " + text);
    }

    /**
     * The date is written into clockCalendar as soon as it is picked, and the time picker opens
     * next. The label refreshes only after the time step completes.
     */
    private void showClockDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                clockCalendar.set(year, month, day);
                showClockTimePicker();
            }
        }, clockCalendar.get(Calendar.YEAR), clockCalendar.get(Calendar.MONTH), clockCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showClockTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Seconds are zeroed so that manual entries always land on a whole minute.
                clockCalendar.set(Calendar.HOUR_OF_DAY, hour);
                clockCalendar.set(Calendar.MINUTE, minute);
                clockCalendar.set(Calendar.SECOND, 0);
                updateClock();
            }
        }, clockCalendar.get(Calendar.HOUR_OF_DAY), clockCalendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Validates the user id, rejects a time already saved for that user, and warns against the
     * user's latest device punch. It then asks for confirmation, and only confirming saves the
     * entry.
     */
    private void submitManualEntry() {
        final String userId = manualUserIdField.getText().toString().trim();
        final String userName = manualNameField.getText().toString().trim();
        // A checked box means check-out (1); unchecked means check-in (0).
        final int punch = manualPunchCheck.isChecked() ? 1 : 0;
        final String reason = manualReasonField == null ? "" : manualReasonField.getText().toString().trim();
        if (userId.length() == 0) {
            setStatus(manualStatusView, "اكتب رقم المستخدم الأول", R.color.err);
            return;
        }

        final String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(clockCalendar.getTime());
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(clockCalendar.getTime());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(clockCalendar.getTime());

        // Only saved manual entries are checked for duplicates. Device rows feed the time warning
        // further down, not this check.
        List existing = new ArrayList();
        List saved = AttendanceFiles.loadAllRecords(activity);
        for (int i = 0; i < saved.size(); i++) {
            AttendanceFiles.AttendanceRecord record = (AttendanceFiles.AttendanceRecord) saved.get(i);
            existing.add(FingerprintEntries.buildEntryKey(record.userId, record.date, record.time));
        }
        String duplicate = FingerprintEntries.checkDuplicateEntry(existing, userId, day, time);
        if (duplicate.length() > 0) {
            setStatus(manualStatusView, duplicate, R.color.err);
            return;
        }

        // Finds the user's latest device punch by comparing "date time" strings. It stays empty
        // when no device rows for this user are in memory, for example before any device read.
        String deviceLast = "";
        for (int i = 0; i < deviceRecords.size(); i++) {
            AttendanceRow row = (AttendanceRow) deviceRecords.get(i);
            if (!row.userId.equals(userId)) {
                continue;
            }
            String stamp = row.date + " " + row.time;
            if (stamp.compareTo(deviceLast) > 0) {
                deviceLast = stamp;
            }
        }
        String warning = FingerprintEntries.timeWarning(deviceLast, day, time);

        String who = userName.length() == 0 ? userId : userName + " (" + userId + ")";
        String punchText = punch == 1 ? "خروج" : "دخول";
        String reasonLine = reason.length() == 0 ? "" : "\nالسبب: " + reason;
        String warningLine = warning.length() == 0 ? "" : "\n\n" + warning;
        activity.confirm("تأكيد إدخال يدوي (اللي نسي يبصم)",
                "هيتسجل في التطبيق:\n\nالمستخدم: " + who +
                        "\nالوقت: " + when +
                        "\nالنوع: " + punchText +
                        reasonLine +
                        warningLine +
                        "\n\nهيتعلّم في الشاشة والتقرير والتصدير إنه إدخال يدوي، وسجل الجهاز نفسه مش هيتكتب عليه حاجة. متأكد؟",
                "سجّل", new Runnable() {
                    public void run() {
                        // The entry time is read from clockCalendar when the user confirms, not
                        // when the dialog was built.
                        saveManualEntry(userId, userName, punch, clockCalendar.getTime(), reason);
                    }
                });
    }

    /**
     * createdAt, in milliseconds, becomes the record's key. confirmDeleteEntry deletes by it.
     * After a save, the name and reason fields are cleared but the user id field is left as it is.
     */
    private void saveManualEntry(String userId, String userName, int punch, Date when, String reason) {
        AttendanceFiles.AttendanceRecord record = new AttendanceFiles.AttendanceRecord();
        record.createdAt = System.currentTimeMillis();
        record.userId = userId;
        record.userName = userName;
        record.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(when);
        record.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(when);
        record.punch = punch;
        record.reason = reason;

        try {
            AttendanceFiles.appendRecord(activity, record);
            setStatus(manualStatusView, "اتسجل في التطبيق · " + record.date + " " + record.time, R.color.ok);
            AuditLog.log(activity, "حضور يدوي", (userName.length() == 0 ? userId : userName) + " (" + userId + ")", record.date + " " + record.time + " · " + record.punchLabel());
            activity.appendLog(Collections.singletonList("manual attendance · user " + userId + " · " + record.date + " " + record.time + " · punch " + punch + " · saved in app"));
            manualNameField.setText("");
            if (manualReasonField != null) {
                manualReasonField.setText("");
            }
            reloadManualEntries();
        } catch (Exception error) {
            setStatus(manualStatusView, "مش قادر أحفظ: " + error, R.color.err);
        }
    }

    /**
     * Rebuilds the manual list from the saved file, walking it from the end so the last loaded
     * record shows first. An empty file shows a single muted message instead of rows.
     */
    private void renderManualList() {
        manualList.removeAllViews();
        List records = AttendanceFiles.loadAllRecords(activity);
        if (records.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("مفيش سجلات يدوية محفوظة في التطبيق.");
            empty.setTextColor(activity.getResources().getColor(R.color.text_muted));
            empty.setTextSize(12f);
            manualList.addView(empty);
            return;
        }
        for (int i = records.size() - 1; i >= 0; i -= 1) {
            final AttendanceFiles.AttendanceRecord record = (AttendanceFiles.AttendanceRecord) records.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            // dp converts density-independent values into pixels for the padding and margins.
            int inset = activity.dp(9);
            row.setPadding(inset, inset, inset, inset);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = activity.dp(5);
            row.setLayoutParams(rowParams);

            TextView label = new TextView(activity);
            label.setText(FingerprintEntries.describeManualEntry(record.userName, record.userId,
                    record.date, record.time, record.punchLabel(), record.reason, record.createdAt));
            label.setTextColor(activity.getResources().getColor(R.color.text_primary));
            label.setTextSize(12f);
            label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(label);

            Button deleteButton = new Button(activity);
            deleteButton.setText("حذف");
            deleteButton.setTextSize(11f);
            deleteButton.setAllCaps(false);
            deleteButton.setTextColor(activity.getResources().getColor(R.color.err));
            deleteButton.setBackgroundResource(R.drawable.bg_button_danger);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(activity.dp(58), activity.dp(32));
            deleteParams.setMarginStart(activity.dp(6));
            deleteButton.setLayoutParams(deleteParams);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmDeleteEntry(record);
                }
            });
            row.addView(deleteButton);

            manualList.addView(row);
        }
    }

    /**
     * Deletes by the record's createdAt key and then reloads, which refreshes both the preview and
     * this list. The device log is not touched.
     */
    private void confirmDeleteEntry(final AttendanceFiles.AttendanceRecord record) {
        activity.confirm("تأكيد حذف سجل من التطبيق",
                "هيتحذف من التطبيق:\n\n" + record.date + " " + record.time + "\nالكود " + record.userId + " · " + record.punchLabel() + "\n\nالجهاز مش هيتأثر. متأكد؟",
                "احذف", new Runnable() {
                    public void run() {
                        try {
                            AttendanceFiles.deleteRecord(activity, record.createdAt);
                            activity.appendLog(Collections.singletonList("manual attendance removed · user " + record.userId + " · " + record.date + " " + record.time));
                            setStatus(manualStatusView, "اتحذف من التطبيق", R.color.ok);
                            AuditLog.log(activity, "حذف حضور يدوي", "الكود " + record.userId, record.date + " " + record.time);
                            reloadManualEntries();
                        } catch (Exception e) {
                            setStatus(manualStatusView, "مش قادر أحذف: " + e, R.color.err);
                        }
                    }
                });
    }

    /**
     * The color is set before the text, so a view never shows new text in the old status color.
     */
    private void setStatus(TextView view, String text, int colorResId) {
        view.setTextColor(activity.getResources().getColor(colorResId));
        view.setText(text);
    }

    /**
     * Parses an ISO date and returns the full weekday name in Arabic. Any text that fails to parse
     * gives an empty string instead of an exception.
     */
    private static String weekdayName(String isoDate) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = parser.parse(isoDate);
            return new SimpleDateFormat("EEEE", new Locale("ar")).format(date);
        } catch (Exception error) {
            return "";
        }
    }
}
