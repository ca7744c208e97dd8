/*
 * Drives the reports and manual-punch screens of MainActivity against a StandInTerminal. The first
 * test reads today's punch, exports xlsx and unzips it to check the sheet, then adds another punch
 * this month, switches the range through a month dialog, reruns the report and exports CSV. The
 * second test saves one manual punch, checks that a repeat save adds nothing, and expects the
 * export status to count that punch. Export results are read from repExportPath, whose first line
 * is a status and whose last line is a file path.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selrelio.zkreader.stubs.StandInTerminal;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class ReportsPanelTest {
    @Test
    public void readsTodaysAndTheMonthsPunchesWithNamesAndExportsExcelAndCsv() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        Calendar now = Calendar.getInstance();
        // Built from the current clock so the punch falls in today's report; Calendar months are
        // zero-based, hence the + 1.
        int[] today = {now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 8, 5, 0};
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(today)});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            activity.findViewById(R.id.btnRunReport).performClick();
            TextView preview = (TextView) activity.findViewById(R.id.repPreview);
            StandInApp.waitWhileBusy(activity);
            // The preview must show the user's name, taken from the terminal's user list.
            assertTrue(preview.getText().toString(), preview.getText().toString().contains("Ali"));
            TextView exported = (TextView) activity.findViewById(R.id.repExportPath);
            activity.findViewById(R.id.btnRepXlsx).performClick();
            // The text is split on newlines: the first line must start with the export count 1,
            // and the last line is opened as the file.
            String[] saved = exported.getText().toString().split("\n");
            assertTrue(saved[0], saved[0].startsWith("اتصدّر 1"));
            // An xlsx file is a zip archive, so the workbook entry must exist and sheet1.xml must
            // hold the name and id as cell text.
            try (java.util.zip.ZipFile xlsx = new java.util.zip.ZipFile(saved[saved.length - 1])) {
                assertTrue(xlsx.getEntry("xl/workbook.xml") != null);
                String sheet = new String(xlsx.getInputStream(xlsx.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), "UTF-8");
                assertTrue(sheet, sheet.contains(">Ali<") && sheet.contains(">1001<"));
            }
            // A 07:00 punch on day 1 of the current month falls in the month's range, so the
            // second export counts 2.
            terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{today[0], today[1], 1, 7, 0, 0})});
            // The month button opens a dialog that must be confirmed before the report is rerun.
            activity.findViewById(R.id.btnRepMonth).performClick();
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            activity.findViewById(R.id.btnRunReport).performClick();
            StandInApp.waitWhileBusy(activity);
            activity.findViewById(R.id.btnRepExport).performClick();
            String[] status = exported.getText().toString().split("\n");
            assertTrue(status[0], status[0].startsWith("اتصدّر 2"));
            String csv = new String(java.nio.file.Files.readAllBytes(new java.io.File(status[status.length - 1]).toPath()), "UTF-8");
            // The CSV must contain id, name, date and time in that order, with the year padded to
            // four digits and the month to two.
            assertTrue(csv, csv.contains("1001,Ali," + String.format("%04d-%02d-01,07:00:00", today[0], today[1])));
        } finally {
            terminal.close();
        }
    }

    @Test
    public void savesAManualPunchOnceAndCountsItInTheReport() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            ((TextView) activity.findViewById(R.id.manualUserId)).setText("1001");
            ((TextView) activity.findViewById(R.id.manualName)).setText("Ali");
            // The save asks for confirmation in a dialog before the punch is written.
            activity.findViewById(R.id.btnManualSave).performClick();
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            StandInApp.waitWhileBusy(activity);
            android.widget.LinearLayout list = (android.widget.LinearLayout) activity.findViewById(R.id.manualList);
            // Exactly one row, itself a LinearLayout, must appear in manualList.
            assertEquals(1, list.getChildCount());
            assertTrue(list.getChildAt(0) instanceof android.widget.LinearLayout);
            // A second save with the same fields, and no confirmation click, must only set a
            // message in manualStatus and leave the list at one row.
            activity.findViewById(R.id.btnManualSave).performClick();
            TextView status = (TextView) activity.findViewById(R.id.manualStatus);
            assertTrue(status.getText().length() > 0);
            assertEquals(1, list.getChildCount());
            activity.findViewById(R.id.btnRunReport).performClick();
            StandInApp.waitWhileBusy(activity);
            activity.findViewById(R.id.btnRepExport).performClick();
            String exported = ((TextView) activity.findViewById(R.id.repExportPath)).getText().toString();
            // The export status must count one punch and include the manual count.
            assertTrue(exported, exported.startsWith("اتصدّر 1") && exported.contains("يدوي 1"));
        } finally {
            terminal.close();
        }
    }
}
