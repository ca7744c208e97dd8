package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    @Test
    public void emptiesThePunchLogOnlyAfterTheTypedWord() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 8, 0, 0})});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            DeviceStorage.Device device = new DeviceStorage.Device();
            device.host = "127.0.0.1";
            device.port = terminal.port();
            DeviceStorage.saveDevice(activity, device);
            DeviceStorage.setActiveDevice(activity, device);
            ViewGroup section = (ViewGroup) activity.findViewById(R.id.sectionDevices);
            for (int i = 0; i < section.getChildCount(); i++) {
                View child = section.getChildAt(i);
                if (child instanceof Button && "تفريغ سجلات الحضور".contentEquals(((Button) child).getText())) child.performClick();
            }
            waitIdle(activity);
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            EditText word = (EditText) shadowOf(confirm).getView();
            word.setText("امسح");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitIdle(activity);
            assertEquals(1, terminal.punches.size());
            word.setText("فرّغ");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitIdle(activity);
            assertTrue(terminal.punches.isEmpty());
        } finally {
            terminal.close();
        }
    }

    private static void waitIdle(MainActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && activity.isBusy(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
