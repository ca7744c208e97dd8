/*
 * Copies every row of the punches table into punches_enc with the name column encrypted, and
 * refuses to start until an encrypted snapshot of punches has been written and verified on disk.
 * repairWithSnapshot locks on the history helper and calls createSnapshot. It then runs
 * performRepair inside a write transaction that commits only if performRepair returns without
 * throwing. readPunchRows is shared by the snapshot, the copy and the post-copy check. Key/value
 * rows in zk_meta hold the markers that feed the copy decision on later runs.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrelio.zkreader.PunchHistoryDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public abstract class PunchDbRepair {

	/**
	 * ياخد نسخة احتياطية مشفّرة بالمفتاح من جدول punches قبل أي إصلاح، ويتأكد إن
	 * النسخة بترجع بنفس الصفوف، وإلا يمسح النسخة ويرفض الإصلاح.
	 * ترجع المجلد اللي اتحفظت فيه، أو null لو النسخة ما اتأمنتش.
	 */
	public static File createSnapshot(Context context, SQLiteDatabase db,
			SnapshotCrypto.KeyProvider keys) {
		// A missing provider or key returns null before any directory exists.
		SecretKey key = keys == null ? null : keys.getKey();
		if (key == null) {
			return null;
		}
		// Each snapshot gets its own folder, named by the current millis under the no-backup
		// directory.
		File dir = new File(context.getNoBackupFilesDir(),
				"db-snapshot/" + System.currentTimeMillis());
		File encFile = new File(dir, "snapshot.zks");
		File verifyFile = new File(dir, "snapshot.txt");
		// The transaction only reads, giving a consistent view of punches; it is never marked
		// successful and is always ended in finally.
		db.beginTransactionNonExclusive();
		try {
			List<MigrationRules.MigrationRow> rows = readPunchRows(db, "punches");
			// An absent or empty punches table yields null, so repairWithSnapshot refuses to
			// repair an empty source.
			if (rows == null || rows.isEmpty()) {
				return null;
			}
			String wrapped = SnapshotCrypto.encryptSnapshot(key, rows, System.currentTimeMillis());
			if (wrapped == null) {
				return null;
			}
			// The folder is created only after encryption succeeds, so earlier failures leave
			// nothing on disk; mkdirs also returns false if the folder already exists.
			if (!dir.mkdirs()) {
				return null;
			}
			Writer out = null;
			try {
				out = new OutputStreamWriter(new FileOutputStream(encFile), "UTF-8");
				out.write(wrapped);
				out.write('\n');
				out.flush();
			} finally {
				if (out != null) {
					out.close();
				}
			}
			// تكتب النسخة وتقراها وتقارن بالأصلي قبل ما يوثق الإصلاح
			List<MigrationRules.MigrationRow> again = SnapshotCrypto.decryptSnapshot(key, readFileText(encFile));
			String beforeKey = RowCodec.hashRows(rows);
			String afterKey = again == null ? "" : RowCodec.hashRows(again);
			// All three checks must pass: the same row count, the same hashRows digest and the
			// same hashRowCounts value. A failed decrypt gives afterKey "" and fails them.
			boolean flagsOk = again != null
					&& RowCodec.hashRowCounts(rows).equals(RowCodec.hashRowCounts(again));
			if (again == null || again.size() != rows.size() || !beforeKey.equals(afterKey)
					|| !flagsOk) {
				deleteRecursively(dir);
				return null;
			}
			// The plain-text sidecar goes through writeFileText, which swallows errors, so a
			// missing sidecar does not fail the snapshot.
			writeFileText(verifyFile, "rows=" + rows.size() + "\ndigest=" + beforeKey + "\n"
					+ "flags=" + RowCodec.hashRowCounts(rows) + "\n"
					+ "when=" + System.currentTimeMillis() + "\n");
			return dir;
		} catch (Throwable failure) {
			deleteRecursively(dir);
			return null;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads UTF-8 text and joins lines with no separator, which drops the trailing newline written
	 * after the payload; any failure returns null.
	 */
	public static String readFileText(File file) {
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				return out.toString();
			} finally {
				try {
					reader.close();
				} catch (Throwable ignored) {
					// ignored
				}
			}
		} catch (Throwable failure) {
			return null;
		}
	}

	/**
	 * Overwrites the file; errors are silently dropped, so callers cannot tell whether it was
	 * written.
	 */
	public static void writeFileText(File file, String text) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write(text);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Throwable failure) {
			// ignored
		}
	}

	/**
	 * Removes children depth-first before the target, because File.delete fails on a non-empty
	 * directory; failures are ignored.
	 */
	public static void deleteRecursively(File target) {
		try {
			File[] kids = target.listFiles();
			if (kids != null) {
				for (File kid : kids) {
					deleteRecursively(kid);
				}
			}
			target.delete();
		} catch (Throwable failure) {
			// ignored
		}
	}

	/**
	 * مسار الإصلاح الكامل: ياخد نسخة احتياطية متأكد منها الأول، وبعدين ينفذ
	 * الإصلاح جوه transaction؛ لو أي صف فشل، الـtransaction ما بتتثبتش.
	 */
	public static String repairWithSnapshot(Context context,
			PunchHistoryDb history, MigrationRules.Codec codec,
			SnapshotCrypto.KeyProvider keys) {
		// Repairs that go through this method on the same helper instance run one at a time.
		synchronized (history) {
			SQLiteDatabase db = history.getWritableDatabase();
			File snapshotDir = createSnapshot(context, db, keys);
			// Without a verified snapshot, no repair is attempted and a refusal message is
			// returned.
			if (snapshotDir == null) {
				return "الإصلاح ما اتنفذش: النسخة الاحتياطية ما اتحفظتش أو ما اتأكدتش";
			}
			// setTransactionSuccessful runs only when performRepair returns. Any exception rolls
			// back the inserts and meta writes, and the snapshot folder stays.
			db.beginTransaction();
			try {
				String result = performRepair(db, codec);
				db.setTransactionSuccessful();
				return result + " · النسخة: " + snapshotDir.getName();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * ينسخ صفوف punches لـpunches_enc بعد ما يقفل الأسماء، ويتأكد إن الصفوف
	 * اتنقلت صح قبل ما يسجل إن الإصلاح تم.
	 */
	public static String performRepair(SQLiteDatabase db, MigrationRules.Codec codec) {
		// Either read returns null for a missing table or a failure; a null source is passed on as
		// false with size 0.
		List<MigrationRules.MigrationRow> oldRows = readPunchRows(db, "punches");
		List<MigrationRules.MigrationRow> existing = readPunchRows(db, "punches_enc");
		boolean already = "1".equals(readMeta(db, "repair_v4_done"));
		MigrationRules.CopyAction action = MigrationRules.resolveCopyAction(codec != null && codec.isAvailable(),
				already, oldRows != null,
				oldRows == null ? 0 : oldRows.size(),
				existing == null ? 0 : existing.size());
		// Any action other than COPY returns its name in the message and writes nothing.
		if (action != MigrationRules.CopyAction.COPY) {
			return "الإصلاح: " + action;
		}
		// يضمن وجود عمود cloud_sent في الجدول القديم قبل النسخ
		ensureColumn(db, "punches", "cloud_sent");
		// Counts inserted rows; the total is stored as repair_rows.
		int rowsCopied = 0;
		for (MigrationRules.MigrationRow row : oldRows) {
			ContentValues values = new ContentValues();
			values.put("key", row.key);
			values.put("user_id", row.title);
			values.put("uid", row.kindCode);
			// A null name is encrypted as ""; a null encryption result throws, which aborts the
			// whole transaction.
			String name = row.encryptedName == null ? "" : row.encryptedName;
			String encryptedName = codec.encrypt(name);
			if (encryptedName == null) {
				throw new IllegalStateException("الاسم ما اتقفلش: الإصلاح اتوقف");
			}
			values.put("name", encryptedName);
			values.put("date", row.subtitle);
			values.put("time", row.note);
			values.put("punch", row.sequence);
			values.put("status", row.durationCode);
			values.put("source", row.category);
			values.put("device", row.label);
			values.put("first_seen", row.createdAt);
			values.put("last_seen", row.updatedAt);
			values.put("cloud_sent", MigrationRules.toFlag(row.uploadState));
			// CONFLICT_ABORT makes a key clash return -1, and that becomes an exception, so a
			// partial copy is never committed.
			if (db.insertWithOnConflict("punches_enc", null, values,
					SQLiteDatabase.CONFLICT_ABORT) < 0) {
				throw new IllegalStateException("صف ما اتكتبش: الإصلاح اتوقف");
			}
			rowsCopied++;
		}
		// Re-reads the target and compares it with the source; a null read is checked as an empty
		// list, and a non-null mismatch message throws.
		List<MigrationRules.MigrationRow> after = readPunchRows(db, "punches_enc");
		String mismatch = MigrationRules.validateRows(oldRows,
				after == null ? new ArrayList<MigrationRules.MigrationRow>() : after, codec);
		if (mismatch != null) {
			throw new IllegalStateException(mismatch);
		}
		// The markers are written only after validation, in the same transaction, so they commit
		// together with the rows.
		writeMeta(db, "repair_v4_done", "1");
		writeMeta(db, "repair_rows", String.valueOf(rowsCopied));
		writeMeta(db, "enc", "1");
		return "الإصلاح تم: " + rowsCopied + " صف، الأصل زي ما هو";
	}

	/** يقرا جدول الحضور كصفوف، ولو الجدول مش موجود أو القراية فشلت يرجع null */
	public static List<MigrationRules.MigrationRow> readPunchRows(SQLiteDatabase db, String table) {
		Cursor cursor = null;
		try {
			List<String> names = new ArrayList<String>();
			// table_info returns one row per column, with the name at index 1; no rows means the
			// table is absent, giving null.
			cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (cursor.moveToNext()) {
				names.add(cursor.getString(1));
			}
			cursor.close();
			cursor = null;
			if (names.isEmpty()) {
				return null;
			}
			// Tables without cloud_sent select a literal 0, so index 12 always exists and
			// uploadState becomes 0.
			boolean hasCloud = names.contains("cloud_sent");
			List<MigrationRules.MigrationRow> rows = new ArrayList<MigrationRules.MigrationRow>();
			cursor = db.rawQuery("SELECT key,user_id,uid,name,date,time,punch,status,source,device,"
					+ "first_seen,last_seen" + (hasCloud ? ",cloud_sent" : ",0") + " FROM " + table, null);
			while (cursor.moveToNext()) {
				MigrationRules.MigrationRow row = new MigrationRules.MigrationRow();
				row.key = cursor.getString(0);
				row.title = cursor.getString(1);
				row.kindCode = cursor.getInt(2);
				row.encryptedName = cursor.getString(3);
				row.subtitle = cursor.getString(4);
				row.note = cursor.getString(5);
				row.sequence = cursor.getInt(6);
				row.durationCode = cursor.getInt(7);
				row.category = cursor.getString(8);
				row.label = cursor.getString(9);
				row.createdAt = cursor.getLong(10);
				row.updatedAt = cursor.getLong(11);
				row.uploadState = cursor.getInt(12);
				rows.add(row);
			}
			cursor.close();
			cursor = null;
			return rows;
		} catch (Throwable failure) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Adds the column as INTEGER DEFAULT 0 only when table_info does not list it, so existing rows
	 * read 0. Query errors propagate to the caller.
	 */
	public static void ensureColumn(SQLiteDatabase db, String table, String column) {
		Cursor cursor = null;
		boolean exists = false;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (cursor.moveToNext()) {
				if (column.equals(cursor.getString(1))) {
					exists = true;
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!exists) {
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " INTEGER DEFAULT 0");
		}
	}

	/**
	 * Returns the first value for the key, or null when it is absent or the query fails, for
	 * example when zk_meta is missing.
	 */
	public static String readMeta(SQLiteDatabase db, String key) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT value FROM zk_meta WHERE key = ?",
					new String[] { key });
			String value = null;
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			return value;
		} catch (Throwable failure) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * CONFLICT_REPLACE overwrites a conflicting row instead of failing.
	 */
	public static void writeMeta(SQLiteDatabase db, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		db.insertWithOnConflict("zk_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
