package com.selrelio.zkreader;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelio.zkreader.stubs.StandInTerminal;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class AttendanceScreenTest {
    @Test
    public void showsTodaysPunchesWithTheTerminalsNames() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        Calendar now = Calendar.getInstance();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 8, 5, 0})});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            StandInApp.waitWhileBusy(activity);
            activity.findViewById(R.id.btnLoadAtt).performClick();
            StandInApp.waitWhileBusy(activity);
            String shown = text(activity.findViewById(R.id.attList));
            assertTrue(shown, shown.contains("Ali") && shown.contains("08:05"));
        } finally {
            terminal.close();
        }
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
