/*
 * Lets the screen drive attendance devices of other brands through the ZkDevice calls it already
 * uses. Work that reaches the device goes through openConnection, which builds a fresh driver
 * object for the brand; each caller closes it in a finally block, so no session outlives one call.
 * The user list and the records are cached with one shared timestamp, and runOnConnection and
 * closeSockets drop that cache so the next read loads again. Driver failures become
 * BiometricException through wrapError, and calls the device lacks become one through
 * readOnlyError. Overrides whose signatures declare no checked exceptions rethrow through
 * sneakyThrow.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.selrelio.zkreader.AccessRecord;
import unnamed.BiometricException;
import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.NamedAddress;
import unnamed.ReaderState;

/**
 * Drives a non-ZKTeco device through the same calls as {@link ZkDevice}.
 *
 * <p>Every operation picks the driver class for the device's brand, connects,
 * does its work and closes the connection again. The screen reads the
 * returned fields exactly as it does for a ZKTeco unit.
 *
 * <p>Changing a privilege on its own, restarting and powering off are refused
 * with a read-only error, so the screen says so rather than failing mid-call.
 */
public class DeviceAdapter extends DeviceSession {

    /**
     * Normalised through Brand.fromCode in the constructor, and every method resolves it again
     * with fromCode before use.
     */
    public final String brand;       // unnamed.Brand code — picks the device class
    public final String host2;
    public final int port2;
    public final String password;
    public final String commKey;
    public final int timeoutMillis;

    /**
     * Cached lists; null means not loaded yet or dropped after a write, and either forces the next
     * getter to dial the device.
     */
    public List<NamedAddress> users;
    public List<AccessRecord> records;
    /**
     * Shared by both caches: loading either list resets the age of the other one too.
     */
    public long lastFetchMillis;

    public DeviceAdapter(DeviceStorage.Device d, int timeoutMillis) {
        super(d.host, d.port, timeoutMillis);
        // The device's note is used as the driver password and its tag as the comm key, each
        // turned from null into an empty string.
        this.brand = Brand.fromCode(d.type).code;
        this.host2 = d.host;
        this.port2 = d.port;
        this.password = d.note == null ? "" : d.note;
        this.commKey = d.tag == null ? "" : d.tag;
        // A zero or negative timeout falls back to 5000 ms here, while super receives the value
        // exactly as passed.
        this.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : 5000;
    }

    // ---- connection lifecycle ----
    //
    // There is no session to open: each call connects to the driver on its
    // own. Closing only drops the cached lists.

    @Override public void ensureConnected(int seconds) {
        // Opens nothing: the log line is the only effect.
        log.add("فتح مباشر على " + Brand.fromCode(brand).displayName
                + " بدون مصافحة ZK");
    }

    @Override public void closeSockets() {
        users = null;
        records = null;
        // Zeroing the timestamp as well means a read after close always reloads, even if a list is
        // set again before it.
        lastFetchMillis = 0L;
    }

    // ---- cached pulls ----
    //
    // The user list and the records are kept for two minutes, so a refresh
    // does not dial the device again for each of them.

    public final List<NamedAddress> getUsers() throws Exception {
        // Reloads when nothing is cached or when more than 120000 ms have passed since the last
        // load of either list; the source is closed even if loadAll throws, and then users keeps
        // its old value.
        if (users == null || System.currentTimeMillis() - lastFetchMillis > 120_000) {
            AttendanceDataSource source = openConnection();
            try {
                users = source.loadAll();
                lastFetchMillis = System.currentTimeMillis();
            } finally {
                source.close();
            }
        }
        return users;
    }

    public final List<AccessRecord> getRecords() throws Exception {
        if (records == null || System.currentTimeMillis() - lastFetchMillis > 120_000) {
            AttendanceDataSource source = openConnection();
            try {
                // The two bounds ask the driver for every record it holds, with no date filter.
                records = source.loadRange("2000-01-01T00:00:00", "2099-12-31T23:59:59");
                lastFetchMillis = System.currentTimeMillis();
            } finally {
                source.close();
            }
        }
        return records;
    }

    /** Resolve the device's brand to its driver class, with the brand's default port. */
    public final AttendanceDataSource openConnection() throws BiometricException {
        // A port of zero or less means the brand's default; for example port2 = 0 on a SUPREMA
        // device gives 443, and on a ZK brand 4370.
        Brand b = Brand.fromCode(brand);
        if (b.isZk()) {
            int p = port2 > 0 ? port2 : 4370;
            // ZK brands are served by ZkClient, which takes the shared ReaderState.state instead
            // of the password and comm key.
            return new ZkClient(host2, p, ReaderState.state, timeoutMillis);
        }
        switch (b) {
            case HIKVISION:
                return new IsapiClient(host2, port2 > 0 ? port2 : 80,
                        password, commKey, timeoutMillis);
            case DAHUA:
                return new ZkDevice(host2, port2 > 0 ? port2 : 80,
                        password, commKey, timeoutMillis);
            case MATRIX:
                return new MatrixCosecClient(host2, port2 > 0 ? port2 : 80,
                        password, commKey, timeoutMillis);
            case SUPREMA:
                return new BioStarClient(host2, port2 > 0 ? port2 : 443,
                        password, commKey, timeoutMillis);
            case ANVIZ:
                return new AnvizClient(host2, port2 > 0 ? port2 : 5010,
                        password, commKey, timeoutMillis);
            default:
                // A brand with no driver in this build.
                throw readOnlyError("الجهاز ده ("
                        + b.displayName + ") لسه مفيش له درايفر في النسخة دى.");
        }
    }

    /** An operation this device cannot do. Kept distinct from a real failure
     *  so the screen can tell the two apart. */
    public final BiometricException readOnlyError(String message) {
        // Returned, not thrown; callers write throw readOnlyError(...). The first argument,
        // "read-only", is what sets it apart from a wrapError result, which carries "brand".
        return new BiometricException("read-only", "brand", -1, message);
    }

    public final BiometricException wrapError(Exception e) {
        // When the exception has no message, its toString is used so the screen never shows an
        // empty reason.
        String m = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
        return new BiometricException("brand", "driver", -1, m);
    }

    // ---- device information ----

    @Override
    public SyncPayload fetchDeviceInfo(int timeoutMs) {
        // An openConnection failure lands in the outer catch and is rethrown as it is; only errors
        // after the source exists pass through wrapError.
        try {
            SyncPayload info = new SyncPayload();
            info.log = log;
            AttendanceDataSource source = openConnection();
            try {
                long t0 = System.currentTimeMillis();
                // Only this call is timed, so elapsedMillis is one request's round trip.
                DeviceInfo device = source.getSyncState();
                info.elapsedMillis = System.currentTimeMillis() - t0;

                info.serialNumber = orDash(device.serialNumber);
                info.firmwareVersion = orDash(device.vendor);
                info.platform = device.model.length() == 0
                        ? device.kindLabel()
                        : device.kindLabel() + " · " + device.model;
                // Summary values: maxCount stands in for the user count and minCount for the
                // record count; countsValid is set if either is above zero.
                info.userCount = device.maxCount;
                info.recordCount = device.minCount;
                info.countsValid = info.userCount > 0 || info.recordCount > 0;

                // getDeviceId is handed to parseDeviceTime as the clock string, so a value shorter
                // than 10 characters leaves date and time unset.
                parseDeviceTime(info, source.getDeviceId());

                // The counts are replaced by the length of the lists actually
                // read, when they can be read.
                try {
                    // getUsers and getRecords open their own connections while source is still
                    // open, unless the cache is fresh.
                    info.userCount = getUsers().size();
                    info.recordCount = getRecords().size();
                    // If either list fails, the summary counts stay, though userCount may already
                    // hold the list length when only getRecords fails.
                    info.countsValid = true;
                } catch (Exception ignored) {
                }
                log.add(device.kindLabel() + " · " + info.platform
                        + " · " + info.date + " " + info.time);
            } catch (Exception e) {
                // Also closes source through finally before the wrapped error leaves.
                throw wrapError(e);
            } finally {
                source.close();
            }
            return info;
        } catch (Throwable t) {
            // The signature declares no checked exceptions, so driver errors
            // are rethrown unchecked.
            throw sneakyThrow(t);
        }
    }

    /** Split the clock the unit reports ("yyyy-MM-ddTHH:mm:ss…") into the
     *  date and time the tile prints, and work out how far off it sits from
     *  this phone. A missing or short value leaves the fields untouched. */
    public final void parseDeviceTime(SyncPayload info, String deviceTime) {
        // At least the ten characters of "yyyy-MM-dd" are needed; the separators themselves are
        // never checked.
        if (deviceTime == null || deviceTime.length() < 10) {
            return;
        }
        info.date = deviceTime.substring(0, 10);
        // A value of 10 to 18 characters has a date but no full time, so the time reads
        // "00:00:00".
        info.time = deviceTime.length() >= 19
                ? deviceTime.substring(11, 19) : "00:00:00";
        // A non-numeric part stops here with date and time already set but timeValid left false.
        try {
            int y = Integer.parseInt(deviceTime.substring(0, 4));
            int mo = Integer.parseInt(deviceTime.substring(5, 7));
            int d = Integer.parseInt(deviceTime.substring(8, 10));
            int h = Integer.parseInt(info.time.substring(0, 2));
            int mi = Integer.parseInt(info.time.substring(3, 5));
            int s = Integer.parseInt(info.time.substring(6, 8));

            info.weekday = DeviceSession.weekdayName(y, mo, d);
            // The device's wall clock read in the phone's own zone.
            Calendar deviceCal = Calendar.getInstance();
            // clear() zeroes the milliseconds and every other field, so only the six parsed values
            // count.
            deviceCal.clear();
            // Calendar months start at 0, hence mo - 1.
            deviceCal.set(y, mo - 1, d, h, mi, s);
            // Positive means the device clock is behind the phone: a device 30 seconds behind
            // gives 30; the result is rounded to whole seconds.
            info.offsetSeconds =
                    Math.round((System.currentTimeMillis()
                            - deviceCal.getTimeInMillis()) / 1000.0);
            info.timeValid = true;
        } catch (Exception ignored) {
        }
    }

    /** {year, month, day} out of "yyyy-MM-dd…", or null if it does not look
     *  like one of those dates. */
    public static int[] parseDate(String stamp) {
        // Characters 0-3, 5-6 and 8-9 are read as numbers and the separators are skipped, so any
        // ten-character string with digits in those places passes.
        if (stamp == null || stamp.length() < 10) {
            return null;
        }
        try {
            return new int[] {
                    Integer.parseInt(stamp.substring(0, 4)),
                    Integer.parseInt(stamp.substring(5, 7)),
                    Integer.parseInt(stamp.substring(8, 10))
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {hour, minute, second} out of "HH:mm:ss", or null if it does not look
     *  like that. */
    public static int[] parseTime(String stamp) {
        // Characters 0-1, 3-4 and 6-7 are read; for "08:15:30" the result is {8, 15, 30}.
        if (stamp == null || stamp.length() < 8) {
            return null;
        }
        try {
            return new int[] {
                    Integer.parseInt(stamp.substring(0, 2)),
                    Integer.parseInt(stamp.substring(3, 5)),
                    Integer.parseInt(stamp.substring(6, 8))
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int[] readUserCounts() {
        // Each call connects through fetchDeviceInfo and may reload both cached lists.
        SyncPayload info = fetchDeviceInfo(0);
        // {userCount, recordCount, fingerCount, faceCount}; the last two are
        // always 0 here.
        return new int[] { info.userCount, info.recordCount, 0, 0 };
    }

    // ---- the people on the device ----

    @Override
    public List<UserRecord> readUsers(int max) {
        // Driver errors are wrapped first, then sneakyThrow carries the checked BiometricException
        // out of a method that declares none.
        try {
            List<UserRecord> out = new ArrayList<>();
            try {
                for (NamedAddress u : getUsers()) {
                    UserRecord r = new UserRecord();
                    // The driver's address becomes userId, its label the name, its index the uid
                    // and its timestamp the card number after an int cast.
                    r.userId = u.address;
                    r.name = u.label == null ? "" : u.label;
                    r.uid = u.index;
                    r.cardNumber = (int) u.timestamp;
                    out.add(r);
                }
            } catch (Exception e) {
                throw wrapError(e);
            }
            return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public List<AttendanceRecord> readAttendance(int max) throws BiometricException {
        List<AttendanceRecord> out = new ArrayList<>();
        try {
            for (AccessRecord r : getRecords()) {
                AttendanceRecord a = new AttendanceRecord();
                a.userId = r.userId;
                a.date = r.date;
                a.time = r.time;

                // "in" is 0 and "out" is 1; otherwise the raw event code is
                // used when it is 0..5, else 0. The raw code is kept as well.
                if ("in".equals(r.direction)) {
                    a.verifyMode = 0;
                } else if ("out".equals(r.direction)) {
                    a.verifyMode = 1;
                } else {
                    a.verifyMode = r.statusCode >= 0 && r.statusCode <= 5
                            ? r.statusCode : 0;
                }
                a.status = r.statusCode;

                // A record whose date fails to parse is still added, with weekday, epochSeconds
                // and hexTime left at their defaults.
                int[] date = parseDate(r.date);
                if (date == null) {
                    // A punch without a date is kept, but shows up in the log.
                    System.out.println("record kept without a date: user="
                            + r.userId + " date=" + r.date);
                } else {
                    int[] tm = parseTime(r.time);
                    if (tm == null) {
                        // A time we cannot read files the punch under midnight.
                        System.out.println("record without a readable time: user="
                                + r.userId + " time=" + r.time);
                    }
                    int hh = tm == null ? 0 : tm[0];
                    int mm = tm == null ? 0 : tm[1];
                    int ss = tm == null ? 0 : tm[2];
                    a.weekday = DeviceSession.weekdayName(date[0], date[1], date[2]);
                    a.epochSeconds = DeviceSession.toEpochSeconds(
                            date[0], date[1], date[2], hh, mm, ss);
                    // hexTime receives the decimal digits of epochSeconds.
                    a.hexTime = String.valueOf(a.epochSeconds);
                }
                out.add(a);
            }
        } catch (Exception e) {
            throw wrapError(e);
        }
        return out;
    }

    // ---- the clock ----

    @Override
    public int setDeviceTime(long newTime) throws BiometricException {
        // newTime is split by toDateFields rather than by Calendar, so the stamp follows its
        // 372-day year rule.
        int[] d = toDateFields(newTime);
        // Locale.US keeps the digits ASCII whatever the phone's language.
        String stamp = String.format(Locale.US,
                "%04d-%02d-%02dT%02d:%02d:%02d",
                d[0], d[1], d[2], d[3], d[4], d[5]);
        AttendanceDataSource source = openConnection();
        try {
            source.clearDay(stamp);
            log.add("setClock " + stamp);
        } catch (Exception e) {
            throw wrapError(e);
        } finally {
            source.close();
        }
        return 0;
    }

    /** Split seconds into {year, month, day, hour, minute, second}, counting
     *  from 2000 with 372-day years and 31-day months. */
    public static int[] toDateFields(long epochSeconds) {
        int[] out = new int[6];
        // Seconds 86400 × 40 + 7322 give days 40 and rem 7322, so year 2000, month 1 + 40 / 31 =
        // 2, day 1 + 40 % 31 = 10, and hour, minute and second 2, 2, 2.
        long days = epochSeconds / 86400;
        long rem = epochSeconds % 86400;
        out[0] = 2000 + (int) (days / 372);
        out[1] = 1 + (int) ((days % 372) / 31);
        // Since 372 is 12 × 31, days % 31 gives the same day as taking it within the year first.
        out[2] = 1 + (int) (days % 31);
        out[3] = (int) (rem / 3600);
        out[4] = (int) ((rem % 3600) / 60);
        out[5] = (int) (rem % 60);
        return out;
    }

    public static String orDash(String s) {
        // Null and empty both become "-", so the tile never shows a blank field.
        return s == null || s.length() == 0 ? "-" : s;
    }

    // ---- writing to the device ----

    /** An operation run against the driver's device interface. */
    public interface DeviceAction {
        /**
         * Receives the driver's device interface from source.getSettings(); the connection is closed
         * by runOnConnection, not by the action.
         */
        void execute(FingerprintDevice source) throws Exception;
    }

    public final void runOnConnection(DeviceAction action) throws BiometricException {
        AttendanceDataSource source = openConnection();
        try {
            // The caches are dropped only when the action returns normally; a failed write keeps
            // the old lists.
            action.execute(source.getSettings());
            // The lists may have just changed, so the next read takes them
            // again.
            users = null;
            records = null;
        } catch (FingerprintDevice.DeviceException e) {
            // An operation this protocol cannot do — keep that apart from a
            // genuine failure.
            throw readOnlyError(e.getMessage());
        } catch (Exception e) {
            throw wrapError(e);
        } finally {
            source.close();
        }
    }

    @Override public int createUserRecord(int uid, String name, String card, int pass, String pwd, int grp, String tz) throws BiometricException {
        // Packs the arguments into a NamedAddress for the driver: uid as index, name as address,
        // card as label and group as timestamp.
        final NamedAddress u = new NamedAddress();
        u.index = uid;
        u.address = name;
        u.label = card;
        u.timestamp = grp;
        runOnConnection(new DeviceAction() {
            @Override
            public void execute(FingerprintDevice source) throws Exception {
                source.connect(u, pwd, pass);
            }
        });
        // Logged only after runOnConnection returns; a failure throws before this line.
        log.add("أضاف شخص على " + Brand.fromCode(brand).displayName + ": " + u.getDisplayName());
        return 0;
    }

    /** Same as createUserRecord. */
    @Override public int addUser(int uid, String name, String card, int pass, String pwd, int grp, String tz) throws BiometricException {
        return createUserRecord(uid, name, card, pass, pwd, grp, tz);
    }

    /** The field form hands over a UserRecord, so unfold it here. */
    @Override public int writeUserRecord(UserRecord u, String name, String card, String pwd, long grp) throws BiometricException {
        // A null record sends uid 0; pass is fixed at 0 and the group is cast down to int.
        return createUserRecord(u == null ? 0 : u.uid,
                name, card, 0, pwd, (int) grp, "1");
    }

    @Override public int deleteUser(int uid) throws BiometricException {
        // The driver removes users by string id, so the number is sent as its decimal text.
        final String id = String.valueOf(uid);
        runOnConnection(new DeviceAction() {
            @Override
            public void execute(FingerprintDevice source) throws Exception {
                source.removeUser(id);
            }
        });
        log.add("حذف شخص من " + Brand.fromCode(brand).displayName + ": " + id);
        return 0;
    }

    // ---- things the line cannot do ----
    //
    // These still surface on the screen, so they have to answer — a call that did
    // nothing and said nothing would read as success. readOnlyError is what tells
    // the screen "this unit has no such call" instead of treating it as a crash.

    @Override public int setUserPrivilege(UserRecord u, int priv) throws BiometricException {
        // Always throws, whatever the record and privilege.
        throw readOnlyError("تغيير الصلاحية لوحده مش مدعوم على " + Brand.fromCode(brand).displayName
                + " — عدّل الشخص وأعيد إضافته بالصلاحية الجديدة.");
    }

    // ---- doors, fingers, events ----

    @Override public UnlockResult unlockDoor(int relay, int openSeconds) throws BiometricException {
        UnlockResult result = new UnlockResult();
        result.log = log;
        runOnConnection(new DeviceAction() {
            @Override
            public void execute(FingerprintDevice source) throws Exception {
                source.disconnect();
            }
        });
        // Set only once runOnConnection has returned, so any driver error throws before the result
        // claims success.
        result.ok = true;
        result.code = 1;
        result.message = "open";
        log.add("فتح الباب على " + Brand.fromCode(brand).displayName);
        return result;
    }

    @Override public int startEnroll(String userId, int flag, EnrollListener listener) throws BiometricException {
        // flag is passed on as the finger index and role as 0.
        return runEnrollment(userId, flag, 0, listener);
    }

    @Override public int runEnrollment(final String userId,
            final int fingerIndex, int role, EnrollListener listener) throws BiometricException {
        runOnConnection(new DeviceAction() {
            @Override
            public void execute(FingerprintDevice source) throws FingerprintDevice.DeviceException {
                // The listener is not handed to the driver; the method returns 0 once the driver
                // call finishes.
                source.enrollFingerprint(userId, fingerIndex);
            }
        });
        return 0;
    }

    @Override public boolean registerEventFlags(int flags) {
        log.add("الجهاز ده مش بيبعت بث مباشر — القراءة كل فترة");
        // false tells the caller no live events will arrive from this device.
        return false;
    }

    @Override public void ackEvent() {
        // Nothing ever arrives from a device that does not push events,
        // so there is nothing to acknowledge.
    }

    @Override public CommandResult restartDevice(int lastStatusCode) throws BiometricException {
        // Both restart and power-off always throw, with the same text from unsupportedMessage.
        throw readOnlyError(unsupportedMessage());
    }

    @Override public CommandResult powerOffDevice(int lastStatusCode) throws BiometricException {
        throw readOnlyError(unsupportedMessage());
    }

    public final String unsupportedMessage() {
        // The brand's display name is built in, so the screen can name the device in the refusal.
        return "إعادة التشغيل والإطفاء من التطبيق متاحة على أجهزة ZKTeco بس. "
                + "الجهاز ده (" + Brand.fromCode(brand).displayName
                + ") بيتحكم فيه من شاشته أو من برنامجه.";
    }

    /** No device pushes to us, so there is never a frame to return. */
    @Override public ZkPacket pollFrame(int timeoutMs) { return null; }

    /**
     * T is inferred as RuntimeException at each call site, so a checked Throwable passes the
     * compiler unwrapped; the method never returns, and the return type only lets callers write
     * throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
