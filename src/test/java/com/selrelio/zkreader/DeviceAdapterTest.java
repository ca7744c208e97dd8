package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selrelio.zkreader.stubs.StandInAnvizTerminal;
import com.selrelio.zkreader.stubs.StandInHttpTerminal;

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
    public void runsTheTerminalJobsOnHikvisionMatrixCosecAndDahuaThroughTheirDrivers() throws Exception {
        String[] serials = {"HIK-0001", "MTX-0001", "DH-0001"};
        Brand[] brands = {Brand.HIKVISION, Brand.MATRIX, Brand.DAHUA};
        for (int b = 0; b < brands.length; b++) {
            StandInHttpTerminal terminal = new StandInHttpTerminal().start();
            for (int i = 1; i <= 31; i++) terminal.users.add(new String[]{String.valueOf(1000 + i), "User " + i});
            terminal.events.add(new String[]{"1002", "2026-12-24T08:01:02"});
            try {
                List<Object> seen = runJobs(terminal.port(), brands[b]);
                DeviceSession.SyncPayload info = (DeviceSession.SyncPayload) seen.get(0);
                assertEquals(serials[b], info.serialNumber);
                assertEquals("2026-12-24", info.date);
                assertEquals(31, info.userCount);
                assertEquals("User 31", ((List<DeviceSession.UserRecord>) seen.get(1)).get(30).name);
                assertPunch(seen, "08:01:02");
                assertTrue(((DeviceSession.UnlockResult) seen.get(3)).ok);
                assertEquals(1, terminal.doorOpened);
            } finally {
                terminal.close();
            }
        }
    }

    @Test
    public void readsABioStarServerAfterItsLoginAndRefusesItsDoor() throws Exception {
        StandInHttpTerminal terminal = new StandInHttpTerminal().start();
        terminal.users.add(new String[]{"1001", "Ali"});
        terminal.events.add(new String[]{"1001", "2026-12-24T17:45:00"});
        try {
            List<Object> seen = runJobs(terminal.port(), Brand.SUPREMA);
            assertEquals(1, ((DeviceSession.SyncPayload) seen.get(0)).userCount);
            assertEquals("Ali", ((List<DeviceSession.UserRecord>) seen.get(1)).get(0).name);
            assertPunch(seen, "17:45:00");
            assertTrue(seen.get(3) instanceof BiometricException);
            assertEquals(0, terminal.doorOpened);
        } finally {
            terminal.close();
        }
    }

    @Test
    public void runsTheTerminalJobsOnAnAnvizOverItsFramedTcp() throws Exception {
        StandInHttpTerminal people = new StandInHttpTerminal();
        StandInAnvizTerminal terminal = new StandInAnvizTerminal(0, people).start();
        for (int i = 1; i <= 14; i++) people.users.add(new String[]{String.valueOf(1000 + i), "User " + i});
        people.events.add(new String[]{"1002", "2026-12-24T08:01:02"});
        try {
            List<Object> seen = runJobs(terminal.port(), Brand.ANVIZ);
            assertEquals("ANVIZ-0001", ((DeviceSession.SyncPayload) seen.get(0)).serialNumber);
            List<DeviceSession.UserRecord> users = (List<DeviceSession.UserRecord>) seen.get(1);
            assertEquals(14, users.size());
            assertEquals("User 14", users.get(13).name);
            assertPunch(seen, "08:01:02");
            assertEquals("1002", ((List<DeviceSession.AttendanceRecord>) seen.get(2)).get(0).userId);
            assertEquals(1, people.doorOpened);
        } finally {
            terminal.close();
        }
    }

    /** Device info, users, punches and unlock, as one job of the app against the stand-in. */
    private static List<Object> runJobs(int port, Brand brand) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInApp.useTerminal(activity, port, brand.id);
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
        assertEquals(seen.toString(), 4, seen.size());
        return seen;
    }

    private static void assertPunch(List<Object> seen, String time) {
        DeviceSession.AttendanceRecord punch = ((List<DeviceSession.AttendanceRecord>) seen.get(2)).get(0);
        assertEquals("2026-12-24", punch.date);
        assertEquals(time, punch.time);
    }
}
