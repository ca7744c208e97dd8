/*
 * Stores payroll settings in the app's private "zkreader" preferences and reads them back into a
 * PayrollReport.PayrollSettings.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PayrollPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
    }

    public static PayrollReport.PayrollSettings loadPayroll(Context context) {
        PayrollReport.PayrollSettings settings = new PayrollReport.PayrollSettings();
        SharedPreferences prefs = getPrefs(context);
        // Each read falls back to the field's value in a fresh PayrollSettings, so a missing key
        // keeps that default.
        settings.startMinute = prefs.getInt("payroll_start", settings.startMinute);
        settings.endMinute = prefs.getInt("payroll_end", settings.endMinute);
        settings.graceMinutes = prefs.getInt("payroll_grace", settings.graceMinutes);
        // Rates and factors are kept as floats, so a saved double comes back rounded to float
        // precision.
        settings.hourlyRate = prefs.getFloat("payroll_hourly", (float) settings.hourlyRate);
        settings.overtimeFactor = prefs.getFloat("payroll_ot", (float) settings.overtimeFactor);
        settings.lateFactor = prefs.getFloat("payroll_late", (float) settings.lateFactor);
        String currency = prefs.getString("payroll_cur", settings.currency);
        // A null or blank stored currency falls back to the default. Any other value is trimmed,
        // though savePayroll writes it untrimmed.
        settings.currency = (currency == null || currency.trim().length() == 0) ? settings.currency : currency.trim();
        return settings;
    }

    public static void savePayroll(Context context, PayrollReport.PayrollSettings settings) {
        if (settings == null) return;
        // Null settings write nothing. apply updates memory at once and writes to disk in the
        // background.
        getPrefs(context).edit()
                .putInt("payroll_start", settings.startMinute)
                .putInt("payroll_end", settings.endMinute)
                .putInt("payroll_grace", settings.graceMinutes)
                .putFloat("payroll_hourly", (float) settings.hourlyRate)
                .putFloat("payroll_ot", (float) settings.overtimeFactor)
                .putFloat("payroll_late", (float) settings.lateFactor)
                .putString("payroll_cur", settings.currency)
                .apply();
    }
}
