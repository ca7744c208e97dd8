package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {
    @Test
    public void readsDeviceInfoFromTheTerminal() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        try {
            DeviceSession session = new DeviceSession("127.0.0.1", terminal.port(), 2000);
            DeviceSession.SyncPayload info = session.fetchDeviceInfo(0);
            assertEquals("2026-12-24", info.date);
            assertEquals("09:30:15", info.time);
            assertTrue(info.countsValid);
            assertEquals(3, info.userCount);
            assertEquals(12, info.recordCount);
            assertEquals("STANDIN-0001", info.serialNumber);
            assertEquals("Ver 6.60 Stand-in", info.firmwareVersion);
            assertEquals("UDP", DeviceSession.getTransport());
        } finally {
            terminal.close();
        }
    }
}
