/*
 * Exercises MainActivity directly: tab switching by index, and runJob, which hands a DeviceJob a
 * DeviceSession for the active terminal and then reports through a JobCallback. The job and the
 * callback both append to one shared list, so its size and order show that execute ran before
 * onSuccess and that onError did not run.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.selrelio.zkreader.stubs.StandInTerminal;

import java.util.ArrayList;
import java.util.List;

import unnamed.BiometricException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSectionsAndSwitchesTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = activity.findViewById(R.id.sectionHome);
        View devices = activity.findViewById(R.id.sectionDevices);
        assertNotNull(home);
        assertNotNull(devices);
        // Index 4 selects the devices section, which must become visible while the home section
        // goes GONE.
        activity.showTab(4);
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(View.VISIBLE, devices.getVisibility());
    }

    @Test
    public void runsAJobOnTheActiveTerminal() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            final List<Object> outcome = new ArrayList<>();
            // The job and callback reach the test only through outcome, which is why the loop
            // below both sleeps and idles the main looper.
            activity.runJob(new MainActivity.DeviceJob() {
                public void execute(DeviceSession session) throws BiometricException {
                    // userCount must be 1, matching the single user added to the terminal.
                    outcome.add(session.fetchDeviceInfo(0).userCount);
                }
            }, new MainActivity.JobCallback() {
                public void onSuccess() { outcome.add("ok"); }
                public void onError(BiometricException e) { outcome.add(e); }
            });
            // Waits up to 100 rounds of 50 ms for both entries; on a timeout the size check fails
            // instead of hanging.
            for (int i = 0; i < 100 && outcome.size() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, outcome.size());
            assertEquals(1, outcome.get(0));
            assertEquals("ok", outcome.get(1));
            // isBusy must be false once the callback has run.
            assertTrue(!activity.isBusy());
        } finally {
            terminal.close();
        }
    }
}
