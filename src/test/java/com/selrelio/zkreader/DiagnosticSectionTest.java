/*
 * Runs the 3001 probe from the settings section against a StandInTerminal holding one user and one
 * punch. It confirms the probe's prompt, then checks the status text the app reports and checks
 * that the terminal's punch list still has one entry.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticSectionTest {
    @Test
    public void probesCommand3001AfterABackupAndFindsNothingChanged() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        // StandInTerminal.pack builds the stored punch time from year, month, day, hour, minute
        // and second; this single punch is why both counts in the status are 1.
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 8, 0, 0})});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            ViewGroup settings = (ViewGroup) activity.findViewById(R.id.sectionSettings);
            StandInApp.withText(settings, "اختبار الأمر 3001").performClick();
            // The probe asks for confirmation first, so the latest dialog's positive button must
            // be clicked before the job starts.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandInApp.waitWhileBusy(activity);
            // The status view is found by the substring 3/3, and its full text must contain both
            // expected phrases, the second of which carries the two counts of 1.
            String status = ((TextView) StandInApp.withText(settings, "3/3")).getText().toString();
            assertTrue(status, status.contains("مش عارف الأمر 3001") && status.contains("قبل 1 / بعد 1"));
            // The terminal must still hold exactly the one punch added above.
            assertEquals(1, terminal.punches.size());
        } finally {
            terminal.close();
        }
    }
}
