/* Orders a day's punches by their time of day ("HH:mm:ss" compares as text), earliest first. */
package com.selrelio.zkreader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PunchSorting {
    public static void sortByTime(List<DeviceSession.AttendanceRecord> punches) {
        Collections.sort(punches, new Comparator<DeviceSession.AttendanceRecord>() {
            public int compare(DeviceSession.AttendanceRecord a, DeviceSession.AttendanceRecord b) {
                return a.time.compareTo(b.time);
            }
        });
    }
}
