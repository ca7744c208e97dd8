/*
 * Plain unit tests for LockoutTracker's failure lockout, PunchSorting's time order and the source
 * normalising in StatusLabels.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.LockoutTracker;
import unnamed.StatusLabels;

public class ScreenRulesTest {
    @Test
    public void onlyRepeatedTimeoutsLockAttemptsAndTheLockDoublesToItsCap() {
        // LockoutTracker keeps static state, so it is reset first to start this test from zero
        // failures.
        LockoutTracker.resetEverything();
        long now = 1_000_000L;
        // A failure passed with false must not count toward the lock, and two failures passed with
        // true still allow an attempt.
        LockoutTracker.recordFailure("refused", false, now);
        LockoutTracker.recordFailure("no_reply", true, now);
        LockoutTracker.recordFailure("no_reply", true, now);
        assertTrue(LockoutTracker.canAttempt(now));
        // The third counted failure blocks attempts for 30,000 ms, and the fourth doubles the
        // block to 60,000 ms.
        LockoutTracker.recordFailure("no_reply", true, now);
        assertFalse(LockoutTracker.canAttempt(now + 29_999));
        assertTrue(LockoutTracker.canAttempt(now + 30_000));
        LockoutTracker.recordFailure("no_reply", true, now);
        assertFalse(LockoutTracker.canAttempt(now + 59_999));
        // Ten more failures must set shouldReset, yet an attempt is allowed again by now + 600,000
        // ms, which shows the doubling is bounded.
        for (int i = 0; i < 10; i++) LockoutTracker.recordFailure("no_reply", true, now);
        assertTrue(LockoutTracker.shouldReset());
        assertTrue(LockoutTracker.canAttempt(now + 600_000));
        // clearFailures lifts the lock at once.
        LockoutTracker.clearFailures();
        assertTrue(LockoutTracker.canAttempt(now));
    }

    @Test
    public void punchesSortByTimeAndSourcesFallBackToTheTerminal() {
        List<DeviceSession.AttendanceRecord> punches = new ArrayList<DeviceSession.AttendanceRecord>();
        for (String time : new String[]{"17:00:00", "08:05:00", "12:30:00"}) {
            DeviceSession.AttendanceRecord punch = new DeviceSession.AttendanceRecord();
            punch.time = time;
            punches.add(punch);
        }
        // Sorting must put the HH:mm:ss strings in ascending order.
        PunchSorting.sortByTime(punches);
        assertEquals("08:05:00", punches.get(0).time);
        assertEquals("17:00:00", punches.get(2).time);
        // Only the manual label maps to MANUAL; empty and unrecognised text fall back to DEVICE.
        assertEquals(StatusLabels.MANUAL, StatusLabels.normalizeSource("يدوي"));
        assertEquals(StatusLabels.DEVICE, StatusLabels.normalizeSource(""));
        assertEquals(StatusLabels.DEVICE, StatusLabels.normalizeSource("something else"));
    }
}
