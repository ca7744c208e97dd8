/*
 * Loads fingerprint templates from a StandInTerminal on the prints screen and then runs duplicate
 * detection. Two users share one 64-byte template, so the state text must first report 3 templates
 * and then 1 match.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class TemplateManagerScreenTest {
    @Test
    public void loadsTemplatesAndFindsTwoPeopleWithTheSameFinger() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        terminal.users.add(new Object[]{2, "1002", "Mona", 0L});
        // The i × 7 values wrap as signed bytes; only whether two users' templates are equal
        // matters here.
        byte[] same = new byte[64];
        for (int i = 0; i < same.length; i++) same[i] = (byte) (i * 7);
        terminal.templates.add(new Object[]{1, 0, same});
        // User 1's second, four-byte template matches nothing.
        terminal.templates.add(new Object[]{1, 1, new byte[]{1, 2, 3, 4}});
        // clone gives Mona a separate array with equal contents, so the match has to come from
        // comparing contents rather than references.
        terminal.templates.add(new Object[]{2, 3, same.clone()});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            TextView state = (TextView) activity.findViewById(R.id.printsState);
            activity.findViewById(R.id.btnPrintsLoad).performClick();
            // Loading finishes in the background, so the loop waits until the state text starts
            // with 3 followed by a space.
            for (int i = 0; i < 200 && !state.getText().toString().startsWith("3 "); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(state.getText().toString(), state.getText().toString().startsWith("3 قالب"));
            // The duplicate check must update the state text right away, without any wait.
            activity.findViewById(R.id.btnPrintsDup).performClick();
            assertTrue(state.getText().toString(), state.getText().toString().startsWith("1 متطابق"));
        } finally {
            terminal.close();
        }
    }
}
