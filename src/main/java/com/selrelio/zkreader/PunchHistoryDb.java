/*
 * Keeps attendance punch records in SQLite, keyed by a text key built from user id, date, time and
 * punch mode, so importing the same records again merges them instead of duplicating them. Rows
 * live in a plaintext table or in a parallel table whose name column goes through SecureKeys. A
 * flag in a key/value meta table, read once and then cached, picks which table every query and
 * write uses. A singleton helper opens the database file, or an in-memory database when
 * Capabilities.canSync() is false. Imports pass from toRecords through loadExisting and
 * RecordMerger.merge into one transaction, and cloud upload pairs getUnsent with markCloudSent.
 */
package com.selrelio.zkreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import unnamed.Capabilities;
import com.selrelio.zkreader.SecureKeys;

/**
 * قاعدة سجلات البصمة + نسخة مشفّرة منها.
 *
 * ▸ مفيش (id) بيزيد؛ فالتفريد بيبقى بـ ركيزة "key"
 *     المشتقة من (userId, date, time, punch) عبر {@link RecordMerger}.
 * ▸ تحديث idempotent: merge بدل مسح؛ السجل الموجود بيتحدّث أو بيفضل زي ما هو
 *     بدون تكرار.
 *
 * ▸ لو {@link Capabilities#canSync()} رجعت false بتتفتح قاعدة في الذاكرة
 *   بدل ملف القاعدة.
 */
public final class PunchHistoryDb extends SQLiteOpenHelper {

    // ──────────────────────────── العقد + الحالة الثابتة ────────────────────────────
    private static final String DB_NAME      = "zkreader_history.db";
    /**
     * onUpgrade receives the stored version and migrateUpgrade branches on the thresholds 2, 3 and
     * 4, so a database already at 4 only re-runs the idempotent CREATE statements.
     */
    private static final int    DB_VERSION   = 5;

    /**
     * The plaintext table; TABLE_ENC has the same column set, and META_TABLE is a plain key/value
     * store.
     */
    private static final String TABLE        = "punches";
    private static final String TABLE_ENC    = "punches_enc"; // نسخة مشفّرة (بدل/إلى جانب النص الصريح)
    private static final String META_TABLE   = "zk_meta";

    /**
     * A META_ENC value of "1" selects the encrypted table; the rows-before and rows-copied keys
     * and the reason text are written by copyToEncrypted or onUpgrade when the flag ends up "0".
     */
    private static final String META_ENC          = "enc";
    private static final String META_ENC_ROWS     = "enc_rows_before";
    private static final String META_ENC_COPIED   = "enc_rows_copied";
    private static final String META_ENC_REASON   = "enc_why";

    /**
     * Process-wide singleton, filled lazily by getInstance.
     */
    public static PunchHistoryDb instance;

    public final Context appContext;
    /**
     * Holds only the in-memory fallback database; the file-backed database is handled by
     * SQLiteOpenHelper itself.
     */
    public SQLiteDatabase db;

    // كاش داخلي: هل الجدول الشغّال هو المشفّر ولا لأ
    public volatile Boolean encCache;

    // ──────────────────────────── فتح / إنشاء ────────────────────────────
    public static synchronized PunchHistoryDb getInstance(Context ctx) {
        // synchronized so that two threads calling at the same time still build a single helper,
        // and it is built from the application context rather than the caller's context.
        if (instance == null) {
            instance = new PunchHistoryDb(ctx.getApplicationContext());
        }
        return instance;
    }

    public PunchHistoryDb(Context ctx) {
        // A null cursor factory; DB_VERSION is what the helper compares against to decide between
        // onCreate and onUpgrade.
        super(ctx, DB_NAME, null, DB_VERSION);
        this.appContext = ctx.getApplicationContext();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // When canSync() is false, both getters return the same in-memory database, so rows last
        // only as long as the process and onUpgrade never runs on it.
        if (!Capabilities.canSync()) {
            return getFallbackDatabase();
        }
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        if (!Capabilities.canSync()) {
            return getFallbackDatabase();
        }
        return super.getReadableDatabase();
    }

    /**
     * The in-memory database starts empty, so onCreate is run once right after it is opened, which
     * builds every column and sets the flag if the key is available.
     */
    public final synchronized SQLiteDatabase getFallbackDatabase() {
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            onCreate(db);
        }
        return db;
    }

    // ──────────────────────────── التشفير على الجهاز ────────────────────────────
    @Override
    public void onCreate(SQLiteDatabase S) {
        // ركيزة "key" PRIMARY KEY = قلب التفريد والـ idempotency.
        S.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "key TEXT PRIMARY KEY,"
                + "user_id TEXT,"
                + "uid INTEGER,"
                + "name TEXT,"
                + "date TEXT,"
                + "time TEXT,"
                + "punch INTEGER,"
                + "status INTEGER,"
                + "source TEXT,"
                + "device TEXT,"
                + "first_seen INTEGER,"
                + "last_seen INTEGER,"
                + "cloud_sent INTEGER DEFAULT 0"
                + ")");
        // Indexes serve the date-range filters and per-user lookups by date.
        S.execSQL("CREATE INDEX IF NOT EXISTS idx_punch_date ON " + TABLE + " (date)");
        S.execSQL("CREATE INDEX IF NOT EXISTS idx_punch_user ON " + TABLE + " (user_id, date)");

        // النسخة المشفّرة + الجدول القياسي للميتاداتا
        createEncryptedTables(S);

        // لو المفتاح متاح، القاعدة بتشتغل على الجدول المشفّر
        if (SecureKeys.isAvailable()) {
            // With no key, no META_ENC row is written; getMeta then returns null and isEncrypted
            // treats that as the plaintext table.
            setMeta(S, META_ENC, "1");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase S) {
        // ensureColumns runs on every file-backed open, after any onCreate or onUpgrade.
        super.onOpen(S);
        // إضافة أعمدة ناقصة (device, cloud_sent) للجدولين الصريح والمشفّر.
        ensureColumns(S);
    }

    /**
     * Brings both tables up to the current column set no matter which version created them; addCol
     * skips any column already present.
     */
    public static void ensureColumns(SQLiteDatabase S) {
        addCol(S, TABLE, "device", "TEXT");
        addCol(S, TABLE, "cloud_sent", "INTEGER DEFAULT 0");
        addCol(S, TABLE_ENC, "device", "TEXT");
        addCol(S, TABLE_ENC, "cloud_sent", "INTEGER DEFAULT 0");
    }

    /**
     * ALTER errors are swallowed, for example when the table itself does not exist.
     */
    public static void addCol(SQLiteDatabase S, String table, String col, String type) {
        if (columnExists(S, table, col)) return;
        try { S.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col + " " + type); }
        catch (Throwable ignored) {}
    }

    public static boolean columnExists(SQLiteDatabase S, String table, String col) {
        Cursor c = null;
        try {
            c = S.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                if (col.equalsIgnoreCase(c.getString(1))) return true;
            }
        } catch (Throwable t) {
            return true; // لو الفحص فشل نفترض إن العمود موجود عشان منعملش ALTER
        } finally { if (c != null) try { c.close(); } catch (Throwable ig) {} }
        return false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase S, int oldV, int newV) {
        // لو الترحيل رمى exception نرجع للجدول الصريح (enc=0) ونسجّل السبب.
        try {
            // Any throwable from the migration is caught here, so SQLiteOpenHelper still records
            // the new version and the migration is not attempted again on the next open.
            migrateUpgrade(S, oldV, newV);
        } catch (Throwable e) {
            try {
                // Forcing the flag to "0" makes tableName() fall back to the plaintext table, and
                // the exception text is kept as the reason shown by getEncryptionStatus.
                setMeta(S, META_ENC, "0");
                setMeta(S, META_ENC_REASON, "الترقية فشلت: " + e);
            } catch (Throwable ignore) {}
        }
    }

    public final void migrateUpgrade(SQLiteDatabase S, int oldV, int newV) {
        // إنشاء الجداول الناقصة (مأمون بـ IF NOT EXISTS)
        onCreate(S);
        if (oldV < 2) {
            // The error is ignored when the column already exists.
            try { S.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN device TEXT"); } catch (Exception ignored) {}
        }
        // oldV<4: نقل السجلات الموجودة للجدول المشفّر
        if (oldV < 4) {
            // Repeats the table creation already done by onCreate; IF NOT EXISTS makes the second
            // call a no-op.
            createEncryptedTables(S);
            copyToEncrypted(S);
        }
        // oldV<3: عمود cloud_sent
        if (oldV < 3) {
            try {
                // The duplicate-column error is ignored, so rerunning this on a table that already
                // has cloud_sent changes nothing.
                S.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN cloud_sent INTEGER DEFAULT 0");
            } catch (Exception ignored) {}
        }
    }

    // ──────────────────────────── المشفّر ────────────────────────────
    public static void createEncryptedTables(SQLiteDatabase S) {
        // The same columns as the plaintext table, so rows copy field for field and every query
        // works on either table through tableName().
        S.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ENC + " ("
                + "key TEXT PRIMARY KEY,"
                + "user_id TEXT,"
                + "uid INTEGER,"
                + "name TEXT,"
                + "date TEXT,"
                + "time TEXT,"
                + "punch INTEGER,"
                + "status INTEGER,"
                + "source TEXT,"
                + "device TEXT,"
                + "first_seen INTEGER,"
                + "last_seen INTEGER,"
                + "cloud_sent INTEGER DEFAULT 0"
                + ")");
        S.execSQL("CREATE INDEX IF NOT EXISTS idx_enc_date ON " + TABLE_ENC + " (date)");
        // The meta table is created alongside the encrypted table, so setMeta and getMeta have
        // somewhere to write wherever the encrypted table exists.
        S.execSQL("CREATE TABLE IF NOT EXISTS " + META_TABLE + " ("
                + "key TEXT PRIMARY KEY, value TEXT)");
    }

    /**
     * Errors are swallowed, so a failed write leaves any earlier value for that key in place.
     */
    public static void setMeta(SQLiteDatabase S, String key, String value) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("key", key);
            cv.put("value", value);
            // CONFLICT_REPLACE: القيمة الموجودة لنفس المفتاح بتتكتب فوقها
            S.insertWithOnConflict(META_TABLE, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
    }

    /**
     * Returns null for a missing key, a missing table or any query error; callers only act on an
     * exact "1".
     */
    public static String getMeta(SQLiteDatabase S, String key) {
        Cursor c = null;
        try {
            c = S.rawQuery("SELECT value FROM " + META_TABLE + " WHERE key = ?",
                    new String[]{key});
            if (c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        } finally { if (c != null) c.close(); }
        return null;
    }

    /**
     * ينقل البيانات القديمة (نص صريح) للجدول المشفّر.
     * مش بيرمي exception:
     *   - لو المفتاح مش جاهز → بيكتب enc=0
     *   - لو العمليات فشلت → بيكتب enc=0 والسبب، والسجلات بتفضل في الجدول الصريح
     */
    public static void copyToEncrypted(SQLiteDatabase S) {
        try {
            // Without a key nothing is copied and the plaintext rows remain the working data.
            if (!SecureKeys.isAvailable()) {
                setMeta(S, META_ENC, "0");
                setMeta(S, META_ENC_REASON, "المفتاح مش متاح على الجهاز");
                return;
            }
            // The source row count is taken first so it can be compared with the number of rows
            // written.
            int before = 0;
            Cursor cc = S.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
            try { if (cc.moveToFirst()) before = cc.getInt(0); } finally { cc.close(); }

            int copied = 0;
            // قراءة كل شي من الجدول القديم وتشفير الاسم
            Cursor c = S.rawQuery(
                    "SELECT key,user_id,uid,name,date,time,punch,status,source,device,"
                    + "first_seen,last_seen,IFNULL(cloud_sent,0) FROM " + TABLE, null);
            try {
                while (c.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("key", c.getString(0));
                    cv.put("user_id", c.getString(1));
                    cv.put("uid", c.getInt(2));
                    String name = c.getString(3);
                    // A name already in SecureKeys' encrypted form is copied as is; any other name
                    // goes through the SecureKeys call shown, and a null result keeps the original
                    // text.
                    String enc = SecureKeys.isEncrypted(name) ? name : SecureKeys.encrypt(name);
                    cv.put("name", enc != null ? enc : name); // لو فشل نسيبه زي ما هو
                    cv.put("date", c.getString(4));
                    cv.put("time", c.getString(5));
                    cv.put("punch", c.getInt(6));
                    cv.put("status", c.getInt(7));
                    cv.put("source", c.getString(8));
                    cv.put("device", c.getString(9));
                    cv.put("first_seen", c.getLong(10));
                    cv.put("last_seen", c.getLong(11));
                    cv.put("cloud_sent", c.getInt(12));
                    // insertWithOnConflict returns -1 on failure; REPLACE lets a rerun overwrite
                    // the same key instead of failing, so each source row counts once.
                    if (S.insertWithOnConflict(TABLE_ENC, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE) >= 0) copied++;
                }
            } finally { c.close(); }

            setMeta(S, META_ENC_ROWS, String.valueOf(before));
            setMeta(S, META_ENC_COPIED, String.valueOf(copied));
            // Example: 120 source rows and 120 written sets the flag to "1"; 118 written sets it
            // to "0", with a reason naming 118 of 120 and both counts saved.
            if (copied == before) {
                setMeta(S, META_ENC, "1");
            } else {
                setMeta(S, META_ENC, "0");
                setMeta(S, META_ENC_REASON, "النسخة المشفرة " + copied + " من " + before);
            }
        } catch (Exception e) {
            // أي فشل: نفضل على الجدول الصريح ونسجّل السبب
            setMeta(S, META_ENC, "0");
            // Any exception, such as a failed query, leaves the plaintext table as the working one
            // and stores the exception text.
            setMeta(S, META_ENC_REASON, String.valueOf(e));
        }
    }

    /**
     * The flag is read once per helper and kept in encCache; a read error is cached as false, and
     * later meta changes are not seen while the cache is set.
     */
    public final boolean isEncrypted() {
        if (encCache == null) {
            boolean enc = false;
            try { enc = "1".equals(getMeta(getReadableDatabase(), META_ENC)); } catch (Exception ignored) {}
            encCache = enc;
        }
        return encCache;
    }

    // ──────────────────────────── اسم الجدول الشغّال ────────────────────────────
    public final String tableName() {
        // Every query, insert, update and delete goes through here, so flipping the flag switches
        // the app between tables without moving any rows.
        return isEncrypted() ? TABLE_ENC : TABLE;
    }

    /** فكّ تشفير الاسم للعرض — لو فشل بيعرض "(اسم مقفول)" بدل النص المشفّر. */
    public static String displayName(String stored) {
        // Null and empty names both show as an empty string.
        if (stored == null || stored.length() == 0) return "";
        if (!SecureKeys.isEncrypted(stored)) return stored; // في المشفّر فقط
        // A null result from decryptForDisplay gives a fixed placeholder, so the stored encrypted
        // text is never returned.
        String plain = SecureKeys.decryptForDisplay(stored);
        return plain != null ? plain : "(اسم مقفول)";
    }

    /** تشفير name قبل الكتابة لو الجدول مشفّر ولسه مو مشفّر. لو فشل، نرجّع النص الصريح. */
    public final String encName(String name) {
        // Returns the name unchanged when the plaintext table is active, when it is null or empty,
        // or when it is already in encrypted form; only otherwise does it call SecureKeys, keeping
        // the original text if that returns null.
        if (!isEncrypted() || name == null || name.length() == 0
                || SecureKeys.isEncrypted(name)) return name;
        String enc = SecureKeys.encrypt(name);
        return enc != null ? enc : name;
    }

    /** نص حالة تشفير السجلات على الموبايل مع عدد السجلات في الجدولين. */
    public static String getEncryptionStatus(Context ctx) {
        try {
            // Goes through the singleton, so it reads whichever database the getters pick,
            // including the in-memory fallback.
            SQLiteDatabase S = getInstance(ctx).getReadableDatabase();
            String flag = getMeta(S, META_ENC);

            // -1 marks a failed count, such as a missing table, so it is not confused with an
            // empty table.
            int enc = -1;
            Cursor c = null;
            try {
                c = S.rawQuery("SELECT COUNT(*) FROM " + TABLE_ENC, null);
                if (c.moveToFirst()) enc = c.getInt(0);
            } catch (Exception ignored) {} finally { if (c != null) c.close(); }

            // The cursor variable is reused; each query closes its own cursor in its finally
            // block.
            int cleartext = -1;
            try {
                c = S.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
                if (c.moveToFirst()) cleartext = c.getInt(0);
            } catch (Exception ignored) {} finally { if (c != null) c.close(); }

            String why = getMeta(S, META_ENC_REASON);

            // When the flag is on, only the encrypted count is reported.
            if ("1".equals(flag)) {
                return "تشفير السجلات على الموبايل: مفعّل · " + enc + " سجل مشفّر";
            }
            return "تشفير السجلات على الموبايل: متوقف · القديم " + cleartext
                    + " سجل والمشفّر " + enc
                    + ((why != null && why.length() > 0) ? " · السبب: " + why : "");
        } catch (Throwable t) {
            // Any failure still produces a status line, naming only the exception class.
            return "تشفير السجلات على الموبايل: مش معروف (" + t.getClass().getSimpleName() + ")";
        }
    }

    // ──────────────────────────── نتيجة الدمج ────────────────────────────
    public static class SyncResult {
        /**
         * added, updated and unchanged describe one merge batch; total is the size of the whole
         * working table afterwards.
         */
        public int added, updated, unchanged, total;
        public String summary() {
            return "جديد " + added + " · محد\u064e\u0651ث " + updated + " · زي ما هو " + unchanged
                    + " · المحفوظ " + total;
        }
    }

    // ──────────────────────────── العمليات الأساسية (idempotent) ────────────────────────────

    /** idempotent: merge بدل replace. */
    public synchronized SyncResult importPunches(
            java.util.List<com.selrelio.zkreader.DeviceSession.AttendanceRecord> records, String device) {
        // The lock is taken here; mergePunches is not synchronized itself, so calling it directly
        // bypasses this lock.
        return mergePunches(records, device);
    }

    public final SyncResult mergePunches(
            java.util.List<com.selrelio.zkreader.DeviceSession.AttendanceRecord> records, String device) {
        SyncResult result = new SyncResult();
        java.util.List<RecordMerger.SyncRecord> incoming = toRecords(records, device);
        // A null list, or one holding only null entries, skips the transaction and only reports
        // the current total.
        if (incoming.isEmpty()) { result.total = countAll(); return result; }

        SQLiteDatabase S = getWritableDatabase();
        S.beginTransaction();
        RecordMerger.MergeResult plan;
        try {
            // Existing rows are read inside the same transaction, so the plan matches the table
            // state at write time.
            java.util.List<RecordMerger.SyncRecord> existing = loadExisting(S, incoming);
            // RecordMerger decides which records are added, updated or unchanged; this method only
            // applies that plan.
            plan = RecordMerger.merge(existing, incoming);
            // One timestamp is shared by the whole batch.
            long now = System.currentTimeMillis();

            for (RecordMerger.SyncRecord r : plan.added) {
                // Seen times are only filled when they are zero or negative, so values already set
                // on the record are kept.
                if (r.firstSeen <= 0) r.firstSeen = now;
                if (r.lastSeen <= 0) r.lastSeen = now;
                // CONFLICT_IGNORE: لو الركيزة موجودة بالفعل منكتبش فوقها
                S.insertWithOnConflict(tableName(), null, toValues(r), SQLiteDatabase.CONFLICT_IGNORE);
            }
            for (RecordMerger.SyncRecord r : plan.updated) {
                if (r.lastSeen <= 0) r.lastSeen = now;
                // toValues has no cloud_sent, so an updated row keeps its upload flag while a
                // newly inserted row takes the column default of 0.
                S.update(tableName(), toValues(r), "key = ?", new String[]{r.key});
            }
            // If any statement throws, endTransaction rolls back the whole batch and the exception
            // leaves this method.
            S.setTransactionSuccessful();
        } finally {
            S.endTransaction();
        }
        // The counts come from the plan sizes, not from the number of rows the statements changed.
        result.added = plan.added.size();
        result.updated = plan.updated.size();
        result.unchanged = plan.unchanged;
        // Counted after commit, across every device.
        result.total = countAll();
        return result;
    }

    // ──────────────────────────── الاستعلامات ────────────────────────────

    /** كل السجلات لجهاز معيّن. */
    public synchronized java.util.List<RecordMerger.SyncRecord> getByDevice(String device) {
        // Loads every row, newest first, then filters in memory; a null or empty device returns
        // everything unfiltered.
        java.util.List<RecordMerger.SyncRecord> result = getAllPunches();
        if (device == null || device.length() == 0) return result;
        java.util.List<RecordMerger.SyncRecord> filtered = new java.util.ArrayList<>();
        for (RecordMerger.SyncRecord r : result)
            if (r != null && device.equals(r.device)) filtered.add(r);
        return filtered;
    }

    /** عدد السجلات اللي device بتاعها فاضي أو مختلف عن device المُعطى. */
    public synchronized int countNotFromDevice(String device) {
        SQLiteDatabase S = getReadableDatabase();
        // Returns 0 for a null or empty device. IS NULL is needed because device <> ? is not true
        // for NULL rows.
        if (device == null || device.length() == 0) return 0;
        Cursor c = null;
        try {
            c = S.rawQuery("SELECT COUNT(*) FROM " + tableName()
                    + " WHERE device IS NULL OR device <> ?", new String[]{device});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) { return 0; }
        finally { if (c != null) c.close(); }
    }

    public synchronized int countForDevice(String device) {
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            c = S.rawQuery("SELECT COUNT(*) FROM " + tableName() + " WHERE device = ?",
                    new String[]{ device != null ? device : "" });
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) { return 0; }
        finally { if (c != null) c.close(); }
    }

    /**
     * Errors return 0, so 0 can mean either an empty table or a failed query.
     */
    public synchronized int countAll() {
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            c = S.rawQuery("SELECT COUNT(*) FROM " + tableName(), null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) { return 0; }
        finally { if (c != null) c.close(); }
    }

    /** ملخّص لكل جهاز: device, count, أول، آخر. */
    public synchronized java.util.List<String[]> getDeviceSummaries() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            // NULL and empty devices are grouped under one dash label, and the largest groups come
            // first; MIN and MAX compare dates as text.
            c = S.rawQuery("SELECT COALESCE(NULLIF(device,''),'—'), COUNT(*), MIN(date), MAX(date)"
                    + " FROM " + tableName() + " GROUP BY 1 ORDER BY 2 DESC", null);
            while (c.moveToNext()) {
                // Each entry is {device label, count, earliest date, latest date}.
                out.add(new String[]{ c.getString(0), String.valueOf(c.getInt(1)), c.getString(2), c.getString(3) });
            }
        } catch (Exception e) { }
        finally { if (c != null) c.close(); }
        return out;
    }

    /** يمسح كل السجلات، ويرجّع عددها قبل المسح. */
    public synchronized int clearAll() {
        // The count is taken before the delete, and only the working table is cleared; the other
        // table keeps its rows.
        SQLiteDatabase S = getWritableDatabase();
        int n = countAll();
        S.beginTransaction();
        try { S.delete(tableName(), null, null); S.setTransactionSuccessful(); }
        finally { S.endTransaction(); }
        return n;
    }

    // ──────────────────────────── فلترة بالفترة / الحذف ────────────────────────────

    /** يعدّ السجلات اللي تاريخها بين fromDate و toDate (مقارنة نصية). */
    public synchronized int countInRange(String fromDate, String toDate) {
        if (fromDate == null || toDate == null) return 0;
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            // Dates compare as text, so the range only works when dates are stored in a
            // fixed-width, most-significant-first format.
            c = S.rawQuery("SELECT COUNT(*) FROM " + tableName()
                            + " WHERE date >= ? AND date <= ?",
                    new String[]{ fromDate, toDate });
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) { return 0; }
        finally { if (c != null) c.close(); }
    }

    /** يحذف كل السجلات في الفترة [fromDate, toDate]، ويرجّع عددها قبل الحذف. */
    public synchronized int deleteInRange(String fromDate, String toDate) {
        if (fromDate == null || toDate == null) return 0;
        // Returns the count from this separate query rather than the value delete returns.
        int n = countInRange(fromDate, toDate);
        SQLiteDatabase S = getWritableDatabase();
        S.beginTransaction();
        try {
            S.delete(tableName(), "date >= ? AND date <= ?",
                    new String[]{ fromDate, toDate });
            S.setTransactionSuccessful();
        } finally { S.endTransaction(); }
        return n;
    }

    // ──────────────────────────── سحابة: سجلات لسه ما اترفعتش ────────────────────────────
    // getUnsent يرجّع أقدم سجلات cloud_sent=0 (لجهاز لو اتحدد).
    // markCloudSent يعلّم keys إنها اترفعت.

    public synchronized java.util.List<RecordMerger.SyncRecord> getUnsent(String device, int limit) {
        java.util.List<RecordMerger.SyncRecord> out = new java.util.ArrayList<>();
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            boolean noDevFilter = (device == null || device.length() == 0);
            String where = noDevFilter
                    ? "IFNULL(cloud_sent,0)=0"
                    : "device = ? AND IFNULL(cloud_sent,0)=0";
            // With no device filter the query has no placeholder, so no arguments are bound.
            String[] args = noDevFilter ? null : new String[]{ device };
            c = S.rawQuery("SELECT key,user_id,uid,name,date,time,punch,status,source,first_seen,last_seen,device"
                    + " FROM " + tableName() + " WHERE " + where
                    + " ORDER BY date ASC, time ASC LIMIT " + Math.max(1, limit), args);
            while (c.moveToNext()) {
                RecordMerger.SyncRecord r = new RecordMerger.SyncRecord();
                r.key = c.getString(0); r.userId = c.getString(1); r.uid = c.getInt(2);
                // Names are returned ready for display (plaintext or the placeholder), not as
                // stored.
                r.name = displayName(c.getString(3)); r.date = c.getString(4); r.time = c.getString(5);
                r.punch = c.getInt(6); r.status = c.getInt(7); r.source = c.getString(8);
                r.firstSeen = c.getLong(9); r.lastSeen = c.getLong(10); r.device = c.getString(11);
                out.add(r);
            }
        } catch (Exception e) { }
        finally { if (c != null) c.close(); }
        return out;
    }

    /** عدد اللي لسه؛ -1 لو حصل خطأ. */
    public synchronized int countUnsent(String device) {
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            boolean noDevFilter = (device == null || device.length() == 0);
            String where = noDevFilter
                    ? "IFNULL(cloud_sent,0)=0"
                    : "device = ? AND IFNULL(cloud_sent,0)=0";
            String[] args = noDevFilter ? null : new String[]{ device };
            c = S.rawQuery("SELECT COUNT(*) FROM " + tableName() + " WHERE " + where, args);
            // Unlike the other counters, an error here returns -1 so callers can tell a failure
            // from nothing pending.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) { return -1; }
        finally { if (c != null) c.close(); }
    }

    public synchronized int markCloudSent(java.util.List<String> keys) {
        // A null or empty list returns 0 without opening a transaction.
        if (keys == null || keys.isEmpty()) return 0;
        SQLiteDatabase S = getWritableDatabase();
        int n = 0;
        try {
            S.beginTransaction();
            for (String k : keys) {
                // Blank keys are skipped.
                if (k == null || k.length() == 0) continue;
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("cloud_sent", 1);
                // n adds up the rows changed; keys not in the working table add 0, and a repeated
                // key is counted each time.
                n += S.update(tableName(), cv, "key = ?", new String[]{k});
            }
            // Any exception returns 0 before success is marked, so endTransaction rolls back every
            // flag set in this call.
            S.setTransactionSuccessful();
        } catch (Exception e) { return 0; }
        finally { try { S.endTransaction(); } catch (Exception ignored) {} }
        return n;
    }

    public synchronized java.util.List<RecordMerger.SyncRecord> getAllPunches() {
        java.util.List<RecordMerger.SyncRecord> out = new java.util.ArrayList<>();
        SQLiteDatabase S = getReadableDatabase();
        Cursor c = null;
        try {
            c = S.rawQuery("SELECT key,user_id,uid,name,date,time,punch,status,source,first_seen,last_seen,device"
                    + " FROM " + tableName() + " ORDER BY date DESC, time DESC", null);
            while (c.moveToNext()) {
                RecordMerger.SyncRecord r = new RecordMerger.SyncRecord();
                r.key = c.getString(0); r.userId = c.getString(1); r.uid = c.getInt(2);
                r.name = displayName(c.getString(3)); r.date = c.getString(4); r.time = c.getString(5);
                r.punch = c.getInt(6); r.status = c.getInt(7); r.source = c.getString(8);
                r.firstSeen = c.getLong(9); r.lastSeen = c.getLong(10); r.device = c.getString(11);
                out.add(r);
            }
        } catch (Exception e) { /* جدول غير جاهز → اللي اتقرا لحد دلوقتي، مش كسر */ }
        finally { if (c != null) c.close(); }
        return out;
    }

    /** يحمّل الموجود للـ keys الجاية — عشان حساب added/updated/unchanged. */
    public final java.util.List<RecordMerger.SyncRecord> loadExisting(
            SQLiteDatabase S, java.util.List<RecordMerger.SyncRecord> incoming) {
        java.util.List<RecordMerger.SyncRecord> out = new java.util.ArrayList<>();
        // An empty batch would give the invalid SQL "IN ()", so it returns early.
        if (incoming.isEmpty()) return out;

        // One "?" per incoming key, bound in the same order as the keys array.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < incoming.size(); i++) {
            if (i > 0) placeholders.append(',');
            placeholders.append('?');
        }
        String[] keys = new String[incoming.size()];
        for (int i = 0; i < incoming.size(); i++) keys[i] = incoming.get(i).key;

        Cursor c = null;
        try {
            // device is not selected, so existing records reach the merger with a null device.
            c = S.rawQuery("SELECT key,user_id,uid,name,date,time,punch,status,source,first_seen,last_seen"
                    + " FROM " + tableName() + " WHERE key IN (" + placeholders + ")", keys);
            while (c.moveToNext()) {
                RecordMerger.SyncRecord r = new RecordMerger.SyncRecord();
                r.key = c.getString(0); r.userId = c.getString(1); r.uid = c.getInt(2);
                // Names are decoded for display, so the merger compares readable names rather than
                // stored encrypted text.
                r.name = displayName(c.getString(3)); r.date = c.getString(4); r.time = c.getString(5);
                r.punch = c.getInt(6); r.status = c.getInt(7); r.source = c.getString(8);
                r.firstSeen = c.getLong(9); r.lastSeen = c.getLong(10);
                out.add(r);
            }
        } catch (Exception e) { /* فشل القراءة → اللي اتقرا لحد دلوقتي بس */ }
        finally { if (c != null) c.close(); }
        return out;
    }

    // ──────────────────────────── التحويل (بيشفّر الاسم لو لازم) ────────────────────────────
    public final ContentValues toValues(RecordMerger.SyncRecord r) {
        // Covers every column except cloud_sent, so inserts take its default and updates leave it
        // as it is.
        ContentValues cv = new ContentValues();
        cv.put("key", r.key);
        cv.put("user_id", r.userId);
        cv.put("uid", r.uid);
        // The name goes through encName, so it is stored in whatever form the working table
        // expects.
        cv.put("name", encName(r.name));
        cv.put("date", r.date);
        cv.put("time", r.time);
        cv.put("punch", r.punch);
        cv.put("status", r.status);
        cv.put("source", r.source);
        cv.put("device", r.device);
        cv.put("first_seen", r.firstSeen);
        cv.put("last_seen", r.lastSeen);
        return cv;
    }

    /** تحويل سجلات الجهاز إلى SyncRecord بمفتاح مبني على (userId, date, time, punch). */
    public static java.util.List<RecordMerger.SyncRecord> toRecords(
            java.util.List<com.selrelio.zkreader.DeviceSession.AttendanceRecord> raw, String device) {
        java.util.List<RecordMerger.SyncRecord> out = new java.util.ArrayList<>();
        // A null list gives an empty result, and null entries are skipped below.
        if (raw == null) return out;
        for (com.selrelio.zkreader.DeviceSession.AttendanceRecord a : raw) {
            if (a == null) continue;
            RecordMerger.SyncRecord r = new RecordMerger.SyncRecord();
            // Null fields become "", so makeKey always gets non-null inputs.
            r.userId = a.userId != null ? a.userId : "";
            r.uid = a.uid;
            // The name is left empty at this stage; it is not one of the key inputs.
            r.name = ""; // الاسم مش بيدخل في الركيزة
            r.date = a.date != null ? a.date : "";
            r.time = a.time != null ? a.time : "";
            // The punch field takes the device's verifyMode.
            r.punch = a.verifyMode;
            r.status = a.status;
            // source falls back to "device" when extra is null.
            r.source = a.extra != null ? a.extra : "device";
            r.device = device != null ? device : "";
            // The key is built only after the fields are normalized, so two records with the same
            // user, date, time and punch share a key and merge into one row.
            r.key = RecordMerger.makeKey(r.userId, r.date, r.time, r.punch);
            out.add(r);
        }
        return out;
    }
}
