/*
 * Builds the per-person attendance card dialog, its exports and the dialog that edits a person's
 * saved details. showUserCard first shows a record built from saved phone punches (buildRecord,
 * then renderRecord). If the app is not busy, it then queues one device job that reads users, the
 * punch log and the fingerprint map. The job's success callback builds a fresh record, stores the
 * live punches in PunchHistoryDb and renders the record again into the same holder. The record in
 * view is held in a one-slot array that the export buttons read when clicked, so a sheet, PDF or
 * monthly PDF is made from whichever record was rendered last. Each export builds bytes, gets a
 * Uri from shareFile, opens an ACTION_SEND chooser and then writes an AuditLog entry.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.BiometricException;
import unnamed.PdfReport;
import unnamed.XlsxWriter;

/**
 * Per-person attendance card: live read from the device, the record view,
 * sheet / PDF exports and the editable per-person details.
 */
public abstract class ReportViews {

    /**
     * Used as the device tag passed to PunchHistoryDb.importPunches, so imported punches are filed
     * under the label DeviceInfo gives for this activity.
     */
    public static String getDeviceLabel(MainActivity a) {
        return DeviceStorage.deviceLabel(a);
    }

    // ============ per-person record views ============

    public static void showUserCard(final MainActivity a, final String userId, final String name,
                               final List<AttendanceSync.LogEntry> fromDb) {
        // The root collects the card in display order: name header, details line, edit button,
        // live status, record holder, export row and month button; only recordHolder and
        // liveStatus change after the dialog opens.
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = a.dp(14); root.setPadding(pad, pad, pad, pad);

        // Loaded once for the details line and for the cached record; onSuccess loads the person
        // again, so details saved while the live read runs still reach the fresh record.
        PeopleStore.Person person = PeopleStore.getPerson(a, userId);

        TextView head = new TextView(a);
        head.setText(displayName(userId, name));
        head.setTextColor(a.getResources().getColor(R.color.text_primary));
        head.setTextSize(16); head.setTypeface(null, Typeface.BOLD);
        root.addView(head);

        TextView meta = new TextView(a);
        // Starts from displayLabel and adds the badge after a middle-dot separator, or on its own
        // when the label is empty (label "" with badge "0100" gives "0100"); if both are empty, a
        // fixed placeholder text is used.
        StringBuilder sub = new StringBuilder(person.displayLabel());
        if (person.badge.length() > 0) sub.append(sub.length() == 0 ? person.badge : " \u00b7 " + person.badge);
        if (sub.length() == 0) sub.append("\u0645\u0641\u064a\u0634 \u0648\u0638\u064a\u0641\u0629 \u0623\u0648 \u0642\u0633\u0645 \u0623\u0648 \u062a\u0644\u064a\u0641\u0648\u0646 \u0645\u0633\u062c\u0651\u0644");
        meta.setText(sub.toString());
        meta.setTextColor(a.getResources().getColor(R.color.text_muted));
        meta.setTextSize(12); meta.setPadding(0, a.dp(4), 0, a.dp(8));
        root.addView(meta);

        Button editDtl = new Button(a);
        editDtl.setText("\u0648\u0638\u064a\u0641\u0629 / \u0642\u0633\u0645 / \u062a\u0644\u064a\u0641\u0648\u0646");
        editDtl.setBackgroundResource(R.drawable.bg_button);
        editDtl.setTextColor(a.getResources().getColor(R.color.on_accent));
        // Opens a separate editing dialog; the details line above is set once here and is not
        // rebuilt when that dialog saves.
        editDtl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            showPersonDetails(a, userId, name);
        }});
        root.addView(editDtl);

        // Live-read status, updated when the device read finishes.
        final TextView liveStatus = new TextView(a);
        liveStatus.setText("\u0628\u064a\u0642\u0631\u0627 \u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u0643\u0627\u0645\u0644 \u0648\u0627\u0644\u0628\u0635\u0645\u0627\u062a \u0645\u0646 \u0627\u0644\u062c\u0647\u0627\u0632\u2026");
        liveStatus.setTextColor(a.getResources().getColor(R.color.text_muted));
        liveStatus.setTextSize(11); liveStatus.setPadding(0, a.dp(8), 0, a.dp(6));
        root.addView(liveStatus);

        // The only container that renderRecord rebuilds: it is filled first from the cached record
        // and then replaced by the live one.
        final LinearLayout recordHolder = new LinearLayout(a);
        recordHolder.setOrientation(LinearLayout.VERTICAL);
        root.addView(recordHolder);

        // One-slot array so the anonymous listeners and the job callback can share and replace the
        // record. It is null until the cached record is stored below, and each export method
        // checks for null before using it.
        final AttendanceRecord[] current = new AttendanceRecord[1];
        // True only when saved entries were passed in; onError uses it to choose between the two
        // failure messages.
        final boolean hasCache = (fromDb != null && !fromDb.isEmpty());

        LinearLayout actions = new LinearLayout(a);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, a.dp(10), 0, 0);

        Button shareShit = new Button(a);
        shareShit.setText("\u062a\u0635\u062f\u064a\u0631 \u0634\u064a\u062a");
        shareShit.setBackgroundResource(R.drawable.bg_button_soft);
        shareShit.setTextColor(a.getResources().getColor(R.color.accent));
        shareShit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            exportUserXlsx(a, current[0], liveStatus);
        }});
        // A width of 0 with weight 1.0 on both export buttons splits the row into two equal
        // halves.
        actions.addView(shareShit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        Button sharePdf = new Button(a);
        sharePdf.setText("\u062a\u0635\u062f\u064a\u0631 PDF");
        sharePdf.setBackgroundResource(R.drawable.bg_button_soft);
        sharePdf.setTextColor(a.getResources().getColor(R.color.accent));
        sharePdf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            shareUserPdf(a, current[0], liveStatus);
        }});
        actions.addView(sharePdf, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        root.addView(actions);

        // Monthly statement: one summary row per day (first in / last out /
        // delay / status), sent as a ready-to-send PDF.
        Button monthPdf = new Button(a);
        monthPdf.setText("\u0643\u0634\u0641 \u0627\u0644\u0634\u0647\u0631 PDF (\u062c\u0627\u0647\u0632 \u0644\u0644\u0625\u0631\u0633\u0627\u0644)");
        monthPdf.setBackgroundResource(R.drawable.bg_button);
        monthPdf.setTextColor(a.getResources().getColor(R.color.on_accent));
        monthPdf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            shareMonthPdf(a, current[0], liveStatus);
        }});
        // Full width with an 8dp top margin, so the month button sits on its own line under the
        // export row.
        LinearLayout.LayoutParams monthLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        monthLp.topMargin = a.dp(8);
        monthPdf.setLayoutParams(monthLp);
        root.addView(monthPdf);

        // The card scrolls inside a plain dialog.
        ScrollView sv = new ScrollView(a);
        sv.addView(root);
        // The dialog is shown before any record is rendered; liveStatus and recordHolder are
        // already in its view tree, so later changes to them show up in the open dialog. The
        // positive button has no listener and only closes the dialog.
        new AlertDialog.Builder(a)
                .setTitle("\u0643\u0644 \u062d\u0627\u062c\u0629 \u0639\u0646 " + displayName(userId, name))
                .setView(sv)
                .setPositiveButton("\u0642\u0641\u0644", null)
                .show();

        // Show the saved punches right away; the live read below replaces them.
        AttendanceRecord rec = buildRecord(a, userId, name, fromDb, person);
        // Stored before rendering so the export buttons work on the saved punches even if the live
        // read never finishes.
        current[0] = rec;
        renderRecord(a, recordHolder, rec);

        // لو التطبيق مشغول بعملية تانية على الجهاز منقراش منه، ونوضّح السبب للمستخدم
        if (a.isBusy()) {
            // Shows the busy notice in the warn color and returns before runJob, so no device read
            // is queued and the card keeps only the cached record.
            setStatusText(liveStatus,
                "\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u0634\u063a\u0648\u0644 \u0628\u0639\u0645\u0644\u064a\u0629 \u062a\u0627\u0646\u064a\u0629 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632. \u0627\u0644\u0644\u064a \u0641\u0648\u0642 \u0645\u0646 \u0627\u0644\u0644\u0627\u064a\u0641 \u0628\u0633\u061b "
                + "\u0627\u0642\u0641\u0644 \u0627\u0644\u0635\u0641\u062d\u0629 \u0648\u0627\u0631\u062c\u0639 \u0627\u0641\u062a\u062d\u0647\u0627 \u0628\u0639\u062f \u0645\u0627 \u0627\u0644\u0639\u0645\u0644\u064a\u0629 \u062a\u062e\u0644\u0635.",
                R.color.warn);
            return;
        }

        // One job reads everything from the device: the user list, the full
        // punch log and the per-user fingerprint map.
        final List<DeviceSession.UserRecord> liveUsers = new ArrayList<DeviceSession.UserRecord>();
        final List<DeviceSession.AttendanceRecord> livePunches = new ArrayList<DeviceSession.AttendanceRecord>();
        final Map<Integer, List<Integer>> liveTplMap = new HashMap<Integer, List<Integer>>();
        final boolean[] libOk = new boolean[]{false};
        final boolean[] punchesOk = new boolean[]{false};
        final boolean[] usedCount = new boolean[]{false};
        final int[] deviceUid = new int[]{-1};
        final List<String> liveWarnings = new ArrayList<String>();
        final boolean hadCache = hasCache;
        a.runJob(new MainActivity.DeviceJob() {
            @Override
            public void execute(DeviceSession s) throws BiometricException {
                // Unlike the reads that follow, a failure to connect or to read the counts is not
                // caught here, so it ends execute before any list is read.
                s.ensureConnected(MainActivity.COMM_KEY);
                // sc[0] is used as the user count for readUsers and sc[1], when present, as the
                // record count for readAttendance.
                int[] sc = s.readUserCounts();
                // Each list is read on its own, so one failed read doesn't stop the rest.
                try { liveUsers.addAll(s.readUsers(sc[0])); }
                catch (BiometricException e) { liveWarnings.add("\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646 \u0645\u0634 \u0645\u0642\u0631\u0648\u0621\u0629 (" + e.code + ")"); }
                // The length check covers a counts array with no second entry; a missing or zero
                // count takes the branch that probes the raw log size instead of reading records.
                if (sc.length > 1 && sc[1] > 0) {
                    try { livePunches.addAll(s.readAttendance(sc[1])); punchesOk[0] = true; }
                    catch (BiometricException e) { liveWarnings.add("\u0627\u0644\u0633\u062c\u0644 \u0645\u0634 \u0645\u0642\u0631\u0648\u0621 (" + e.code + ")"); }
                } else {
                    // The device reports zero log records: check the raw log size to explain why.
                    usedCount[0] = true;
                    // att stays 0 and attErr stays "" unless getAttendanceSize succeeds or throws;
                    // punchesOk is set only if the size read succeeds.
                    int att = 0; String attErr = "";
                    try { att = s.getAttendanceSize(); punchesOk[0] = true; }
                    catch (BiometricException e) { attErr = e.code; }
                    // Three outcomes: the size read failed (its error code is added), the size is
                    // 4 or less, or the size is larger and is put into the warning text.
                    if (attErr.length() > 0) {
                        liveWarnings.add("\u0639\u062f\u0651\u0627\u062f \u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u0645\u0643\u0646\u0629 \u0628\u064a\u0642\u0648\u0644 \u0660 \u00b7 \u0648\u0627\u0644\u0633\u062c\u0644 \u0645\u0634 \u0645\u0642\u0631\u0648\u0621 (" + attErr + ")");
                    } else if (att <= 4) {
                        liveWarnings.add("\u0639\u062f\u0651\u0627\u062f \u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u0645\u0643\u0646\u0629 \u0628\u064a\u0642\u0648\u0644 \u0660 \u00b7 \u0648\u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0628\u0627\u0634\u0631\u0629 \u0631\u062c\u0639\u062a \u0645\u0641\u064a\u0634 \u0628\u064a\u0627\u0646\u0627\u062a");
                    } else {
                        liveWarnings.add("\u0639\u062f\u0651\u0627\u062f \u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u0645\u0643\u0646\u0629 \u0628\u064a\u0642\u0648\u0644 \u0660 \u00b7 \u0644\u0643\u0646 \u0627\u0644\u0645\u0643\u0646\u0629 \u0631\u062c\u0651\u0639\u062a " + att + " \u0628\u0627\u064a\u062a \u0645\u0646 \u0627\u0644\u0633\u062c\u0644\u060c \u0641\u0627\u0644\u0633\u062c\u0644 \u0645\u0634 \u0641\u0627\u0636\u064a");
                    }
                }
                // libOk is set only after the map is read, so onSuccess passes null rather than an
                // empty map to AttendanceRecord.create when this read failed.
                try { liveTplMap.putAll(s.readTemplateMap()); libOk[0] = true; }
                catch (BiometricException e) { liveWarnings.add("\u062c\u062f\u0648\u0644 \u0627\u0644\u0628\u0635\u0645\u0627\u062a \u0645\u0634 \u0645\u0642\u0631\u0648\u0621 (" + e.code + ")"); }
                // device uid of this person
                for (DeviceSession.UserRecord u : liveUsers) {
                    // Matches on the userId string; if the user list failed or the person is not
                    // on the device, deviceUid stays -1.
                    if (u.userId.equals(userId)) { deviceUid[0] = u.uid; break; }
                }
            }
        }, new MainActivity.JobCallback() {
            @Override
            public void onSuccess() {
                // Repeats the lookup done in execute to get the whole user record, which supplies
                // the privilege label and a fallback name.
                DeviceSession.UserRecord found = null;
                for (DeviceSession.UserRecord u : liveUsers) {
                    if (u.userId.equals(userId)) { found = u; break; }
                }
                // The fresh record is built only from the live punch log; the cached punches shown
                // earlier are replaced, not merged.
                AttendanceRecord fresh = AttendanceRecord.build(userId, name, livePunches,
                        libOk[0] ? liveTplMap : null, deviceUid[0], ShiftSettings.load(a).toRule());
                // Job, department and phone come from the app's saved details.
                PeopleStore.Person p = PeopleStore.getPerson(a, userId);
                // The same three saved fields that buildRecord copies, taken from the newly loaded
                // person.
                fresh.jobTitle = p.note;
                fresh.department = p.extraNote;
                fresh.phone = p.badge;
                // Privilege is set only when the device lists this person; the device's name is
                // used only when the name passed in is blank.
                if (found != null) {
                    fresh.privilege = found.privilegeLabel();
                    if (fresh.name == null || fresh.name.trim().length() == 0) {
                        fresh.name = found.displayName();
                    }
                }
                // الضربات اللي اتقرت من الجهاز بتتحفظ على الموبايل
                if (!livePunches.isEmpty()) {
                    // importPunches receives the whole device log for all users, not only this
                    // person's punches; sr.added is the number it reports as newly stored.
                    PunchHistoryDb.SyncResult sr =
                            PunchHistoryDb.getInstance(a).importPunches(livePunches,
                                    getDeviceLabel(a));
                    if (sr.added > 0) fresh.notes.add("\u0627\u062a\u062d\u0641\u0638 \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 " + sr.added + " \u0636\u0631\u0628\u0629 \u062c\u062f\u064a\u062f\u0629");
                }
                // Live read warnings go after the import note, and renderRecord lists them in this
                // order.
                fresh.notes.addAll(liveWarnings);
                // Also true in the zero-count branch when getAttendanceSize succeeded, so the
                // record reports the log as read even though no records were fetched.
                fresh.punchDataRead = punchesOk[0];
                current[0] = fresh;
                renderRecord(a, recordHolder, fresh);
                // Status order: punches found (ok); log or size read but no punch for this code
                // (warn); zero count and the size read failed (warn); count above zero but
                // readAttendance failed (err). For example, count 0 with a readable size reaches
                // the second branch because punchesOk is already true.
                if (fresh.hasPunches()) {
                    setStatusText(liveStatus,
                            "\u0627\u062a\u0642\u0631\u0627 \u0645\u0646 \u0627\u0644\u062c\u0647\u0627\u0632 \u00b7 " + fresh.punches.size()
                                    + " \u0636\u0631\u0628\u0629 \u00b7 " + fresh.presentDays + " \u064a\u0648\u0645", R.color.ok);
                } else if (punchesOk[0]) {
                    setStatusText(liveStatus,
                            "\u0627\u062a\u0642\u0631\u0627 \u0627\u0644\u0633\u062c\u0644 \u0648\u0645\u0641\u064a\u0634 \u0648\u0644\u0627 \u0636\u0631\u0628\u0629 \u0645\u0633\u062c\u0651\u0644\u0629 \u0644\u0644\u0643\u0648\u062f \u062f\u0647",
                            R.color.warn);
                } else if (usedCount[0]) {
                    // السجل عدّاده صفر — مفيش قراءة للسجل
                    setStatusText(liveStatus,
                            "\u0639\u062f\u0651\u0627\u062f \u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u0645\u0643\u0646\u0629 \u0628\u064a\u0642\u0648\u0644 \u0660\u060c \u0641\u0645\u0641\u064a\u0634 \u0642\u0631\u0627\u0621\u0629 \u0644\u0644\u0633\u062c\u0644",
                            R.color.warn);
                } else {
                    // السجل ما اتقراش
                    setStatusText(liveStatus,
                            "\u0627\u0644\u0633\u062c\u0644 \u0645\u0634 \u0645\u0642\u0631\u0648\u0621\u060c \u0641\u0645\u0634 \u0645\u0645\u0643\u0646 \u0646\u0642\u0648\u0644 \u0625\u0646 \u0645\u0641\u064a\u0634 \u0636\u0631\u0628\u0627\u062a", R.color.err);
                }
            }
            @Override
            public void onError(BiometricException e) {
                // d[0] is the message line taken from describe for this error and the current IP;
                // hadCache picks a shorter text when cached punches are on screen.
                String[] d = a.describe(e, a.currentIp());
                setStatusText(liveStatus, hadCache
                        ? "\u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0634 \u0631\u0627\u062f\u060c \u0641\u0627\u0644\u0644\u064a \u0641\u0648\u0642 \u0645\u0646 \u0627\u0644\u0644\u0627\u064a\u0641 \u0628\u0633.\n"
                                + d[0]
                        : "\u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0634 \u0631\u0627\u062f\u060c \u0641\u0645\u0641\u064a\u0634 \u0628\u064a\u0627\u0646\u0627\u062a \u062d\u0636\u0648\u0631 \u062a\u0638\u0647\u0631 \u062f\u0644\u0648\u0642\u062a\u064a.\n"
                                + d[0] + "\n\u0627\u062a\u0623\u0643\u062f \u0625\u0646 \u0627\u0644\u0645\u0643\u0646\u0629 \u0634\u063a\u0627\u0644\u0629\u060c \u0648\u0628\u0639\u062f\u0647\u0627 \u0627\u0642\u0641\u0644 \u0627\u0644\u0635\u0641\u062d\u0629 "
                                + "\u0648\u0627\u0636\u063a\u0637 \u00ab\u0643\u0634\u0641 \u0627\u0644\u062d\u0636\u0648\u0631\u00bb \u062a\u0627\u0646\u064a.", R.color.err);
            }
        });
    }

    /**
     * Clears the holder first, so each call replaces the earlier render; this lets showUserCard
     * call it once for the cached record and again for the live one.
     */
    public static void renderRecord(MainActivity a, LinearLayout holder, AttendanceRecord rec) {
        holder.removeAllViews();

        TextView fpHdr = new TextView(a);
        // After fingerprintSummary it adds a fixed note when fingerprints were readable and at
        // least one exists; otherwise it adds fingerprintHint, which is often "".
        fpHdr.setText("\u0627\u0644\u0628\u0635\u0645\u0627\u062a \u0627\u0644\u0645\u0633\u062c\u0651\u0644\u0629 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632: " + rec.fingerprintSummary()
                + (rec.deviceRead && rec.fingerprintIds.size() > 0
                        ? "  (\u0623\u0631\u0642\u0627\u0645 \u0627\u0644\u0623\u0635\u0627\u0628\u0639 \u0632\u064a \u0645\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u062e\u0632\u0651\u0646\u0647\u0627)"
                        : fingerprintHint(rec)));
        fpHdr.setTextColor(a.getResources().getColor(R.color.accent));
        fpHdr.setTextSize(12); fpHdr.setPadding(0, a.dp(2), 0, a.dp(2));
        holder.addView(fpHdr);

        TextView who = new TextView(a);
        who.setText(rec.displayTitle());
        who.setTextColor(a.getResources().getColor(R.color.text_primary));
        who.setTextSize(12); who.setPadding(0, a.dp(2), 0, a.dp(2));
        holder.addView(who);

        TextView span = new TextView(a);
        span.setText("\u0623\u0648\u0644 \u062f\u062e\u0648\u0644: " + rec.firstEntryText() + " \u00b7 \u0622\u062e\u0631 \u062e\u0631\u0648\u062c: " + rec.lastExitText());
        span.setTextColor(a.getResources().getColor(R.color.text_muted));
        span.setTextSize(12); span.setPadding(0, a.dp(2), 0, a.dp(6));
        holder.addView(span);

        // Each warning is a separate line in the warn color, shown before the punch list or the
        // no-punch message.
        for (String w : rec.notes) {
            TextView warnView = new TextView(a);
            warnView.setText("! " + w);
            warnView.setTextColor(a.getResources().getColor(R.color.warn));
            warnView.setTextSize(11); warnView.setPadding(0, a.dp(2), 0, a.dp(2));
            holder.addView(warnView);
        }

        // With no punches, punchDataRead picks between two messages (log read but empty, or log
        // not read), and the early return skips the header and rows.
        if (!rec.hasPunches()) {
            TextView no = new TextView(a);
            no.setText(rec.punchDataRead
                    ? "\u0645\u0641\u064a\u0634 \u0636\u0631\u0628\u0627\u062a \u0644\u0644\u0645\u0633\u062a\u062e\u062f\u0645 \u062f\u0647 \u0641\u064a \u0627\u0644\u0633\u062c\u0644. \u0644\u0648 \u0627\u0644\u062c\u0647\u0627\u0632 \u0641\u064a\u0647 \u0633\u062c\u0644\u0627\u062a \u0642\u062f\u064a\u0645\u0629\u060c "
                            + "\u0627\u0641\u062a\u062d \u0642\u0633\u0645 \u0627\u0644\u062d\u0636\u0648\u0631 \u0648\u0627\u0639\u0645\u0644 \u00ab\u062a\u062d\u0645\u064a\u0644\u00bb \u0648\u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u0649."
                    : "\u0645\u0641\u064a\u0634 \u0642\u0631\u0627\u0621\u0629 \u0644\u0644\u0633\u062c\u0644\u060c \u0641\u0645\u0634 \u0645\u0645\u0643\u0646 \u0646\u0642\u0648\u0644 \u0625\u0646 \u0645\u0641\u064a\u0634 \u0636\u0631\u0628\u0627\u062a. "
                            + "\u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u0649 \u0628\u0639\u062f \u0645\u0627 \u062a\u062a\u0623\u0643\u062f \u0625\u0646 \u0627\u0644\u0645\u0643\u0646\u0629 \u0634\u063a\u0627\u0644\u0629.");
            no.setTextColor(a.getResources().getColor(R.color.text_muted));
            no.setTextSize(12); no.setPadding(0, a.dp(6), 0, 0);
            holder.addView(no);
            return;
        }

        TextView lbl = new TextView(a);
        lbl.setText("\u0643\u0644 \u0636\u0631\u0628\u0629 \u0644\u0648\u062d\u062f\u0647\u0627 \u00b7 \u0627\u0644\u0623\u062d\u062f\u062b \u0627\u0644\u0623\u0648\u0644");
        lbl.setTextColor(a.getResources().getColor(R.color.text_muted));
        lbl.setTextSize(11); lbl.setTypeface(null, Typeface.BOLD);
        lbl.setPadding(0, a.dp(4), 0, a.dp(2));
        holder.addView(lbl);

        // lastDate and slot track runs of the same date: slot resets to -1 whenever the date
        // changes and counts the punch's position in that run. For dates A, A, B the slots are 0,
        // 1, 0.
        String lastDate = "";
        int slot = -1;
        int shown = 0;
        // At most 200 rows are drawn; the exports still use every punch.
        int maxShow = 200;
        for (DeviceSession.AttendanceRecord p : rec.punches) {
            if (shown >= maxShow) break;
            if (!p.date.equals(lastDate)) { lastDate = p.date; slot = -1; }
            slot++;
            // isCheckIn is given the full list of punches for that date and the slot, and decides
            // whether the row is labelled and colored as an in or an out.
            boolean isIn = AttendanceRecord.isEvenFromEnd(
                    punchesForDay(rec, p.date), slot);

            TextView row = new TextView(a);
            row.setText(p.date + " \u00b7 " + p.weekday + " \u00b7 " + p.time + " \u00b7 "
                    + (isIn ? "\u062f\u062e\u0648\u0644" : "\u062e\u0631\u0648\u062c")
                    + " \u00b7 \u062d\u0627\u0644\u0629 \u0627\u0644\u062c\u0647\u0627\u0632 " + p.verifyMode
                    + " \u00b7 " + AttendanceRecord.modeOrDash(p.status));
            // الدخول بلون أخضر، الخروج بلون عادي
            row.setTextColor(a.getResources().getColor(isIn ? R.color.ok : R.color.text_primary));
            row.setTextSize(12); row.setPadding(a.dp(2), a.dp(2), a.dp(2), a.dp(2));
            holder.addView(row);
            shown++;
        }
        // Counts what the cap left out: 250 punches give 200 rows and a line reporting 50 more.
        if (rec.punches.size() > shown) {
            TextView more = new TextView(a);
            more.setText("\u0648\u0641\u064a\u0647 " + (rec.punches.size() - shown)
                    + " \u0636\u0631\u0628\u0629 \u0643\u0645\u0627\u0646 \u2014 \u0643\u0644\u0647\u0645 \u0645\u0648\u062c\u0648\u062f\u064a\u0646 \u0641\u064a \u0627\u0644\u062a\u0635\u062f\u064a\u0631.");
            more.setTextColor(a.getResources().getColor(R.color.text_muted));
            more.setTextSize(11); more.setPadding(0, a.dp(6), 0, 0);
            holder.addView(more);
        }
    }

    /**
     * Builds a record from saved phone entries with no device data: the fingerprint map is null
     * and the device uid -1, so only punches, the shift rule and the person's saved details are
     * present.
     */
    public static AttendanceRecord buildRecord(MainActivity a, String userId, String name, List<AttendanceSync.LogEntry> fromDb, PeopleStore.Person p) {
        List<DeviceSession.AttendanceRecord> nativePunches = new ArrayList<DeviceSession.AttendanceRecord>();

        // the saved phone attendance log for this person
        if (fromDb != null) {
            for (AttendanceSync.LogEntry e : fromDb) {
                // Keeps only entries whose deviceKey equals this userId; a null fromDb simply
                // yields a record with no punches.
                if (!e.deviceKey.equals(userId)) continue;
                DeviceSession.AttendanceRecord d = new DeviceSession.AttendanceRecord();
                // Each LogEntry field is copied into the matching DeviceSession.AttendanceRecord
                // field as written here, so renderRecord and the exports read saved and live
                // punches the same way.
                d.userId = e.deviceKey; d.date = e.deviceName;
                d.time = e.deviceType; d.weekday = e.extra;
                d.verifyMode = e.statusCode; d.status = -1; // saved entries carry no status
                d.epochSeconds = e.timestamp;
                nativePunches.add(d);
            }
        }

        // The shift rule is loaded fresh from ShiftSettings on every build, the same way the live
        // path in onSuccess loads it.
        AttendanceRecord rec = AttendanceRecord.build(userId, name, nativePunches,
                null, -1, ShiftSettings.load(a).toRule());
        rec.jobTitle = p.note;
        rec.department = p.extraNote;
        rec.phone = p.badge;
        return rec;
    }

    /**
     * Linear scan with exact string equality on the date, keeping rec.punches order; renderRecord
     * calls it once per drawn row, so the cost grows as rows times punches.
     */
    public static List<DeviceSession.AttendanceRecord> punchesForDay(AttendanceRecord rec, String date) {
        List<DeviceSession.AttendanceRecord> day = new ArrayList<DeviceSession.AttendanceRecord>();
        for (DeviceSession.AttendanceRecord p : rec.punches) {
            if (p.date.equals(date)) day.add(p);
        }
        return day;
    }

    /** Extra note when every punch is a card punch and the device holds no fingerprints. */
    public static String fingerprintHint(AttendanceRecord rec) {
        // The hint applies only when fingerprints were readable, none are stored and there is at
        // least one punch; one punch with a status other than 2 returns "".
        if (rec.deviceRead && rec.fingerprintIds.isEmpty() && !rec.punches.isEmpty()) {
            for (DeviceSession.AttendanceRecord p : rec.punches) {
                if (p.status != 2) return "";
            }
            return " (\u0628\u064a\u062f\u062e\u0644 \u0628\u0643\u0627\u0631\u062a\u060c \u0641\u0645\u0634 \u0645\u062d\u062a\u0627\u062c \u0628\u0635\u0645\u0629)";
        }
        return "";
    }

    // ============ sheet for the whole period ============

    public static void exportUserXlsx(MainActivity ui, AttendanceRecord rec, TextView status) {
        // current[0] is null only before the cached record is stored, but the check keeps a click
        // from going further without data.
        if (rec == null) { setStatusText(status, "\u0645\u0641\u064a\u0634 \u0628\u064a\u0627\u0646\u0627\u062a \u062a\u062a\u0635\u062f\u0651\u0631 \u0644\u0633\u0647.", R.color.err); return; }
        try {
            // Locale.US keeps the digits in the file stamp and the generated time in ASCII
            // whatever the device locale is.
            Locale locale = Locale.US;
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", locale).format(new Date());
            String generated = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale).format(new Date());
            // sheet 1: summary, sheet 2: every punch
            List<List<String[]>> sheets = new ArrayList<List<String[]>>();
            // Sheet names, header arrays and row lists are matched by index: summary first,
            // punches second.
            sheets.add(rec.toSummaryRows(generated));
            sheets.add(rec.toExportRows());
            byte[] xlsx = XlsxWriter.build(new String[]{"\u0627\u0644\u0645\u0644\u062e\u0635",
                    "\u0627\u0644\u0636\u0631\u0628\u0627\u062a"},
                    new String[][]{AttendanceRecord.SUMMARY_HEADERS, AttendanceRecord.EXPORT_HEADERS}, sheets);
            // sanitizeFileName makes the code usable in a file name, and the time stamp keeps
            // repeated exports from reusing a name.
            String fileName = "user_" + sanitizeFileName(rec.code) + "_" + stamp + ".xlsx";
            // shareFile turns the bytes into a Uri; the stream extra, ClipData and read-grant flag
            // together let the chosen app open it.
            Uri uri = ui.shareFile(fileName, xlsx);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClipData(ClipData.newRawUri(fileName, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ui.startActivity(Intent.createChooser(intent, "\u0627\u0628\u0639\u062a \u0634\u064a\u062a " + rec.name));
            // The success text and the audit entry come only after the chooser is started, so a
            // failure anywhere above skips both.
            setStatusText(status, "\u0627\u0644\u0634\u064a\u062a \u062c\u0627\u0647\u0632 \u00b7 " + rec.punches.size()
                    + " \u0636\u0631\u0628\u0629 \u00b7 \u0627\u062e\u062a\u0627\u0631 \u0648\u0627\u062a\u0633\u0627\u0628 \u0623\u0648 \u063a\u064a\u0631\u0647", R.color.ok);
            AuditLog.log(ui, "\u062a\u0635\u062f\u064a\u0631", "\u0635\u0641\u062d\u0629 \u0645\u0633\u062a\u062e\u062f\u0645 \u00b7 \u0634\u064a\u062a",
                    rec.code + " \u00b7 " + rec.punches.size() + " \u0633\u0637\u0631");
        } catch (Exception e) {
            setStatusText(status, "\u062a\u0635\u062f\u064a\u0631 \u0627\u0644\u0634\u064a\u062a \u0641\u0634\u0644: " + e, R.color.err);
        }
    }

    // ============ monthly statement ============

    /**
     * PDF الكشف الشهري — صف واحد لكل يوم (أول دخول / آخر خروج / التأخير / الحالة)
     * مش سجل كل ضربة.
     */
    public static void shareMonthPdf(MainActivity ui, AttendanceRecord rec, TextView status) {
        // Returns early for a null record or one with no daily summaries, before any month is
        // picked.
        if (rec == null || rec.dailySummaries.isEmpty()) {
            setStatusText(status, "\u0645\u0641\u064a\u0634 \u0623\u064a\u0627\u0645 \u0641\u064a \u0627\u0644\u0634\u0647\u0631 \u062f\u0647 \u062a\u062a\u0635\u062f\u0651\u0631.", R.color.err);
            return;
        }
        try {
            // الشهر من أول يوم (يُقفل على YYYY-MM عشان يستبعد أيام الشهر اللي بعده)
            String ds0 = rec.dailySummaries.get(0).date;
            String month = ds0.length() >= 7 ? ds0.substring(0, 7) : ds0;
            List<String[]> rows = new ArrayList<String[]>();
            // The totals add up only the days that pass the month filter, so they match the rows
            // that are written.
            int totalDelay = 0, totalLate = 0, days = 0;
            for (AttendanceUtils.DailySummary d : rec.dailySummaries) {
                if (!d.date.startsWith(month)) continue;
                days++;
                totalLate += d.lateMinutes;
                totalDelay += d.totalDelayMinutes;
                // Seven columns in the same order as the seven headers and seven widths passed to
                // monthReport; an empty first or last time is shown as an em dash.
                rows.add(new String[]{
                        d.date,
                        formatDayLabel(d.date),
                        d.firstPunchTime.length() == 0 ? "\u2014" : d.firstPunchTime,
                        d.checkOutTime.length() == 0 ? "\u2014" : d.checkOutTime,
                        d.getTotalDelayText(),
                        d.getLateText(),
                        d.status
                });
            }
            // Reached when no summary date starts with the chosen month, for example when the
            // first date is shorter than seven characters and nothing else matches it.
            if (rows.isEmpty()) {
                setStatusText(status, "\u0645\u0641\u064a\u0634 \u0623\u064a\u0627\u0645 \u062a\u062a\u0635\u062f\u0651\u0631 \u0641\u064a " + month, R.color.err);
                return;
            }
            // ملخص الشهر آخر صف (أيام / ساعات / تأخير)
            rows.add(new String[]{
                    "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a", days + " \u064a\u0648\u0645",
                    "", "", AttendanceUtils.formatDuration(totalDelay), String.valueOf(totalLate), ""
            });
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String title = "\u0643\u0634\u0641 \u062d\u0636\u0648\u0631 \u0648\u0627\u0646\u0635\u0631\u0627\u0641";
            // The subtitle shows only the code when the name is empty, otherwise the name and
            // code, followed by the month.
            byte[] pdf = PdfReport.create(ui, title,
                    (rec.name.length() == 0 ? "\u0643\u0648\u062f " + rec.code : rec.name + " \u00b7 \u0643\u0648\u062f " + rec.code)
                            + " \u00b7 \u0634\u0647\u0631 " + month,
                    new String[]{"\u0627\u0644\u062a\u0627\u0631\u064a\u062e", "\u0627\u0644\u064a\u0648\u0645", "\u0623\u0648\u0644 \u062f\u062e\u0648\u0644",
                            "\u0622\u062e\u0631 \u062e\u0631\u0648\u062c", "\u0627\u0644\u0633\u0627\u0639\u0627\u062a", "\u062a\u0623\u062e\u064a\u0631", "\u0627\u0644\u062d\u0627\u0644\u0629"},
                    new int[]{3, 2, 2, 2, 2, 2, 2},
                    rows, "EXAMPLE TIME CLOCK \u00b7 " + month,
                    "\u062a\u0648\u0642\u064a\u0639 \u0627\u0644\u0645\u0648\u0638\u0641: ................................    "
                            + "\u062a\u0648\u0642\u064a\u0639 \u0627\u0644\u0645\u0633\u0624\u0648\u0644: ................................");
            // The month is part of the file name, so statements for different months are told
            // apart even when they come from the same code.
            String fileName = "month_" + sanitizeFileName(rec.code) + "_" + month + "_" + stamp + ".pdf";
            Uri uri = ui.shareFile(fileName, pdf);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClipData(android.content.ClipData.newRawUri(fileName, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ui.startActivity(Intent.createChooser(intent, "\u0627\u0628\u0639\u062a \u0643\u0634\u0641 \u0634\u0647\u0631 " + month));
            setStatusText(status, "\u0643\u0634\u0641 \u0627\u0644\u0634\u0647\u0631 \u062c\u0627\u0647\u0632 \u00b7 " + days + " \u064a\u0648\u0645 \u00b7 " + month, R.color.ok);
            AuditLog.log(ui, "\u062a\u0635\u062f\u064a\u0631", "\u0643\u0634\u0641 \u0634\u0647\u0631 \u00b7 PDF", rec.code + " \u00b7 " + month);
        } catch (Exception e) {
            setStatusText(status, "\u0643\u0634\u0641 \u0627\u0644\u0634\u0647\u0631 \u0641\u0634\u0644: " + e, R.color.err);
        }
    }

    /** YYYY-MM-DD -> اسم اليوم، أو "" لو التاريخ مش مفهوم. */
    public static String formatDayLabel(String date) {
        // Expects three dash-separated numbers; too few parts or a part that is not a number
        // throws, and the catch turns that into an empty label.
        try {
            String[] p = date.split("-");
            return DeviceSession.weekdayName(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception e) {
            return "";
        }
    }

    // ============ PDF for the whole period ============

    public static void shareUserPdf(MainActivity ui, AttendanceRecord rec, TextView status) {
        if (rec == null) { setStatusText(status, "\u0645\u0641\u064a\u0634 \u0628\u064a\u0627\u0646\u0627\u062a \u062a\u062a\u0635\u062f\u0651\u0631 \u0644\u0633\u0647.", R.color.err); return; }
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String title = "\u0643\u0644 \u062d\u0627\u062c\u0629 \u0639\u0646 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645";
            // Uses the same punch headers and rows as the second sheet of the spreadsheet export,
            // so the two exports list the same punches.
            byte[] pdf = PdfReport.create(ui, title,
                    rec.name + " \u00b7 \u0643\u0648\u062f " + rec.code + " \u00b7 " + rec.periodLabel(),
                    AttendanceRecord.EXPORT_HEADERS, new int[]{3, 2, 2, 2, 2},
                    rec.toExportRows(), "EXAMPLE TIME CLOCK \u00b7 " + rec.displayTitle());
            // Same naming scheme as the sheet export with a .pdf extension; only the time stamp
            // separates exports made for the same code.
            String fileName = "user_" + sanitizeFileName(rec.code) + "_" + stamp + ".pdf";
            Uri uri = ui.shareFile(fileName, pdf);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClipData(android.content.ClipData.newRawUri(fileName, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ui.startActivity(Intent.createChooser(intent, "\u0627\u0628\u0639\u062a PDF " + rec.name));
            setStatusText(status, "PDF \u062c\u0627\u0647\u0632 \u00b7 " + rec.punches.size() + " \u0636\u0631\u0628\u0629", R.color.ok);
            AuditLog.log(ui, "\u062a\u0635\u062f\u064a\u0631", "\u0635\u0641\u062d\u0629 \u0645\u0633\u062a\u062e\u062f\u0645 \u00b7 PDF", rec.code + " \u00b7 " + rec.punches.size() + " \u0633\u0637\u0631");
        } catch (Exception e) {
            setStatusText(status, "\u062a\u0635\u062f\u064a\u0631 PDF \u0641\u0634\u0644: " + e, R.color.err);
        }
    }

    /**
     * Keeps letters and digits (any script, as Character.isLetterOrDigit allows), '-' and '_', and
     * turns every other character into '_'. "A 12/3" becomes "A_12_3"; a null or empty input gives
     * "user".
     */
    public static String sanitizeFileName(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
        }
        return sb.length() == 0 ? "user" : sb.toString();
    }

    // ============ editable per-person details ============

    public static void showPersonDetails(final MainActivity a, final String userId, final String name) {
        // The form is filled from the stored person, and the same PeopleStore fields are written
        // back on save.
        final PeopleStore.Person p = PeopleStore.getPerson(a, userId);

        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = a.dp(14); form.setPadding(pad, pad, pad, pad);

        TextView head = new TextView(a);
        head.setText(displayName(userId, name));
        head.setTextColor(a.getResources().getColor(R.color.text_muted));
        head.setTextSize(12); form.addView(head);

        // The three fields map to note, extraNote and badge, the same three that buildRecord and
        // onSuccess copy into a record.
        final EditText job = addLabeledField(a, form, "\u0627\u0644\u0648\u0638\u064a\u0641\u0629", p.note);
        final EditText dept = addLabeledField(a, form, "\u0627\u0644\u0642\u0633\u0645", p.extraNote);
        final EditText phoneField = addLabeledField(a, form, "\u0627\u0644\u062a\u0644\u064a\u0641\u0648\u0646", p.badge);
        // Phone input type brings up the phone keypad; the value is still saved as plain text.
        phoneField.setInputType(android.text.InputType.TYPE_CLASS_PHONE);

        new AlertDialog.Builder(a)
                .setTitle("\u0628\u064a\u0627\u0646\u0627\u062a " + displayName(userId, name))
                .setView(form)
                .setPositiveButton("\u062d\u0641\u0638", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Values are passed in the order job, department, phone; the log line and
                        // toast follow the save, and the cancel button has no listener, so nothing
                        // is saved on cancel.
                        PeopleStore.updatePerson(a, userId, job.getText().toString(),
                                dept.getText().toString(), phoneField.getText().toString());
                        a.appendLog(Collections.singletonList("person details \u00b7 " + userId + " \u00b7 saved"));
                        a.toast("\u0627\u062a\u062d\u0641\u0638\u062a \u0628\u064a\u0627\u0646\u0627\u062a " + name);
                    }
                })
                .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
                .show();
    }

    /**
     * Adds a label and a single-line field with the label as its hint; a null value starts empty.
     * The field is returned so the caller can read it when the dialog saves.
     */
    public static EditText addLabeledField(MainActivity a, LinearLayout parent, String label, String value) {
        TextView l = new TextView(a);
        l.setText(label); l.setTextColor(a.getResources().getColor(R.color.text_muted));
        l.setTextSize(11); l.setPadding(0, a.dp(8), 0, 0);
        l.setGravity(Gravity.START);
        parent.addView(l);
        EditText e = new EditText(a);
        e.setHint(label); e.setText(value == null ? "" : value);
        e.setTextSize(14); e.setSingleLine(true);
        parent.addView(e);
        return e;
    }

    // ============ small helpers ============

    public static String displayName(String userId, String name) {
        // The name is trimmed first. An empty name, or one equal to the id, gives the id alone;
        // ("7", "7") gives "7", and ("7", " Guard ") gives "Guard · 7".
        String n = name == null ? "" : name.trim();
        if (n.length() == 0 || n.equals(userId)) return userId;
        return n + " \u00b7 " + userId;
    }

    /**
     * The color resource is looked up through the TextView's own resources, so any status line can
     * be updated without passing the activity.
     */
    public static void setStatusText(TextView t, String text, int colorRes) {
        t.setTextColor(t.getResources().getColor(colorRes));
        t.setText(text);
    }

}
