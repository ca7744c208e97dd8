/*
 * Drives the devices section of MainActivity end to end against a StandInTerminal that holds two
 * users and one fingerprint template, then checks that the template has ended up under the second
 * user. Control passes from a button click, through a background job that StandInApp.waitWhileBusy
 * waits out, to a per-user row, a form dialog and then a second dialog. The terminal's templates
 * list is the shared state that the assertions read at the end.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncPanelTest {
    @Test
    public void movesAFingerFromOneUserToAnother() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        terminal.users.add(new Object[]{2, "1002", "Mona", 0L});
        byte[] finger = {9, 8, 7, 6, 5, 4, 3, 2};
        // The first element of the template row matches Ali's first user field; the asserts below
        // expect it to become 2 (Mona's) and the second element to come from the form.
        terminal.templates.add(new Object[]{1, 0, finger});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            ViewGroup section = (ViewGroup) activity.findViewById(R.id.sectionDevices);
            // Clicks the first view in the section whose text contains this label, and waits for
            // the read job so the per-user rows exist before the loop scans them.
            StandInApp.withText(section, "قراءة المستخدمين").performClick();
            StandInApp.waitWhileBusy(activity);
            View aliRow = null;
            for (int i = 0; i < section.getChildCount(); i++) {
                View child = section.getChildAt(i);
                // Takes the first child of the first two-child LinearLayout, which is expected to
                // be Ali's row; the aliRow == null guard keeps later rows from overwriting it.
                if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() == 2 && aliRow == null) aliRow = ((LinearLayout) child).getChildAt(0);
            }
            aliRow.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The form's children are read by position: 0, 1 and 2 are text fields set to 0, 1002
            // and 5, and 3 is a checkbox turned on, so reordering the dialog's layout breaks these
            // casts.
            LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(0)).setText("0");
            ((EditText) form.getChildAt(1)).setText("1002");
            ((EditText) form.getChildAt(2)).setText("5");
            ((CheckBox) form.getChildAt(3)).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the positive-button handler open the next dialog before
            // getLatestAlertDialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandInApp.waitWhileBusy(activity);
            // One remaining template shows it was moved rather than copied; it must carry 2, the 5
            // typed into the form's third field, and the original bytes.
            assertEquals(1, terminal.templates.size());
            assertEquals(2, terminal.templates.get(0)[0]);
            assertEquals(5, terminal.templates.get(0)[1]);
            assertArrayEquals(finger, (byte[]) terminal.templates.get(0)[2]);
        } finally {
            terminal.close();
        }
    }
}
