/*
 * Keeps a per-device SQLite record of the users read from devices, plus batches of imported user
 * lists. syncUsers takes a fresh device read and upserts every user with a usable userId under the
 * (device, uid) key. It then marks stored users missing from that read as gone and reports counts.
 * The getters and queryUsers turn rows back into UserRow objects ordered by uid, and only the
 * import batch with the largest `at` per device is read back. All public database methods
 * synchronize on the one helper, and a null device is stored and queried as the empty string.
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

/**
 * Local store of the users read from each device, keyed by device + uid,
 * plus snapshots of imported user lists.
 */
public final class UserDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper created by getInstance; the field is public, so it can also be read directly,
     * and it is null until the first getInstance call.
     */
    public static UserDatabase instance;

    /**
     * Lazily builds the singleton from the application context, so the helper does not hold on to
     * a shorter-lived Context such as an Activity.
     */
    public static synchronized UserDatabase getInstance(Context ctx)
    {
        if (instance == null)
            instance = new UserDatabase(ctx.getApplicationContext());
        return instance;
    }

    public UserDatabase(Context ctx)
    {
        // Schema version 1; a higher version passed here would make SQLiteOpenHelper call
        // onUpgrade on an existing file.
        super(ctx, "zk_users.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The composite primary key (device, uid) is what turns the CONFLICT_REPLACE insert in
        // syncUsers into an upsert: one row per uid per device.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (" +
                "device TEXT NOT NULL, " +
                "uid INTEGER NOT NULL, " +
                "user_id TEXT, " +
                "name TEXT, " +
                "card INTEGER NOT NULL DEFAULT 0, " +
                "privilege INTEGER NOT NULL DEFAULT 0, " +
                "group_id TEXT, " +
                "has_password INTEGER NOT NULL DEFAULT 0, " +
                "on_device INTEGER NOT NULL DEFAULT 1, " +
                "first_seen INTEGER NOT NULL DEFAULT 0, " +
                "last_seen INTEGER NOT NULL DEFAULT 0, " +
                "gone_at INTEGER NOT NULL DEFAULT 0, " +
                "last_read_at INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (device, uid))");

        // Serves the on_device = 1 and on_device = 0 filters used by getOnDeviceUsers and
        // getGoneUsers.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_users_device " +
                "ON users (device, on_device)");

        // import snapshots; rows of one batch share the same `at`
        db.execSQL("CREATE TABLE IF NOT EXISTS users_import (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "at INTEGER NOT NULL, " +
                "device TEXT, " +
                "uid INTEGER, user_id TEXT, name TEXT, " +
                "card INTEGER, privilege INTEGER)");

        // Supports the lookups by `at` in getLastImportAt and getImportedUsers.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_users_import " +
                "ON users_import (at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
    {
        // Re-runs the CREATE ... IF NOT EXISTS statements, which adds any missing table or index
        // but leaves existing tables and their columns unchanged.
        onCreate(db);
    }

    /**
     * In-memory copy of one users row; string fields start as empty strings and onDevice as true,
     * and getImportedUsers relies on these defaults for the columns it does not read.
     */
    public static class UserRow {
        public String device = "";
        public int uid;
        public String userId = "";
        public String name = "";
        public int card;
        public int privilege;
        public String groupId = "";
        public boolean hasPassword;
        public boolean onDevice = true;
        public long firstSeen;
        public long lastSeen;
        public long goneAt;
        public long lastReadAt;

        /**
         * Builds a display label from the trimmed name and the userId, falling back to uid when
         * userId is empty; for example name " Ali ", empty userId and uid 7 give "Ali", a dot
         * separator and the fixed prefix before 7, while an empty name gives only the prefix and
         * 7.
         */
        public String getLabel()
        {
            String n = name == null ? "" : name.trim();
            String uidStr = (userId == null || userId.length() == 0)
                    ? String.valueOf(uid) : userId;
            if (n.length() == 0)
                return "كود " + uidStr;
            return n + " · كود " + uidStr;
        }
    }

    /**
     * Counters returned by syncUsers: added, updated and removed come from the write pass, while
     * onDeviceCount and total are recounted from stored rows afterwards, so total includes rows
     * already marked gone.
     */
    public static class SyncResult {
        public int added;
        public int updated;
        public int removed;
        public int onDeviceCount;
        public int total;
    }

    // upserts the users read from the device (keyed by uid) and marks
    // stored users that were not returned this time as gone
    public synchronized SyncResult syncUsers(String device,
                                             List users, long now)
    {
        SyncResult r = new SyncResult();
        // A null list returns all-zero counts without touching the database or recounting, so
        // zeros here do not mean the device has no users.
        if (users == null) return r;

        String dev = device == null ? "" : device;

        Map<Integer, UserRow> byUid = new LinkedHashMap<>();
        // Snapshot of the stored rows taken before the transaction; both loops compare against
        // this snapshot, not against rows written during this pass.
        for (UserRow ur : (List<UserRow>) getUsers(dev))
            byUid.put(ur.uid, ur);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Map<Integer, Boolean> seenUid = new LinkedHashMap<>();

            for (Object o : users) {
                DeviceSession.UserRecord u = (DeviceSession.UserRecord) o;
                // Records without a userId are neither written nor added to seenUid, so a stored
                // row with that uid is treated as missing and marked gone by the second loop.
                if (u == null || u.userId == null || u.userId.length() == 0) continue;
                seenUid.put(u.uid, true);

                UserRow old = byUid.get(u.uid);
                boolean namedU = u.hasCustomName();
                String nameU = namedU ? u.name.trim() : "";

                ContentValues cv = new ContentValues();
                cv.put("device", dev);
                cv.put("uid", u.uid);
                cv.put("user_id", u.userId);
                cv.put("name", nameU);
                cv.put("card", u.cardNumber);
                cv.put("privilege", u.privilege);
                cv.put("group_id", u.group == null ? "" : u.group);
                cv.put("has_password", (u.password.length() > 0) ? 1 : 0);
                cv.put("on_device", 1);
                // CONFLICT_REPLACE rewrites the whole row, so first_seen must be carried over
                // here; a stored firstSeen of 1000 stays 1000 when now is 5000, while a new row or
                // a stored 0 gets 5000.
                cv.put("first_seen", old == null || old.firstSeen <= 0
                        ? now : old.firstSeen);
                cv.put("last_seen", now);
                cv.put("gone_at", 0);
                cv.put("last_read_at", now);

                db.insertWithOnConflict("users", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);

                // userId and groupId changes are written but not counted as updated; a previously
                // gone row coming back is counted, through the !old.onDevice test.
                if (old == null) r.added++;
                else {
                    boolean changed = !nameU.equals(old.name)
                            || u.cardNumber != old.card
                            || u.privilege != old.privilege
                            || !old.onDevice
                            || (u.password.length() > 0) != old.hasPassword;
                    if (changed) r.updated++;
                }
            }

            // present last time, not returned this time
            for (UserRow old : byUid.values()) {
                // Only uids stored before this sync and absent from the device read get past this
                // check.
                if (seenUid.containsKey(old.uid)) continue;

                // A row already gone keeps its original gone_at, so that column holds when the
                // user first went missing, and it is not counted again in removed.
                if (!old.onDevice) {
                    // already known gone; only read watermark advances
                    ContentValues cv = new ContentValues();
                    cv.put("last_read_at", now);
                    db.update("users", cv,
                            "device = ? AND uid = ?",
                            new String[]{dev,
                                    String.valueOf(old.uid)});
                    continue;
                }

                ContentValues cv = new ContentValues();
                cv.put("on_device", 0);
                cv.put("gone_at", now);
                cv.put("last_read_at", now);
                db.update("users", cv,
                        "device = ? AND uid = ?",
                        new String[]{dev, String.valueOf(old.uid)});
                r.removed++;
            }

            // Without this call endTransaction rolls back every write of the pass; an exception
            // from either loop skips it and then propagates out of syncUsers.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // recount from the stored rows
        for (UserRow rr : (List<UserRow>) getUsers(dev)) {
            if (rr.onDevice) r.onDeviceCount++;
            r.total++;
        }
        return r;
    }

    // marks a user as back on the device and bumps its read watermark
    public synchronized void markPresent(String device, int uid)
    {
        // Only updates an existing row: an unknown device/uid pair matches nothing and nothing is
        // inserted, last_seen is left unchanged, and any database error is swallowed.
        try {
            ContentValues cv = new ContentValues();
            cv.put("on_device", 1);
            cv.put("gone_at", 0);
            // Takes the wall clock here, whereas syncUsers uses the now passed in by its caller.
            cv.put("last_read_at", System.currentTimeMillis());
            getWritableDatabase().update("users", cv,
                    "device = ? AND uid = ?",
                    new String[]{ device == null ? "" : device,
                            String.valueOf(uid) });
        } catch (Throwable ignored) {}
    }

    /**
     * All rows for the device, present and gone; syncUsers uses it for both its snapshot and its
     * recount.
     */
    public synchronized List getUsers(String device)
    {
        return queryUsers("device = ?",
                new String[]{ device == null ? "" : device });
    }

    public synchronized List getOnDeviceUsers(String device)
    {
        return queryUsers("device = ? AND on_device = 1",
                new String[]{ device == null ? "" : device });
    }

    public synchronized List getGoneUsers(String device)
    {
        return queryUsers("device = ? AND on_device = 0",
                new String[]{ device == null ? "" : device });
    }

    // newest user-row read time for this device, 0 if none.
    public synchronized long getLastReadAt(String device)
    {
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(
                    "SELECT MAX(last_read_at) FROM users WHERE device = ?",
                    new String[]{ device == null ? "" : device });
            // MAX over no matching rows still yields one row holding NULL, hence the isNull check
            // before reading a number.
            if (cur.moveToFirst() && !cur.isNull(0))
                return cur.getLong(0);
            return 0;
        } catch (Throwable t) {
            // A query failure also reads as 0, the same as having no rows.
            return 0;
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Shared row mapper for the getters, returning rows in ascending uid order; if anything throws
     * part-way, such as a missing numeric column, the rows mapped so far are returned instead of
     * an error.
     */
    public final synchronized List queryUsers(String where, String[] args)
    {
        List out = new ArrayList();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().query("users", null,
                    where, args, null, null, "uid");
            while (cur.moveToNext()) {
                UserRow ur = new UserRow();
                ur.device = getStringColumn(cur, "device");
                ur.uid = cur.getInt(cur.getColumnIndexOrThrow("uid"));
                ur.userId = getStringColumn(cur, "user_id");
                ur.name = getStringColumn(cur, "name");
                ur.card = cur.getInt(cur.getColumnIndexOrThrow("card"));
                ur.privilege = cur.getInt(cur.getColumnIndexOrThrow("privilege"));
                ur.groupId = getStringColumn(cur, "group_id");
                ur.hasPassword = cur.getInt(
                        cur.getColumnIndexOrThrow("has_password")) != 0;
                ur.onDevice = cur.getInt(
                        cur.getColumnIndexOrThrow("on_device")) != 0;
                ur.firstSeen = cur.getLong(
                        cur.getColumnIndexOrThrow("first_seen"));
                ur.lastSeen = cur.getLong(
                        cur.getColumnIndexOrThrow("last_seen"));
                ur.goneAt = cur.getLong(
                        cur.getColumnIndexOrThrow("gone_at"));
                ur.lastReadAt = cur.getLong(
                        cur.getColumnIndexOrThrow("last_read_at"));
                out.add(ur);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        return out;
    }

    /**
     * Returns "" for a column that is absent (index -1) or holds SQL NULL, so string fields filled
     * through here are never null.
     */
    public static String getStringColumn(Cursor cur, String name)
    {
        int index = cur.getColumnIndex(name);
        if (index < 0 || cur.isNull(index)) return "";
        return cur.getString(index);
    }

    // one batch becomes the current import snapshot via `at`.
    public synchronized long saveImport(String device, List rows, long at)
    {
        // A null or empty list returns 0, the same value as a failed save.
        if (rows == null || rows.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object o : rows) {
                UserRow ur = (UserRow) o;
                ContentValues cv = new ContentValues();
                // Every row of the batch gets the same at; getImportedUsers later reads only the
                // largest at per device, so a batch saved with a lower at does not become current
                // and a reused at mixes two batches.
                cv.put("at", at);
                cv.put("device", device == null ? "" : device);
                cv.put("uid", ur.uid);
                cv.put("user_id", ur.userId);
                cv.put("name", ur.name);
                cv.put("card", ur.card);
                cv.put("privilege", ur.privilege);
                db.insert("users_import", null, cv);
            }
            db.setTransactionSuccessful();
            return at;
        } catch (Throwable t) {
            // Any failure, including a list element that is not a UserRow, returns 0 and leaves
            // nothing written because the transaction was never marked successful.
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List getImportedUsers(String device)
    {
        List out = new ArrayList();
        // Reads only the newest batch; 0 from getLastImportAt (no batch or a query error) gives an
        // empty list, and the at <= 0 test also hides a batch saved with at 0.
        long at = getLastImportAt(device);
        if (at <= 0) return out;
        Cursor cur = null;
        try {
            cur = getReadableDatabase().query("users_import", null,
                    "device = ? AND at = ?",
                    new String[]{ device == null ? "" : device,
                            String.valueOf(at) }, null, null, "uid");
            while (cur.moveToNext()) {
                UserRow ur = new UserRow();
                ur.device = getStringColumn(cur, "device");
                ur.uid = cur.getInt(cur.getColumnIndexOrThrow("uid"));
                ur.userId = getStringColumn(cur, "user_id");
                ur.name = getStringColumn(cur, "name");
                ur.card = cur.getInt(cur.getColumnIndexOrThrow("card"));
                ur.privilege = cur.getInt(cur.getColumnIndexOrThrow("privilege"));
                // The snapshot table has no presence column, so every imported row is reported as
                // on the device; groupId, hasPassword and the timestamps keep UserRow defaults.
                ur.onDevice = true;
                out.add(ur);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        return out;
    }

    /**
     * Largest batch timestamp for the device, or 0 when there is none or the query fails; the NULL
     * check works as in getLastReadAt.
     */
    public synchronized long getLastImportAt(String device)
    {
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(
                    "SELECT MAX(at) FROM users_import WHERE device = ?",
                    new String[]{ device == null ? "" : device });
            if (cur.moveToFirst() && !cur.isNull(0))
                return cur.getLong(0);
            return 0;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (cur != null) cur.close();
        }
    }
}
