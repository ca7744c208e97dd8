/*
 * Rolls per-day attendance summaries up into one payroll row per person and renders those rows as
 * CSV. buildSummary works in two passes: the first groups summaries by subject, counting days and
 * adding hours, late minutes and overtime minutes; the second turns each row's totals into money
 * using the shared PayrollSettings. buildCsv reads the money fields, so it needs rows that
 * buildSummary has filled. It always ends the CSV with the settings' own description of the rules.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the per-day attendance summaries into advisory payroll numbers:
 *
 *   - regular hours: worked hours less the overtime counted on top of them;
 *   - overtime hours: minutes after the scheduled end, at a configurable
 *     multiplier;
 *   - lateness in minutes, beyond a small grace, at a deduction factor;
 *   - an estimated net figure — regular pay, plus overtime, less late
 *     deductions, never below zero.
 */
public abstract class PayrollReport {

    /** The working day and pay rates the figures are computed with. */
    public static class PayrollSettings {
        // The working day the timesheets are measured against.
        public int startMinute = 480;       // 08:00
        public int endMinute = 960;         // 16:00
        /**
         * The grace window after startMinute: with 480 and 10, a first punch at minute 490 adds
         * nothing, and one at 505 adds 15 late minutes.
         */
        public int graceMinutes = 10;
        // Pay, in whatever currency the organisation works in.
        public double hourlyRate = 0.0;
        /**
         * With the default hourlyRate of 0.0, every pay figure comes out 0.0 whatever the factors
         * are.
         */
        public double overtimeFactor = 1.5;    // overtime hour = factor * hourly
        public double lateFactor = 1.0;        // late minute = factor * hourly / 60
        public String currency = "ج.م";

        /**
         * Builds four newline-separated lines: day bounds and grace, the rate, the late deduction,
         * then the pay formula. Only the hourly rate goes through roundToCents; both factors print
         * as raw doubles.
         */
        public String describe() {
            return "بداية اليوم " + TimeSlots.formatMinutes(startMinute)
                    + " · نهايته " + TimeSlots.formatMinutes(endMinute)
                    + " · سماح التأخير " + graceMinutes + " دقيقة\n"
                    + "سعر الساعة " + roundToCents(hourlyRate) + " " + currency
                    + " · ساعة الإضافي = " + overtimeFactor + " × سعر الساعة\n"
                    + "خصم دقيقة التأخير = " + lateFactor + " × (سعر الساعة ÷ 60)\n"
                    + "المعادلة: الأجر = (الساعات العادية × سعر الساعة) + (ساعات الإضافي × "
                    + overtimeFactor + " × سعر الساعة) − (دقايق التأخير × "
                    + lateFactor + " × سعر الساعة ÷ 60)";
        }
    }

    /** One person's totals over the period, for figuring and for the CSV. */
    public static class PayrollRow {
        public String userId = "";
        public String userName = "";
        /**
         * dayCount rises once per non-null summary for this person, and flaggedCount once per
         * summary with hasOddEntry set.
         */
        public int dayCount;
        public int flaggedCount;
        public double workedHours;
        public int lateMinutes;
        public int overtimeMinutes;
        /**
         * The three money fields stay 0.0 until buildSummary's second pass fills them.
         */
        public double regularPay;
        public double overtimePay;
        public double lateDeduction;

        /**
         * Rounds the unrounded sum to two decimals, then clamps at zero, so a deduction larger
         * than the pay yields 0.0; e.g. 375.0 + 112.5 - 12.5 gives 475.0.
         */
        public double netPay() {
            double n = Math.round((regularPay + overtimePay - lateDeduction) * 100.0) / 100.0;
            return n < 0.0 ? 0.0 : n;
        }
    }

    /**
     * Roll the summaries up by person.
     *
     * Lateness is measured from the first punch of a day against the scheduled
     * start plus grace, and overtime from the last punch against the scheduled
     * end.
     */
    public static List buildSummary(List summaries, PayrollSettings settings) {
        // Keyed by user so each person's days add up into one row.
        Map byUser = new LinkedHashMap();
        // A null list yields an empty result without reading settings; the LinkedHashMap keeps
        // rows in the order each person first appears.
        if (summaries != null) {
            for (Object obj : summaries) {
                // Elements must be TimeSlots.Summary or null; any other type throws
                // ClassCastException here.
                TimeSlots.Summary summary = (TimeSlots.Summary) obj;
                if (summary == null) continue;
                // subject is the grouping key; room sets userName from the first summary seen for
                // that subject only.
                PayrollRow row = (PayrollRow) byUser.get(summary.subject);
                if (row == null) {
                    row = new PayrollRow();
                    row.userId = summary.subject;
                    row.userName = summary.room;
                    byUser.put(row.userId, row);
                }
                row.dayCount++;
                if (summary.hasOddEntry) row.flaggedCount++;

                // Worked hours include overtime here; the second pass takes overtime back out.
                row.workedHours += summary.getHours();

                // Punched in after the scheduled start (plus grace).
                int firstIn = TimeSlots.parseMinutes(summary.firstStartTime);
                // A negative parse result skips lateness for that day. Example: start 480 plus
                // grace 10, first punch 08:25 = 505, adds 505 - 490 = 15 minutes.
                if (firstIn >= 0) {
                    int late = firstIn - (settings.startMinute + settings.graceMinutes);
                    if (late > 0) row.lateMinutes += late;
                }

                // Last punch after the scheduled end counts as overtime.
                int lastIn = TimeSlots.parseMinutes(summary.lastStartTime);
                // Only punches strictly after endMinute count: a last punch at 17:30 = 1050
                // against 960 adds 90 minutes, one at exactly 960 adds none.
                if (lastIn > settings.endMinute) {
                    row.overtimeMinutes += lastIn - settings.endMinute;
                }
            }
        }

        List rows = new ArrayList();
        for (Object obj : byUser.values()) {
            PayrollRow row = (PayrollRow) obj;
            // Overtime minutes are taken out of the worked hours before the
            // regular pay is figured.
            double regularHours = Math.max(0.0, row.workedHours - row.overtimeMinutes / 60.0);
            // Example at hourlyRate 50 and overtimeFactor 1.5: 9.0 worked hours less 90 overtime
            // minutes leaves 7.5 regular hours, so regularPay 375.0 and overtimePay 1.5 × 1.5 × 50
            // = 112.5. The max with 0.0 keeps regular hours from going negative.
            row.regularPay = regularHours * settings.hourlyRate;
            row.overtimePay = (row.overtimeMinutes / 60.0) * settings.overtimeFactor * settings.hourlyRate;
            // 15 late minutes at lateFactor 1.0 deduct 15 × 1.0 × 50 / 60 = 12.5; nothing is
            // rounded until netPay or roundToCents.
            row.lateDeduction = row.lateMinutes * settings.lateFactor * settings.hourlyRate / 60.0;
            rows.add(row);
        }
        return rows;
    }

    /** Writes the rows as CSV, followed by the rules they were figured with. */
    public static String buildCsv(List rows, PayrollSettings settings) {
        StringBuilder csv = new StringBuilder();
        csv.append("الموظف,الكود,الأيام,أيام مفتوحة,الساعات,دقايق التأخير,دقايق الإضافي,الأجر,خصم التأخير,الإجمالي\n");
        if (rows != null) {
            for (Object obj : rows) {
                PayrollRow row = (PayrollRow) obj;
                // Each column is rounded on its own, while the last comes from netPay's rounding
                // of the unrounded sum, so the pay and deduction columns can differ from the total
                // by a cent.
                csv.append(csvEscape(TimeSlots.labelWithSuffix(row.userId, row.userName)))
                        .append(',').append(csvEscape(row.userId))
                        .append(',').append(row.dayCount)
                        .append(',').append(row.flaggedCount)
                        .append(',').append(roundToCents(row.workedHours))
                        .append(',').append(row.lateMinutes)
                        .append(',').append(row.overtimeMinutes)
                        .append(',').append(roundToCents(row.regularPay + row.overtimePay))
                        .append(',').append(roundToCents(row.lateDeduction))
                        .append(',').append(roundToCents(row.netPay()))
                        .append('\n');
            }
        }
        // Say plainly what these figures rest on, inside the file itself.
        csv.append('\n');
        // settings must be non-null even for null or empty rows; flattening the newlines keeps the
        // rules on one CSV line.
        csv.append("القواعد: ").append(settings.describe().replace('\n', ' ')).append('\n');
        csv.append("حسابات مبدئية من بصمات المكنة — مش كشف مرتبات نهائي.\n");
        csv.append("الإجمالي مش بيقل عن صفر، والخصم ظاهر في عموده.\n");
        return csv.toString();
    }

    /**
     * Rounds half up to two decimals and prints with String.valueOf, so trailing zeros drop: 7.456
     * gives "7.46", and 475.0 gives "475.0" rather than "475.00".
     */
    public static String roundToCents(double value) {
        return String.valueOf(Math.round(value * 100.0) / 100.0);
    }

    /**
     * Quotes the value and doubles embedded quotes only when it contains a comma; null becomes
     * empty.
     */
    public static String csvEscape(String s) {
        if (s == null) return "";
        if (s.indexOf(',') >= 0) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }
}
