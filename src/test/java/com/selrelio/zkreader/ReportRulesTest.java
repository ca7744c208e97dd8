/*
 * Unit tests without Robolectric for the report rules: TimeSlots summaries feeding PayrollReport
 * and TimeClockAudit, plus TimeSlots' parsing and formatting of minutes.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReportRulesTest {
    /**
     * ScheduleRow fields carry punch data here: subject holds the user id, room the name, section
     * the date and startTime the time.
     */
    private static TimeSlots.ScheduleRow punch(String userId, String date, String time) {
        TimeSlots.ScheduleRow row = new TimeSlots.ScheduleRow();
        row.subject = userId;
        row.room = "Ali";
        row.section = date;
        row.startTime = time;
        return row;
    }

    @Test
    public void payrollCountsLatenessOvertimeAndPay() {
        List rows = new ArrayList();
        rows.add(punch("1001", "2026-12-24", "17:30"));
        rows.add(punch("1001", "2026-12-24", "08:30"));
        // A row whose time cannot be parsed must add neither a day nor a flagged count.
        rows.add(punch("1001", "2026-12-24", "bad"));
        PayrollReport.PayrollSettings settings = new PayrollReport.PayrollSettings();
        settings.hourlyRate = 50;
        List payroll = PayrollReport.buildSummary(TimeSlots.summarize(rows), settings);
        PayrollReport.PayrollRow row = (PayrollReport.PayrollRow) payroll.get(0);
        assertEquals(1, payroll.size());
        assertEquals(1, row.dayCount);
        assertEquals(0, row.flaggedCount);
        // With hourlyRate 50, the 08:30 to 17:30 day of 9 hours splits into 90 overtime minutes
        // and 7.5 regular hours, giving regular pay 375.0 (7.5 × 50) and overtime pay 112.5 (1.5 ×
        // 50 × 1.5).
        assertEquals(20, row.lateMinutes);
        assertEquals(90, row.overtimeMinutes);
        assertEquals(375.0, row.regularPay, 0.001);
        assertEquals(112.5, row.overtimePay, 0.001);
        // An hour above 23 gives -1, and 485 minutes format as 08:05 (8 × 60 + 5).
        assertEquals(-1, TimeSlots.parseMinutes("25:00"));
        assertEquals("08:05", TimeSlots.formatMinutes(485));
    }

    @Test
    public void auditFindsShiftTrendsAndCloseRepeats() {
        List days = new ArrayList();
        String[] starts = {"08:00", "08:00", "08:00", "08:20", "08:30"};
        for (int i = 0; i < starts.length; i++) days.add(punch("1001", "2026-12-0" + (i + 1), starts[i]));
        // Five days of starts creeping from 08:00 to 08:30, checked with arguments 3 and 15, must
        // give exactly one finding.
        List findings = TimeClockAudit.findShiftTrends(TimeSlots.summarize(days), 3, 15);
        assertEquals(1, findings.size());
        assertEquals("بقى يجي متأخر", ((TimeClockAudit.Finding) findings.get(0)).title);
        List taps = new ArrayList();
        taps.add(punch("1001", "2026-12-24", "08:00:10"));
        taps.add(punch("1002", "2026-12-24", "08:00:40"));
        taps.add(punch("1003", "2026-12-24", "08:02:00"));
        // The first two taps, 30 seconds apart, fall within the 60-second window; the third comes
        // 80 seconds after the second, so one close repeat is expected.
        assertEquals(1, TimeClockAudit.findCloseRepeats(taps, 60).size());
    }
}
