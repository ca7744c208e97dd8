/*
 * Holds the shift, duplicate-punch and daily report settings, which are read from and written to
 * the "zkreader" shared preferences. load starts from a fresh instance, so each field's
 * initializer is the fallback for a missing key, and it runs a one-time fix on the late grace;
 * save writes the same keys back. toRule turns the two times into minutes for AttendanceUtils, and
 * workDayNames spells out the day bitmask.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shift and report settings, stored in the "zkreader" shared preferences.
 */
public class ShiftSettings {
    /**
     * Read through AttendanceUtils.parseMinutes in toRule, so the string must be in a form that
     * method accepts.
     */
    public String shiftStart = "09:00"; // HH:mm
    public String shiftEnd = "17:00";
    public int lateMinutes = 15;        // minutes after shift start before a punch counts as late
    /**
     * The default, 127, sets all seven bits; 0b0011111 (31) would mean Sunday through Thursday.
     */
    public int workDays = 0b1111111;    // bit i set = day i is a work day (0 = Sunday .. 6 = Saturday)
    // repeated punches within this many minutes count once
    public int duplicateMinutes = 2;
    /** Daily report time ("HH:mm"). */
    public String reportTime = "23:00";
    public boolean reportEnabled = true;

    public boolean bgLive = false;

    public int healthGapMinutes = 90;

    /**
     * Index i names the day for bit i of workDays.
     */
    public static final String[] DAY_NAMES = {"الأحد", "الاتنين", "الثلاثاء",
            "الأربعاء", "الخميس", "الجمعة", "السبت"};

    public static ShiftSettings load(Context context) {
        SharedPreferences sp = context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
        ShiftSettings s = new ShiftSettings();
        s.shiftStart = sp.getString("shift_start", s.shiftStart);
        s.shiftEnd = sp.getString("shift_end", s.shiftEnd);
        s.lateMinutes = sp.getInt("shift_late", s.lateMinutes);
        // The flag is set in both branches, so the fix is applied on one load only. A grace of 0
        // saved later through save() is then kept, because save never touches the flag.
        if (!sp.getBoolean("late_grace_v15", false)) { // one-time migration: a stored grace of 0 becomes 15
            if (s.lateMinutes == 0) {
                s.lateMinutes = 15;
                sp.edit().putInt("shift_late", s.lateMinutes).putBoolean("late_grace_v15", true).apply();
            } else {
                sp.edit().putBoolean("late_grace_v15", true).apply(); // any other stored value is kept
            }
        }
        s.workDays = sp.getInt("shift_days", s.workDays);
        s.duplicateMinutes = sp.getInt("shift_dup", s.duplicateMinutes);
        s.reportTime = sp.getString("report_at", s.reportTime);
        s.reportEnabled = sp.getBoolean("report_on", s.reportEnabled);
        s.bgLive = sp.getBoolean("bg_live", s.bgLive);
        s.healthGapMinutes = sp.getInt("health_gap", s.healthGapMinutes);
        return s;
    }

    /**
     * Writes every setting key in one apply(), which updates memory at once and the disk in the
     * background; the migration flag is not written here.
     */
    public void save(Context context) {
        context.getSharedPreferences("zkreader", Context.MODE_PRIVATE).edit()
                .putString("shift_start", shiftStart)
                .putString("shift_end", shiftEnd)
                .putInt("shift_late", lateMinutes)
                .putInt("shift_days", workDays)
                .putInt("shift_dup", duplicateMinutes)
                .putString("report_at", reportTime)
                .putBoolean("report_on", reportEnabled)
                .putBoolean("bg_live", bgLive)
                .putInt("health_gap", healthGapMinutes)
                .apply();
    }

    /** Converts these settings to the rule used by AttendanceUtils. */
    public AttendanceUtils.ShiftConfig toRule() {
        // Only the two times are converted; grace, duplicate gap and day mask are copied as they
        // are, and the report and health settings are not part of the rule.
        AttendanceUtils.ShiftConfig c = new AttendanceUtils.ShiftConfig();
        c.startMinutes = toMinutes(shiftStart);
        c.endMinutes = toMinutes(shiftEnd);
        c.graceMinutes = lateMinutes;
        c.minGapMinutes = duplicateMinutes;
        c.workdayMask = workDays;
        return c;
    }

    /** One-line summary of the shift rule. */
    public String describe() {
        return "الشغل من " + shiftStart + " لـ " + shiftEnd
                + " · تأخير بعد " + lateMinutes + " دقيقة"
                + " · البصمة المكررة خلال " + duplicateMinutes
                + " دقيقة بتتحسب مرة";
    }

    public String workDayNames() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Only bits 0 to 6 are read, so any higher bits are ignored; mask 31 gives the first
            // five day names joined by middle dots.
            if ((workDays & (1 << i)) != 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(DAY_NAMES[i]);
            }
        }
        // A mask with none of these bits set yields a fixed no-work-days text instead of an empty
        // string.
        return sb.length() == 0 ? "مفيش أيام شغل محددة" : sb.toString();
    }

    public static int toMinutes(String hhmm) {
        return AttendanceUtils.parseMinutes(hhmm);
    }
}
