/*
 * Defines how attendance records are obtained: loading all or a date range, clearing one day,
 * reading device state, id and settings, and closing.
 */
package com.selrelio.zkreader;

import java.util.List;

import unnamed.DeviceInfo;

/** مصدر بيانات البصمات. */
public interface AttendanceDataSource {
    List loadAll() throws Exception;

    void clearDay(String date) throws Exception;

    List loadRange(String from, String to) throws Exception;

    DeviceInfo getSyncState() throws Exception;

    String getDeviceId() throws Exception;

    FingerprintDevice getSettings();

    void close();
}
