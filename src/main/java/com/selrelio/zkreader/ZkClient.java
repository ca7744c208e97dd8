/*
 * Adapts a DeviceSession to AttendanceDataSource for one device given by host, port and comm key.
 * Each data method takes the lazily created session, connects with machineNo where needed, reads
 * from the device and converts session records into the interface's result types. Every such
 * method closes the session's sockets in a finally block, so each call ends disconnected even when
 * it throws. The same session object is reused across calls, and close touches it only if one was
 * created.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.List;

import com.selrelio.zkreader.AccessRecord;
import unnamed.BiometricException;
import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.NamedAddress;

public class ZkClient implements AttendanceDataSource {
    public final String host;
    public final int port;
    public final int machineNo;
    public final int timeout;
    public DeviceSession session;

    public ZkClient(String host, int port, int commKey, int timeoutMs) {
        this.host = host;
        // Non-positive ports fall back to 4370 and non-positive timeouts to 5000 ms.
        this.port = port > 0 ? port : 4370;
        // The comm key is kept as machineNo and passed to every fetchDeviceInfo and
        // ensureConnected call.
        this.machineNo = commKey;
        this.timeout = timeoutMs > 0 ? timeoutMs : 5000;
    }

    /**
     * Creates the session once and returns the same instance afterwards, even after its sockets
     * were closed.
     */
    public final DeviceSession getClient() {
        if (this.session == null) {
            this.session = new DeviceSession(this.host, this.port, this.timeout);
        }
        return this.session;
    }

    @Override
    public DeviceInfo getSyncState() throws BiometricException {
        DeviceSession client = getClient();
        try {
            // Unlike the other readers, this calls fetchDeviceInfo directly without
            // ensureConnected first.
            DeviceSession.SyncPayload p = client.fetchDeviceInfo(machineNo);
            DeviceInfo d = new DeviceInfo();
            d.kind = Brand.ZK;
            // The DeviceInfo fields carry other data under their own names: label holds the host,
            // count the port, maxCount the user count and minCount the record count.
            d.label = host;                       // العنوان
            d.count = port;                       // المنفذ
            d.serialNumber = p.serialNumber;
            d.vendor = p.firmwareVersion;         // الإصدار
            d.model = p.platform;                 // المنصة
            d.maxCount = p.userCount;
            d.minCount = p.recordCount;
            return d;
        } finally {
            client.closeSockets();
        }
    }

    @Override
    public List loadAll() throws BiometricException {
        DeviceSession client = getClient();
        List out = new ArrayList();
        try {
            client.ensureConnected(machineNo);
            // The first element sizes the user read here, and loadRange uses the second to size
            // the attendance read.
            int[] counts = client.readUserCounts();
            for (Object value : client.readUsers(counts[0])) {
                DeviceSession.UserRecord user = (DeviceSession.UserRecord) value;
                NamedAddress rec = new NamedAddress();
                rec.address = user.userId;
                // A name is kept, trimmed, only when hasCustomName reports one; otherwise it is
                // left empty.
                rec.label = user.hasCustomName() ? user.name.trim() : "";
                rec.index = user.uid;
                out.add(rec);
            }
        } finally { client.closeSockets(); }
        return out;
    }

    @Override
    public List loadRange(String fromDate, String toDate) throws BiometricException {
        DeviceSession client = getClient();
        // Only the first ten characters are kept, so "yyyy-MM-dd HH:mm" input compares as
        // "yyyy-MM-dd"; filtering relies on string order, and both bounds are inclusive.
        String fromYmd = fromDate.length() >= 10 ? fromDate.substring(0, 10) : fromDate;
        String toYmd = toDate.length() >= 10 ? toDate.substring(0, 10) : toDate;
        List out = new ArrayList();
        try {
            client.ensureConnected(machineNo);
            int[] counts = client.readUserCounts();
            for (Object value : client.readAttendance(counts[1])) {
                DeviceSession.AttendanceRecord log = (DeviceSession.AttendanceRecord) value;
                if (log.date.compareTo(fromYmd) >= 0 && log.date.compareTo(toYmd) <= 0) {
                    AccessRecord rec = new AccessRecord();
                    rec.userId = log.userId;
                    rec.date = log.date;
                    rec.time = log.time;
                    rec.verifyMode = log.verifyMode;
                    // verifyMode values 0, 3 and 4 map to "in", values 1, 2 and 5 map to "out",
                    // and any other value maps to "unknown".
                    rec.direction = (log.verifyMode == 0 || log.verifyMode == 3 || log.verifyMode == 4) ? "in"
                         : (log.verifyMode == 1 || log.verifyMode == 2 || log.verifyMode == 5) ? "out" : "unknown";
                    out.add(rec);
                }
            }
        } finally { client.closeSockets(); }
        return out;
    }

    @Override
    public String getDeviceId() throws BiometricException {
        DeviceSession client = getClient();
        try {
            DeviceSession.SyncPayload p = client.fetchDeviceInfo(machineNo);
            // Joins the device's time, then "T", then its date, in that order.
            return p.time + "T" + p.date;
        } finally { client.closeSockets(); }
    }

    @Override
    public void clearDay(String yyyyMmDd) throws BiometricException {
        // Parts are read at fixed positions, hour, minute and second at 11, 14 and 17, and default
        // to zero when the string is shorter; malformed input throws before any connection is
        // opened.
        int year = Integer.parseInt(yyyyMmDd.substring(0, 4));
        int month = Integer.parseInt(yyyyMmDd.substring(5, 7));
        int day = Integer.parseInt(yyyyMmDd.substring(8, 10));
        int hour = yyyyMmDd.length() >= 13 ? Integer.parseInt(yyyyMmDd.substring(11, 13)) : 0;
        int minute = yyyyMmDd.length() >= 16 ? Integer.parseInt(yyyyMmDd.substring(14, 16)) : 0;
        int second = yyyyMmDd.length() >= 19 ? Integer.parseInt(yyyyMmDd.substring(17, 19)) : 0;
        DeviceSession client = getClient();
        try {
            client.ensureConnected(machineNo);
            // The parsed fields are turned into epoch seconds and written as the device clock.
            client.setDeviceTime(DeviceSession.toEpochSeconds(year, month, day, hour, minute, second));
        } finally { client.closeSockets(); }
    }

    @Override
    public FingerprintDevice getSettings() {
        return UnsupportedManagerFactory.unsupportedManager(this);
    }

    @Override
    public void close() {
        // When no session was ever created there is nothing to close.
        DeviceSession client = this.session;
        if (client != null) client.closeSockets();
    }
}
