/*
 * Appends one pipe-separated line per change to a file named from DeviceStorage.cacheKey. The method
 * is synchronized, so lines written from different threads of the process do not interleave.
 */
package unnamed;

import android.content.Context;

import com.selrelio.zkreader.DeviceStorage;

import java.io.File;

/**
 * نسخة احتياطية من سجلات المستخدمين قبل أي تغيير، في ملف نصي منفصل لكل جهاز.
 */
public abstract class UserRecordBackup {

	/** ملف الخلفية بتاع الجهاز ده. */
	public static File backupFile(Context context) {
		return new File(context.getFilesDir(), "user_records_" + DeviceStorage.cacheKey(context) + ".csv");
	}

	/**
	 * يضيف سطر لبيانات المستخدم قبل تغييرها. الحقول مفصولة بـ |: الوقت، رقم
	 * المستخدم، الاسم، عدد البايتات، والبايتات كلها hex في سلسلة واحدة. لو
	 * البيانات فاضية ما بيكتبش حاجة.
	 */
	public static synchronized void appendRecord(Context context, int uid, String name, byte[] cardValues) {
		// Null or empty bytes write nothing, and the file is not created.
		if (cardValues == null || cardValues.length == 0) {
			return;
		}
		StringBuilder line = new StringBuilder();
		line.append(System.currentTimeMillis()).append('|');
		line.append(uid).append('|');
		line.append(sanitizeField(name)).append('|');
		line.append(cardValues.length).append('|');
		// Each byte becomes two lowercase hex digits; & 0xFF stops sign extension, so -1 becomes
		// "ff" and 3 bytes give 6 characters.
		for (int i = 0; i < cardValues.length; i++) {
			line.append(String.format("%02x", cardValues[i] & 0xFF));
		}
		line.append('\n');
		File file = backupFile(context);
		try {
			// Existence is checked before opening in append mode, so the header is written only
			// into a new file.
			boolean fresh = !file.exists();
			java.io.FileOutputStream out = new java.io.FileOutputStream(file, true);
			try {
				if (fresh) {
					out.write("# ACME user records kept before a change\n".getBytes("UTF-8"));
				}
				out.write(line.toString().getBytes("UTF-8"));
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception first) {
			// يكتب السبب في اللوج بدل ما يفشل بصمت
			System.out.println("record backup failed for uid " + uid + ": " + first);
		}
	}

	/** أي | أو سطر جديد في الاسم ما يكسرش فصل الحقول. */
	public static String sanitizeField(String name) {
		// A null name becomes "". Only '|' and '\n' change, for example "a|b" becomes "a/b".
		if (name == null) {
			return "";
		}
		return name.replace('|', '/').replace('\n', ' ');
	}
}
