/*
 * Checks that PunchHistoryDb.importPunches merges by key: a punch repeated within one batch is
 * stored once, a known key with a new status counts as updated, and an identical known key counts
 * as unchanged.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PunchHistoryDbTest {
    /**
     * Every record shares one date and verifyMode 1, so only user, time and status vary between
     * records.
     */
    private static DeviceSession.AttendanceRecord punch(String user, String time, int status) {
        DeviceSession.AttendanceRecord r = new DeviceSession.AttendanceRecord();
        r.userId = user;
        r.date = "2026-12-24";
        r.time = time;
        r.verifyMode = 1;
        r.status = status;
        return r;
    }

    @Test
    public void importMergesByKeyAddingUpdatingAndKeeping() {
        PunchHistoryDb db = PunchHistoryDb.getInstance(RuntimeEnvironment.getApplication());
        // getInstance returns a shared database that may already hold rows, so each total is
        // checked relative to before.
        int before = db.getAllPunches().size();
        List<DeviceSession.AttendanceRecord> first = Arrays.asList(
                punch("7", "08:00:00", 0), punch("7", "08:00:00", 0), punch("8", "08:05:00", 0));
        // Three records, two of them identical, must give added 2.
        PunchHistoryDb.SyncResult a = db.importPunches(first, "dev");
        assertEquals(2, a.added);
        assertEquals(before + 2, a.total);

        // User 7 is identical (unchanged), user 8 changes status from 0 to 1 (updated) and user 9
        // is new (added), so the total grows by one to before + 3.
        PunchHistoryDb.SyncResult b = db.importPunches(Arrays.asList(
                punch("7", "08:00:00", 0), punch("8", "08:05:00", 1), punch("9", "17:00:00", 1)), "dev");
        assertEquals(1, b.added);
        assertEquals(1, b.updated);
        assertEquals(1, b.unchanged);
        assertEquals(before + 3, b.total);
    }
}
