/*
 * Keeps a local SQLite archive of fingerprint templates read from readers, one row per device, uid
 * and finger, plus a per-device summary of the last read and a table of backup copies. syncDevice
 * is the main path. Within one transaction it upserts each freshly read record and counts it as
 * added or updated against a snapshot of the rows stored before. Rows missing from the read are
 * flagged off-device rather than deleted, and afterwards it recounts the archive and writes the
 * read summary. Every public instance method is synchronized, and all but syncDevice catch every
 * Throwable, returning an empty list, zero, null, -1 or false instead.
 */
package com.selrelio.zkreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local SQLite archive of the fingerprint templates pulled from each
 * reader, plus per-device read statistics and a backup table.
 */
public final class TemplateDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "templates.db";
    /**
     * onUpgrade only re-runs the create statements, so raising this adds missing tables and
     * indexes but changes no existing column.
     */
    private static final int DB_VERSION = 1;

    /**
     * Shared helper created by the first getInstance call and returned on every later one.
     */
    public static TemplateDatabase instance;

    public static synchronized TemplateDatabase getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's, so a passed Activity is not
            // kept alive by the static instance.
            instance = new TemplateDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public TemplateDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key (device, uid, finger) allows one row per finger per user per reader;
        // syncDevice relies on it so CONFLICT_REPLACE overwrites a stored row instead of adding a
        // second one. valid and on_device are 0/1 flags read back as booleans.
        db.execSQL("CREATE TABLE IF NOT EXISTS templates ("
                + "device TEXT NOT NULL,"
                + "uid INTEGER NOT NULL,"
                + "finger INTEGER NOT NULL,"
                + "user_id TEXT,"
                + "user_name TEXT,"
                + "size INTEGER,"
                + "hash TEXT,"
                + "bytes BLOB,"
                + "valid INTEGER NOT NULL DEFAULT 1,"
                + "on_device INTEGER NOT NULL DEFAULT 1,"
                + "captured_at INTEGER,"
                + "source TEXT,"
                + "PRIMARY KEY(device, uid, finger))");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tpl_user ON templates(device, uid)");
        // One row per device, replaced on every syncDevice, holding the time of the last read and
        // the archive totals after it; readStats returns it.
        db.execSQL("CREATE TABLE IF NOT EXISTS template_reads ("
                + "device TEXT PRIMARY KEY,"
                + "at INTEGER, records INTEGER, users INTEGER)");
        /* Backup copies of templates, each with the reason it was saved. */
        db.execSQL("CREATE TABLE IF NOT EXISTS template_backup ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "device TEXT, uid INTEGER, finger INTEGER,"
                + "at INTEGER, size INTEGER, hash TEXT, reason TEXT,"
                + "bytes BLOB)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tpl_backup ON template_backup(device, uid)");
    }

    /** Stores one template copy in the backup table; returns the row id, or -1 on empty bytes or failure. */
    public synchronized long insertBackup(String device, int uid, int finger,
                                          byte[] bytes, String reason) {
        // Null or empty bytes are refused before the database is opened, so every backup row has a
        // nonzero size and a hash.
        if (bytes == null || bytes.length == 0) return -1;
        try {
            ContentValues cv = new ContentValues();
            // A null device or reason is stored as the empty string, the same normalization the
            // other methods apply to a null device id.
            cv.put("device", device != null ? device : "");
            cv.put("uid", uid);
            cv.put("finger", finger);
            cv.put("at", System.currentTimeMillis());
            cv.put("size", bytes.length);
            cv.put("hash", FingerprintTemplates.sha256Hex(bytes));
            cv.put("reason", reason != null ? reason : "");
            cv.put("bytes", bytes);
            // insert returns the new AUTOINCREMENT id, or -1 when SQLite rejects the row; an
            // exception anywhere above also yields -1.
            return getWritableDatabase().insert("template_backup", null, cv);
        } catch (Throwable t) {
            return -1;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every create statement uses IF NOT EXISTS, so this keeps existing tables and data and
        // only adds what is missing.
        onCreate(db);
    }

    /**
     * Merges a freshly-read template list into the local archive for
     * one device. Stored templates that were not in this read are not
     * deleted; they are flagged off-device instead.
     */
    public synchronized SyncResult syncDevice(String deviceId,
                                              List<FingerprintTemplates.Template> records,
                                              Map<Integer, String> userNamesByUid,
                                              Map<Integer, String> userIdsByUid) {
        SyncResult result = new SyncResult();
        // A null device id is filed under the empty string, as in every other method here.
        String device = deviceId != null ? deviceId : "";
        // Keys of the records in this read, used after the loop to find stored rows the device no
        // longer reports.
        Set<String> seen = new java.util.LinkedHashSet<String>();

        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        // All upserts and off-device flags below commit together or not at all.
        db.beginTransaction();
        try {
            /* index existing rows for this device once, so we can
             * tell "new" vs "updated" without a per-record query */
            Map<String, TemplateRecord> existing = new LinkedHashMap<String, TemplateRecord>();
            // The snapshot includes rows already flagged off-device, so a record that reappears
            // counts as updated or unchanged, never as added.
            for (TemplateRecord t : listTemplates(device)) {
                existing.put(key(t.uid, t.finger), t);
            }

            for (FingerprintTemplates.Template rec : records) {
                // Null entries are skipped without being marked seen.
                if (rec == null) continue;
                // Built the same way as the snapshot keys, e.g. uid 12, finger 3 gives "12/3", so
                // both sides match.
                String k = key(rec.userId, rec.fingerId);
                seen.add(k);

                ContentValues cv = new ContentValues();
                cv.put("device", device);
                cv.put("uid", rec.userId);
                cv.put("finger", rec.fingerId);
                String userId = userIdsByUid == null ? null : userIdsByUid.get(rec.userId);
                String userName = userNamesByUid == null ? null : userNamesByUid.get(rec.userId);
                // Missing names or ids become empty strings rather than NULL.
                cv.put("user_id", userId == null ? "" : userId);
                cv.put("user_name", userName == null ? "" : userName);
                cv.put("size", rec.data == null ? 0 : rec.data.length);
                cv.put("hash", rec.hash);
                cv.put("bytes", rec.data);
                cv.put("valid", rec.valid ? 1 : 0);
                // Each reported record is set on-device and stamped with this sync's time, even
                // when its bytes did not change.
                cv.put("on_device", 1);
                cv.put("captured_at", now);
                cv.put("source", "device");
                // CONFLICT_REPLACE removes any row with the same (device, uid, finger) and inserts
                // this one, so every column comes from the fresh read.
                db.insertWithOnConflict("templates", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                TemplateRecord prev = existing.get(k);
                // Counted against the snapshot: a new key adds to added, a known key with a
                // different hash to updated, and the same hash to neither. E.g. stored {1/0, 2/0}
                // and read {1/0 with the same hash, 3/0} give added 1 and updated 0, and 2/0
                // becomes missing below.
                if (prev == null) result.added++;
                else if (!rec.hash.equals(prev.hash)) result.updated++;
            }

            /* anything we already had that the machine did NOT just
             * report: keep the archived copy, just mark it off-device */
            for (String k : existing.keySet()) {
                if (seen.contains(k)) continue;
                TemplateRecord prev = existing.get(k);
                // Rows already off-device are not counted again, so missing counts only rows that
                // were on-device before this sync.
                if (prev == null || prev.onDevice == false) continue;
                ContentValues cv = new ContentValues();
                cv.put("on_device", 0);
                db.update("templates", cv, "device = ? AND uid = ? AND finger = ?",
                        new String[]{device, String.valueOf(prev.uid), String.valueOf(prev.finger)});
                result.missing++;
            }

            // Without this, endTransaction rolls back every upsert and flag made by this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Totals are taken after the commit and include off-device rows, since those are kept.
        result.records = countRecords(device);
        result.users = countUsers(device);

        ContentValues status = new ContentValues();
        status.put("device", device);
        status.put("at", now);
        status.put("records", result.records);
        status.put("users", result.users);
        // Written outside the transaction; replaces the device's template_reads row with this
        // sync's time and totals.
        getWritableDatabase().insertWithOnConflict("template_reads", null, status, SQLiteDatabase.CONFLICT_REPLACE);

        return result;
    }

    /** Distinct device IDs that have stored templates, most recently captured first. */
    public synchronized List<String> listDevices() {
        List<String> out = new ArrayList<String>();
        Cursor c = null;
        try {
            // Grouping lists each device once, ordered by its newest captured_at.
            c = getReadableDatabase().rawQuery(
                    "SELECT device, MAX(captured_at) AS at FROM templates GROUP BY device ORDER BY at DESC",
                    null);
            while (c.moveToNext()) {
                String d = c.getString(0);
                // Rows stored under the empty device id (from a null id) are left out.
                if (d != null && d.length() > 0) out.add(d);
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) { try { c.close(); } catch (Throwable ig) {} }
        }
        return out;
    }

    public synchronized List<TemplateRecord> listTemplates(String deviceId) {
        // Returns all rows for the device, off-device ones included, ordered by uid and then
        // finger.
        return queryTemplates("device = ?", new String[]{deviceId != null ? deviceId : ""}, null);
    }

    public final synchronized List<TemplateRecord> queryTemplates(String where, String[] args, String orderBy) {
        List<TemplateRecord> out = new ArrayList<TemplateRecord>();
        Cursor c = null;
        // Any exception ends the read, and the rows collected before it are returned.
        try {
            // Null columns selects every column; with no orderBy the rows come back by uid,
            // finger.
            c = getReadableDatabase().query("templates", null, where, args, null, null,
                    orderBy != null ? orderBy : "uid, finger");
            while (c.moveToNext()) {
                TemplateRecord r = new TemplateRecord();
                r.uid = c.getInt(c.getColumnIndexOrThrow("uid"));
                r.finger = c.getInt(c.getColumnIndexOrThrow("finger"));
                r.userId = readString(c, "user_id");
                r.userName = readString(c, "user_name");
                r.size = c.getInt(c.getColumnIndexOrThrow("size"));
                r.hash = readString(c, "hash");
                // bytes stays null for a NULL column, while text columns go through readString and
                // become empty strings.
                r.bytes = null;
                int bi = c.getColumnIndex("bytes");
                if (bi >= 0 && !c.isNull(bi)) r.bytes = c.getBlob(bi);
                r.valid = c.getInt(c.getColumnIndexOrThrow("valid")) != 0;
                r.onDevice = c.getInt(c.getColumnIndexOrThrow("on_device")) != 0;
                r.capturedAt = c.getLong(c.getColumnIndexOrThrow("captured_at"));
                r.source = readString(c, "source");
                out.add(r);
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) { try { c.close(); } catch (Throwable ig) {} }
        }
        return out;
    }

    public static String readString(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        // An absent column and a NULL value both read as the empty string.
        if (i < 0 || c.isNull(i)) return "";
        return c.getString(i);
    }

    public synchronized int countRecords(String deviceId) {
        int n = 0;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM templates WHERE device = ?",
                    new String[]{deviceId != null ? deviceId : ""});
            // COUNT(*) returns a single row; n stays 0 if the query fails.
            if (c.moveToFirst()) n = c.getInt(0);
        } catch (Throwable ig) {
        } finally {
            if (c != null) { try { c.close(); } catch (Throwable ig) {} }
        }
        return n;
    }

    public synchronized int countUsers(String deviceId) {
        int n = 0;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(DISTINCT uid) FROM templates WHERE device = ?",
                    new String[]{deviceId != null ? deviceId : ""});
            if (c.moveToFirst()) n = c.getInt(0);
        } catch (Throwable ig) {
        } finally {
            if (c != null) { try { c.close(); } catch (Throwable ig) {} }
        }
        return n;
    }

    /** Flag one archived template as no longer on the device (kept, not deleted). */
    public synchronized void markOffDevice(String deviceId, int uid, int finger) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("on_device", 0);
            getWritableDatabase().update("templates", cv,
                    "device = ? AND uid = ? AND finger = ?",
                    new String[]{deviceId != null ? deviceId : "", String.valueOf(uid), String.valueOf(finger)});
        } catch (Throwable ignored) {
        }
    }

    /** Flag one archived template as back on the device. */
    public synchronized void markOnDevice(String deviceId, int uid, int finger) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("on_device", 1);
            // Re-stamping captured_at also moves this device up in the listDevices ordering.
            cv.put("captured_at", System.currentTimeMillis());
            getWritableDatabase().update("templates", cv,
                    "device = ? AND uid = ? AND finger = ?",
                    new String[]{deviceId != null ? deviceId : "", String.valueOf(uid), String.valueOf(finger)});
        } catch (Throwable ignored) {
        }
    }

    /** {at, records, users} from the device's template_reads row, or null if this device was never synced. */
    public synchronized long[] readStats(String deviceId) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("template_reads", new String[]{"at", "records", "users"},
                    "device = ?", new String[]{deviceId != null ? deviceId : ""}, null, null, null);
            // Values come in the order at, records, users; at is epoch milliseconds taken from
            // System.currentTimeMillis in syncDevice.
            if (c.moveToFirst()) return new long[]{c.getLong(0), c.getLong(1), c.getLong(2)};
        } catch (Throwable ignored) {
        } finally {
            if (c != null) { try { c.close(); } catch (Throwable ig) {} }
        }
        return null;
    }

    /** Removes a single archived template (per-row "delete", not a wipe). */
    public synchronized boolean deleteTemplate(String deviceId, int uid, int finger) {
        try {
            int n = getWritableDatabase().delete("templates",
                    "device = ? AND uid = ? AND finger = ?",
                    new String[]{deviceId != null ? deviceId : "", String.valueOf(uid), String.valueOf(finger)});
            // False both when no row matched and when the delete threw.
            return n > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String key(int uid, int finger) {
        // Joins uid and finger with a slash, e.g. uid 7, finger 2 gives "7/2"; syncDevice uses it
        // as the map key for both the read and the stored rows.
        return uid + "/" + finger;
    }

    public static class SyncResult {
        /**
         * added, updated and missing count changes from one sync; records and users are the
         * device's archive totals after it.
         */
        public int added, updated, missing, records, users;

        public String getSummary() {
            // Builds the user-facing summary from the five counts in the order added, updated,
            // missing, records, users.
            return "جديد " + added + " · محد\u064e\u0651ث " + updated + " · بقى مش على المكنة " + missing
                    + " · المحفوظ " + records + " قالب لـ" + users + " مستخدم";
        }
    }

    public static class TemplateRecord {
        public int uid, finger, size;
        /**
         * Text fields default to empty strings and source to "device", the same values syncDevice
         * writes for a fresh record.
         */
        public String userId = "", userName = "", hash = "", source = "device";
        public byte[] bytes;
        public boolean valid = true, onDevice = true;
        public long capturedAt;
    }
}
