/*
 * Holds the attendance rows for one chosen date value and keeps them current across repeated
 * device reads. On its first call, mergeRecords picks the target date, loads every matching record
 * into records and recordKeys, sorts them newest first and labels directions. Later calls build
 * each incoming record with buildRecord, keep only unseen keys near or after lastTimestamp,
 * prepend them and trim. records and recordKeys are kept in step, and assignLabels reruns after
 * every merge because a new row can shift earlier labels. The getters and merge methods are
 * synchronized on the instance.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AuthTypes;

/**
 * Keeps the attendance log rows of one selected date. The first merge takes a
 * full snapshot of the matching records; every later merge only prepends
 * records that were not seen before.
 */
public class AttendanceSync {
    /** Upper bound of rows kept in the list; the oldest are dropped first. */
    private static final int MAX_RECORDS = 5000;

    /** Records older than the last seen timestamp by more than this many seconds are ignored. */
    private static final long TIMESTAMP_OVERLAP_SECONDS = 60L;

    /**
     * One display row built from a device record by buildRecord; direction is filled in later by
     * assignLabels.
     */
    public static class LogEntry {
        /**
         * Custom name of the matched user, left empty unless registered is true.
         */
        public String userName = "";
        /**
         * The record's userId; part of key(), of the assignLabels grouping and the fallback text
         * of displayUser.
         */
        public String deviceKey = "";
        /** Privilege text of the matched user, or a not-registered note. */
        public String displayName = "";
        /**
         * True only when a user was matched and that user has a custom name.
         */
        public boolean registered;
        /** Date of the record. */
        public String deviceName = "";
        /** Time of the record. */
        public String deviceType = "";
        /** Weekday of the record. */
        public String extra = "";
        /**
         * Epoch seconds of the record; drives sorting, the overlap filter and key().
         */
        public long timestamp;
        /** In/out label computed by alternating a user's records of the same date. */
        public String direction = "";
        /** Raw status code sent by the device. */
        public int statusCode;
        /**
         * Text from statusLabel for statusCode.
         */
        public String statusText = "";
        /**
         * Text from modeLabel for the record's status field.
         */
        public String modeText = "";
        /**
         * False for rows of the first snapshot, true for rows prepended by later merges.
         */
        public boolean live;

        /** Stable identifier of a log row, used to merge without duplicates. */
        public String key() {
            // Joins user id, epoch seconds and status code: device key 7, timestamp 1000 and code
            // 1 give "7@1000#1". Two records that differ only in other fields count as the same
            // row.
            return deviceKey + "@" + timestamp + "#" + statusCode;
        }

        /** Label showing the device's own status text and code. */
        public String deviceLabel() {
            return "الجهاز قال: " + statusText + " (" + statusCode + ")";
        }

        /**
         * An entry that assignLabels has not reached still has an empty direction, so it shows
         * only the status text; otherwise the direction comes first, then the device label.
         */
        public String describeEvent() {
            if (direction == null || direction.length() == 0) {
                return statusText;
            }
            return direction + " · " + deviceLabel();
        }

        /**
         * The custom name is used only for registered entries; otherwise the device's user id is
         * shown, or an empty string if that is null.
         */
        public String displayUser() {
            if (registered && userName != null && userName.length() > 0) {
                return userName;
            }
            return deviceKey == null ? "" : deviceKey;
        }
    }

    /**
     * LogEntry rows kept newest first; getRecords hands out a copy, so a reader's iteration is not
     * disturbed by a later merge.
     */
    public final List records = new ArrayList();
    /**
     * key() values of the rows in records, used to reject duplicates; trimRecords removes each key
     * together with its row.
     */
    public final Set recordKeys = new HashSet();
    /**
     * Holds the date value chosen on the first merge, which is matched against each record's date.
     */
    public String selectedUser = "";
    /**
     * Counts only rows added by later merges; the first snapshot does not add to it.
     */
    public int totalCount;
    /**
     * Largest epoch seconds seen so far, never lowered; it sets the lower edge of the overlap
     * window.
     */
    public long lastTimestamp;
    /**
     * Chooses between the snapshot path and the incremental path; no method here sets it back to
     * false.
     */
    public boolean synced;
    /**
     * Set on the first merge: false when no record carried the requested date.
     */
    public boolean userFound = true;

    /**
     * The copy is taken under the lock, so callers may iterate it while merges continue.
     */
    public synchronized List getRecords() {
        return new ArrayList(records);
    }

    public synchronized int getTotalCount() {
        return totalCount;
    }

    public synchronized String getSelectedUser() {
        return selectedUser;
    }

    /**
     * Reuses the date chosen earlier. Before the first merge selectedUser is empty, so the newest
     * record's date gets chosen.
     */
    public synchronized List merge(List deviceRecords, Map users) {
        return mergeRecords(deviceRecords, users, selectedUser);
    }

    /**
     * Returns the rows this call added, oldest first; the first call loads the snapshot but still
     * returns an empty list.
     */
    public synchronized List mergeRecords(List deviceRecords, Map users, String requestedUser) {
        List newEntries = new ArrayList();
        String latestUser = "";
        long latest = 0L;
        // Finds the newest record; the strict comparison keeps the first of several records that
        // share the newest time. An empty list leaves latest at 0 and latestUser empty.
        for (int i = 0; i < deviceRecords.size(); i++) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) deviceRecords.get(i);
            if (record.epochSeconds > latest) {
                latest = record.epochSeconds;
                latestUser = record.date;
            }
        }
        // First call: reset the shared state and take a full snapshot of one date.
        if (!synced) {
            synced = true;
            lastTimestamp = latest;
            records.clear();
            recordKeys.clear();
            // A null or blank request means the newest record's date, so a request of "  " becomes
            // latestUser.
            String target = requestedUser == null ? "" : requestedUser.trim();
            if (target.length() == 0) {
                target = latestUser;
            }
            selectedUser = target;
            boolean found = false;
            for (int i = 0; i < deviceRecords.size(); i++) {
                DeviceSession.AttendanceRecord candidate = (DeviceSession.AttendanceRecord) deviceRecords.get(i);
                if (candidate.date.equals(target)) {
                    found = true;
                    break;
                }
            }
            userFound = found;
            // When nothing matches, fall back to the newest date so the list is not left empty.
            // With no records at all the target stays as requested and the list stays empty.
            if (!found && latestUser.length() > 0) {
                target = latestUser;
                selectedUser = target;
            }
            for (int i = 0; i < deviceRecords.size(); i++) {
                DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) deviceRecords.get(i);
                if (!record.date.equals(target)) {
                    continue;
                }
                // live is false here, marking these rows as part of the snapshot.
                LogEntry entry = buildRecord(record, users, false);
                records.add(entry);
                recordKeys.add(entry.key());
            }
            // Device order is not relied on: sorting and labelling happen after the whole snapshot
            // is in.
            sortNewestFirst(records);
            assignLabels();
            return newEntries;
        }
        // No date filter applies on this path. A row is kept only if its key is new and its time
        // is at most the overlap before lastTimestamp: with lastTimestamp 1000, a record at 945
        // passes (945 >= 940) and one at 930 is dropped.
        for (int i = 0; i < deviceRecords.size(); i++) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) deviceRecords.get(i);
            LogEntry entry = buildRecord(record, users, true);
            if (!recordKeys.contains(entry.key()) && record.epochSeconds >= lastTimestamp - TIMESTAMP_OVERLAP_SECONDS) {
                newEntries.add(entry);
                // The key is added right away, so a record that appears twice in the same batch is
                // kept once.
                recordKeys.add(entry.key());
            }
        }
        // Raised only after filtering, so every record in this batch was tested against the old
        // value.
        if (latest > lastTimestamp) {
            lastTimestamp = latest;
        }
        // Sorting oldest first and then inserting each row at index 0 leaves the newest on top:
        // rows at 10 and 20 sort to [10, 20], and inserting 10 then 20 gives [20, 10, ...older
        // rows].
        java.util.Collections.sort(newEntries, new Comparator() {
            public int compare(Object left, Object right) {
                long a = ((LogEntry) left).timestamp;
                long b = ((LogEntry) right).timestamp;
                return a == b ? 0 : (a < b ? -1 : 1);
            }
        });
        totalCount += newEntries.size();
        // Newest records stay at the top of the live list.
        for (int i = 0; i < newEntries.size(); i++) {
            records.add(0, newEntries.get(i));
        }
        // Trimming runs before labelling so that dropped rows take no part in the alternation.
        trimRecords();
        assignLabels();
        return newEntries;
    }

    /** Keeps the visible list bounded as the device keeps reporting. */
    public final void trimRecords() {
        // Removes from the end, which holds the oldest rows while the list is newest first;
        // dropping each key as well keeps recordKeys matched to the list.
        while (records.size() > MAX_RECORDS) {
            LogEntry oldest = (LogEntry) records.remove(records.size() - 1);
            recordKeys.remove(oldest.key());
        }
    }

    /**
     * Sorts by timestamp, newest first. It compares the values instead of subtracting them, so
     * large long values cannot overflow an int result. Collections.sort is stable, so rows with
     * equal times keep their order.
     */
    public static void sortNewestFirst(List entries) {
        Collections.sort(entries, new Comparator() {
            public int compare(Object left, Object right) {
                long a = ((LogEntry) left).timestamp;
                long b = ((LogEntry) right).timestamp;
                return a == b ? 0 : (a > b ? -1 : 1);
            }
        });
    }

    /**
     * Copies the record onto a new LogEntry, then looks the user up by userId and, failing that,
     * by uid as text. A null map skips both lookups and yields an unregistered entry.
     */
    public static LogEntry buildRecord(DeviceSession.AttendanceRecord record, Map users, boolean live) {
        LogEntry entry = new LogEntry();
        entry.deviceKey = record.userId;
        entry.timestamp = record.epochSeconds;
        entry.deviceName = record.date;
        entry.deviceType = record.time;
        entry.extra = record.weekday;
        // statusCode and statusText come from the record's verifyMode; modeText comes from its
        // status field.
        entry.statusCode = record.verifyMode;
        entry.statusText = statusLabel(record.verifyMode);
        entry.modeText = modeLabel(record.status);
        entry.live = live;
        DeviceSession.UserRecord user = users == null ? null : (DeviceSession.UserRecord) users.get(record.userId);
        if (user == null && users != null) {
            user = (DeviceSession.UserRecord) users.get(String.valueOf(record.uid));
        }
        // No match leaves registered false and puts a fixed not-registered note in displayName.
        if (user == null) {
            entry.registered = false;
            entry.displayName = "مش مسجّل في قائمة المستخدمين";
            return entry;
        }
        // A matched user with no custom name counts as unregistered but still gets the privilege
        // label.
        entry.registered = user.hasCustomName();
        entry.userName = entry.registered ? user.displayName() : "";
        entry.displayName = user.privilegeLabel();
        return entry;
    }

    /**
     * Labels each user's records of the same date alternately "دخول" and
     * "خروج", oldest first.
     */
    public final void assignLabels() {
        // Groups rows by user id and date joined with '|', so each person's records of one day
        // alternate separately from other days.
        Map byDevice = new HashMap();
        for (int i = 0; i < records.size(); i++) {
            LogEntry entry = (LogEntry) records.get(i);
            String key = entry.deviceKey + "|" + entry.deviceName;
            List bucket = (List) byDevice.get(key);
            if (bucket == null) {
                bucket = new ArrayList();
                byDevice.put(key, bucket);
            }
            bucket.add(entry);
        }
        java.util.Iterator it = byDevice.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry group = (Map.Entry) it.next();
            List bucket = (List) group.getValue();
            // Oldest first within each group, so the earliest record becomes دخول: records at
            // 08:00, 12:00 and 17:00 get دخول, خروج, دخول. Labels are rebuilt from scratch, so an
            // added earlier record shifts every later label in its group.
            Collections.sort(bucket, new Comparator() {
                public int compare(Object left, Object right) {
                    long a = ((LogEntry) left).timestamp;
                    long b = ((LogEntry) right).timestamp;
                    return a == b ? 0 : (a < b ? -1 : 1);
                }
            });
            for (int i = 0; i < bucket.size(); i++) {
                LogEntry entry = (LogEntry) bucket.get(i);
                entry.direction = (i % 2) == 0 ? "دخول" : "خروج";
            }
        }
    }

    /** Arabic label for the device's status code. */
    public static String statusLabel(int code) {
        // Codes 0 through 5 have fixed labels; any other code, negatives included, gets a generic
        // word followed by the number, so 9 gives "حالة 9".
        switch (code) {
            case 0:
                return "دخول";
            case 1:
                return "خروج";
            case 2:
                return "خروج مؤقت";
            case 3:
                return "دخول بعد خروج مؤقت";
            case 4:
                return "إضافي (دخول)";
            case 5:
                return "إضافي (خروج)";
            default:
                return "حالة " + code;
        }
    }

    /**
     * Delegates to AuthTypes.authTypeLabel; buildRecord passes it the record's status.
     */
    public static String modeLabel(int code) {
        return AuthTypes.authTypeLabel(code);
    }
}
