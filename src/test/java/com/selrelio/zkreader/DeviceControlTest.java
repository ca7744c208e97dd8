package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    @Test
    public void emptiesThePunchLogOnlyAfterTheTypedWord() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 8, 0, 0})});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            ViewGroup section = (ViewGroup) activity.findViewById(R.id.sectionDevices);
            StandInApp.withText(section, "تفريغ سجلات الحضور").performClick();
            StandInApp.waitWhileBusy(activity);
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            EditText word = (EditText) shadowOf(confirm).getView();
            word.setText("امسح");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandInApp.waitWhileBusy(activity);
            assertEquals(1, terminal.punches.size());
            word.setText("فرّغ");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandInApp.waitWhileBusy(activity);
            assertTrue(terminal.punches.isEmpty());
        } finally {
            terminal.close();
        }
    }
}
