/*
 * Drives the operations-log screen: binds views from the activity layout, reads entries through
 * AuditLog and rebuilds one row per entry whenever the search text changes or search is pressed.
 * The entries field holds the current filtered list and is shared by render and exportEntries, so
 * an export writes whatever the search currently matches. Punch-time correction entries get a
 * revert button while PunchCorrections still stores that correction. Confirming the revert removes
 * the correction, logs it, reloads the list and asks the activity to refresh attendance.
 */
package com.selrelio.zkreader;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Operations log screen: lists logged operations with search,
 * CSV/XLSX export and a revert button for punch-time corrections.
 */
public class AuditScreen {

    public final MainActivity activity;

    public final EditText searchField;
    public final Button searchButton;
    public final TextView statusView;
    public final LinearLayout listLayout;
    public final Button csvButton, xlsxButton;
    public final TextView exportPathView;

    /**
     * Replaced on each render with the list matching the search text; exportEntries reads it as
     * is.
     */
    public List<AuditLog.AuditEntry> entries = new ArrayList<AuditLog.AuditEntry>();

    public AuditScreen(MainActivity activity) {
        this.activity = activity;
        this.searchField = (EditText) activity.findViewById(R.id.auditSearch);
        this.searchButton = (Button) activity.findViewById(R.id.btnAuditSearch);
        this.statusView = (TextView) activity.findViewById(R.id.auditStatus);
        this.listLayout = (LinearLayout) activity.findViewById(R.id.auditList);
        this.csvButton = (Button) activity.findViewById(R.id.btnAuditCsv);
        this.xlsxButton = (Button) activity.findViewById(R.id.btnAuditXlsx);
        this.exportPathView = (TextView) activity.findViewById(R.id.auditExportPath);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadEntries(); }
        });
        // Every edit re-runs render, which reads the log again with the new filter.
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { render(); }
        });

        csvButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { exportEntries(false); }
        });
        xlsxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { exportEntries(true); }
        });

        // Fills the list once when the screen is built.
        loadEntries();
    }

    /**
     * Covers the search and export buttons; the search field and revert buttons are not touched.
     */
    public void setControlsEnabled(boolean enabled) {
        searchButton.setEnabled(enabled);
        csvButton.setEnabled(enabled);
        xlsxButton.setEnabled(enabled);
    }

    public void loadEntries() {
        // Reads with an empty filter, but render then reads again with the search text, so entries
        // ends up filtered.
        entries = AuditLog.readEntries(activity, "");
        render();
    }

    public final void render() {
        listLayout.removeAllViews();
        String filter = searchField.getText().toString();
        // The raw field text is passed as the filter; only the empty-state message below checks it
        // after trimming.
        entries = AuditLog.readEntries(activity, filter);
        if (entries.isEmpty()) {
            statusView.setTextColor(activity.getResources().getColor(R.color.text_muted));
            statusView.setText("مفيش عمليات مسجلة" + (filter.trim().length() > 0 ? " تطابق «" + filter + "»" : ""));
            return;
        }
        statusView.setTextColor(activity.getResources().getColor(R.color.ok));
        // The count is the full match count; the note appears when more matches exist than the 250
        // rows drawn.
        statusView.setText(entries.size() + " عملية" + (entries.size() > 250 ? " · معروض آخر 250" : ""));

        /* for any "تعديل وقت بصمة" entry whose correction is still
         * stored, show a one-tap revert button */
        Map<String, PunchCorrections.Correction> liveCorrections = PunchCorrections.loadCorrectionMap(activity);

        int max = 250;
        // Walks from the last entry backwards and stops after max rows: with 300 entries i runs
        // from 299 down to 50, drawing 250 rows.
        for (int i = entries.size() - 1; i >= 0 && i >= entries.size() - max; i--) {
            final AuditLog.AuditEntry e = entries.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            int pad = activity.dp(9);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = activity.dp(5);
            row.setLayoutParams(lp);

            LinearLayout head = new LinearLayout(activity);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(android.view.Gravity.CENTER_VERTICAL);

            TextView action = new TextView(activity);
            action.setText(e.action);
            action.setTextColor(activity.getResources().getColor(R.color.text_primary));
            action.setTextSize(13);
            action.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(action);

            TextView time = new TextView(activity);
            time.setText(e.formatTime());
            time.setTextColor(activity.getResources().getColor(R.color.text_muted));
            time.setTextSize(11);
            time.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR); /* keep the date readable, not RTL-flipped */
            head.addView(time);
            row.addView(head);

            TextView detail = new TextView(activity);
            // The separator is added only before a non-empty detail; either part may be blank.
            detail.setText((e.user.length() == 0 ? "" : e.user)
                    + (e.detail.length() == 0 ? "" : " · " + e.detail));
            detail.setTextColor(activity.getResources().getColor(R.color.text_muted));
            detail.setTextSize(11);
            row.addView(detail);

            // For these entries extra holds the punch key, the same key used by the correction map
            // and by removeCorrection.
            if ("تعديل وقت بصمة".equals(e.action) && e.extra.length() > 0) {
                final java.lang.String pk = e.extra;
                // The listener keeps this snapshot of the correction rather than reading it again
                // on click.
                final PunchCorrections.Correction current = liveCorrections.get(pk);
                /* only offer revert while the correction for this punch is still stored */
                if (current != null) {
                    Button revert = new Button(activity);
                    revert.setText("رجّع البصمة لوقت الجهاز");
                    revert.setTextSize(11);
                    revert.setAllCaps(false);
                    revert.setTextColor(activity.getResources().getColor(R.color.err));
                    revert.setBackgroundResource(R.drawable.bg_button_danger);
                    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-2, activity.dp(34));
                    btnLp.topMargin = activity.dp(6);
                    revert.setLayoutParams(btnLp);
                    revert.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmRevert(pk, current);
                        }
                    });
                    row.addView(revert);
                }
            }

            listLayout.addView(row);
        }
    }

    /**
     * Builds the confirm text from the correction's new date and time, adding the device's
     * original only when origDate is non-empty, and hands activity.confirm a runnable that
     * performs the revert.
     */
    public final void confirmRevert(final java.lang.String punchKey, final PunchCorrections.Correction current) {
        activity.confirm("رجّع البصمة لوقت الجهاز",
                "هيتشال التعديل من التطبيق، والبصمة هترجع للوقت المسجّل على الجهاز نفسه.\n\n"
                        + "(التعديل اللي هيتشال: " + current.newDate + " " + current.newTime
                        + (current.origDate.length() == 0 ? "" : " · الأصل على الجهاز: " + current.origDate + " " + current.origTime)
                        + ")",
                "رجّع للأصل", new Runnable() {
                    public void run() {
                        try {
                            // Removing first means the reload below finds no stored correction, so
                            // neither the old entry nor the new log line shows a revert button.
                            PunchCorrections.removeCorrection(activity, punchKey);
                            // Logged under the same action and punch key as the original edit,
                            // with the replaced time in the detail.
                            AuditLog.logEntry(activity, "تعديل وقت بصمة", current.name + " (" + current.userId + ")",
                                    "رجوع لوقت الجهاز · كان " + current.newDate + " " + current.newTime, punchKey);
                            loadEntries();
                            // The attendance view is refreshed so punches show the device time
                            // again once the correction is gone.
                            activity.refreshAttendance();
                        } catch (Exception t) {
                            statusView.setTextColor(activity.getResources().getColor(R.color.err));
                            // The failure is shown in the status line and the list is left as it
                            // was.
                            statusView.setText("الرجوع فشل: " + t);
                        }
                    }
                });
    }

    public final void exportEntries(boolean xlsx) {
        // entries is the filtered list, so a search with no matches also blocks export.
        if (entries.isEmpty()) {
            exportPathView.setTextColor(activity.getResources().getColor(R.color.err));
            exportPathView.setText("مفيش عمليات تتصدّر.");
            return;
        }
        try {
            // Locale.US keeps the yyyyMMdd_HHmmss stamp in ASCII digits whatever the device locale
            // is.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // Exports every matching entry, not only the 250 rows drawn on screen.
            String path = xlsx
                    ? activity.saveXlsx("zk_audit_" + stamp + ".xlsx", "Operations log",
                            new String[]{"time", "action", "user", "detail"}, AuditLog.toRows(entries))
                    : activity.saveCsv("zk_audit_" + stamp + ".csv", AuditLog.toCsv(entries));
            exportPathView.setTextColor(activity.getResources().getColor(R.color.ok));
            exportPathView.setText("اتصدّر " + entries.size() + " عملية\n" + path);
            // The export is itself logged, but entries is not reloaded, so the new line appears on
            // the next render.
            AuditLog.log(activity, "تصدير", "سجل العمليات", entries.size() + " سطر · " + (xlsx ? "xlsx" : "csv"));
        } catch (Exception t) {
            exportPathView.setTextColor(activity.getResources().getColor(R.color.err));
            exportPathView.setText("التصدير فشل: " + t);
        }
    }
}
