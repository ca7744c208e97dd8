package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrelio.zkreader.stubs.StandInTerminal;

import java.util.List;

import unnamed.BiometricException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {
    @Test
    public void readsDeviceInfoFromTheTerminal() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        terminal.users.add(new Object[]{2, "1002", "Mona", 4242L});
        terminal.users.add(new Object[]{3, "1003", "Omar", 0L});
        try {
            DeviceSession session = new DeviceSession("127.0.0.1", terminal.port(), 2000);
            DeviceSession.SyncPayload info = session.fetchDeviceInfo(0);
            assertEquals("2026-12-24", info.date);
            assertEquals("09:30:15", info.time);
            assertTrue(info.countsValid);
            assertEquals(3, info.userCount);
            assertEquals(0, info.recordCount);
            assertEquals("STANDIN-0001", info.serialNumber);
            assertEquals("Ver 6.60 Stand-in", info.firmwareVersion);
            assertEquals("UDP", DeviceSession.getTransport());
            DeviceSession reader = new DeviceSession("127.0.0.1", terminal.port(), 2000);
            reader.connect(0);
            List<DeviceSession.UserRecord> users = reader.readUsers(info.userCount);
            assertEquals(3, users.size());
            assertEquals("1002", users.get(1).userId);
            assertEquals("Mona", users.get(1).displayName());
            assertEquals(4242, users.get(1).cardNumber);
        } finally {
            terminal.close();
        }
    }

    @Test
    public void readsPunchesClearsThemAndUnlocks() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 8, 1, 2})});
        terminal.punches.add(new Object[]{"1002", StandInTerminal.pack(new int[]{2026, 12, 24, 17, 3, 4})});
        try {
            DeviceSession session = new DeviceSession("127.0.0.1", terminal.port(), 2000);
            session.connect(0);
            List<DeviceSession.AttendanceRecord> punches = session.readAttendance(2);
            assertEquals(2, punches.size());
            assertEquals("1002", punches.get(1).userId);
            assertEquals("2026-12-24", punches.get(1).date);
            assertEquals("17:03:04", punches.get(1).time);
            assertTrue(session.clearAttendance(0).ok);
            assertTrue(terminal.punches.isEmpty());
            assertTrue(new DeviceSession("127.0.0.1", terminal.port(), 2000).unlockDoor(0, 3).ok);
            assertEquals(30, terminal.unlockedTenths);
            DeviceSession clock = new DeviceSession("127.0.0.1", terminal.port(), 2000);
            clock.connect(0);
            assertEquals(2000, clock.setDeviceTime(DeviceSession.toEpochSeconds(2027, 1, 2, 7, 8, 9)));
            DeviceSession.SyncPayload info = new DeviceSession("127.0.0.1", terminal.port(), 2000).fetchDeviceInfo(0);
            assertEquals("2027-01-02", info.date);
            assertEquals("07:08:09", info.time);
        } finally {
            terminal.close();
        }
    }

    @Test
    public void writesAndDeletesUsersOverTcpBehindTheCommKey() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1, "1001", "Ali", 0L});
        terminal.commKey = 1234;
        terminal.udp = false;
        try {
            try {
                new DeviceSession("127.0.0.1", terminal.port(), 2000).connect(4321);
                fail("a wrong comm key was let in");
            } catch (BiometricException wrongKey) {
                assertEquals("auth_required", wrongKey.code);
            }
            DeviceSession session = new DeviceSession("127.0.0.1", terminal.port(), 2000);
            session.connect(1234);
            assertEquals("TCP", DeviceSession.getTransport());
            assertEquals(2000, session.createUserRecord(2, "1002", "Mona", 0, "", 4242, "1"));
            List<DeviceSession.UserRecord> users = session.readUsers(2);
            assertEquals("Mona", users.get(1).displayName());
            assertEquals(4242, users.get(1).cardNumber);
            assertEquals(2000, session.deleteUser(1));
            assertEquals("1002", session.readUsers(1).get(0).userId);
        } finally {
            terminal.close();
        }
    }
}
