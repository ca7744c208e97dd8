package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selrelio.zkreader.stubs.StandInIsapiTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BiometricException;
import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {
    @Test
    public void runsTheTerminalJobsOnAHikvisionThroughItsDriver() throws Exception {
        StandInIsapiTerminal terminal = new StandInIsapiTerminal().start();
        for (int i = 1; i <= 31; i++) terminal.users.add(new String[]{String.valueOf(1000 + i), "User " + i});
        terminal.events.add(new String[]{"1002", "2026-12-24T08:01:02"});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInApp.useTerminal(activity, terminal.port(), Brand.HIKVISION.id);
            // The stand-in is on this machine, not on a Wi-Fi network; Robolectric's network
            // objects cannot open connections, so the app takes the default route.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
            NetworkHelper.boundNetwork = null;
            final List<Object> seen = new ArrayList<Object>();
            activity.runJob(new MainActivity.DeviceJob() {
                public void execute(DeviceSession session) throws BiometricException {
                    seen.add(session.fetchDeviceInfo(0));
                    seen.add(session.readUsers(0));
                    seen.add(session.readAttendance(0));
                    seen.add(session.unlockDoor(1, 3));
                }
            }, new MainActivity.JobCallback() {
                public void onSuccess() { }
                public void onError(BiometricException e) { seen.add(e); }
            });
            StandInApp.waitWhileBusy(activity);
            assertEquals(4, seen.size());
            DeviceSession.SyncPayload info = (DeviceSession.SyncPayload) seen.get(0);
            assertEquals("HIK-0001", info.serialNumber);
            assertEquals("2026-12-24", info.date);
            assertEquals(31, info.userCount);
            List<DeviceSession.UserRecord> users = (List<DeviceSession.UserRecord>) seen.get(1);
            assertEquals("User 31", users.get(30).name);
            List<DeviceSession.AttendanceRecord> punches = (List<DeviceSession.AttendanceRecord>) seen.get(2);
            assertEquals("1002", punches.get(0).userId);
            assertEquals("08:01:02", punches.get(0).time);
            assertTrue(((DeviceSession.UnlockResult) seen.get(3)).ok);
            assertEquals(1, terminal.doorOpened);
        } finally {
            terminal.close();
        }
    }
}
