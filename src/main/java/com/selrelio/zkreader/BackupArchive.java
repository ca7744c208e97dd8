/*
 * Packs a device backup into an in-memory zip: a key=value manifest, a users CSV, an attendance
 * CSV, optional raw template bytes, and a fixed Arabic readme. readBackup reverses this by keeping
 * the CSV text and manifest values, but it only measures the template entry. buildBackupZip
 * expects users as DeviceSession.UserRecord and logs as DeviceSession.AttendanceRecord. A backup
 * is accepted on read only when its users.csv has text.
 */
package com.selrelio.zkreader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class BackupArchive {
    /**
     * Mirrors the manifest keys; numeric fields stay 0 when a key is absent or unparsable.
     */
    public static class BackupManifest {
        public String timestamp = "";
        public String appName = "";
        public String deviceIp = "";
        public int devicePort;
        public String serial = "";
        public String firmware = "";
        public String model = "";
        public int userCount;
        public int attendanceCount;
        public int fingerprintCount;
        public long templateSize;
    }

    /**
     * templatesSize is the byte count measured from the templates.bin entry, not the manifest
     * value.
     */
    public static class BackupContents {
        public BackupManifest manifest = new BackupManifest();
        public String usersCsv = "";
        public String attendanceCsv = "";
        public long templatesSize;
    }

    /**
     * info, users and logs must be non-null, and fingerprintCounts maps Integer uid to Integer
     * count. fingerprintData may be null.
     */
    public static byte[] buildBackupZip(BackupManifest info, List users, Map fingerprintCounts, List logs,
            byte[] fingerprintData) throws IOException {
        StringBuilder manifest = new StringBuilder();
        // parseManifest ignores these two format lines because neither key matches a field.
        manifest.append("format=shahin-lock-backup\n");
        manifest.append("format_version=1\n");
        manifest.append("app=").append(cleanField(info.appName)).append('\n');
        manifest.append("when=").append(cleanField(info.timestamp)).append('\n');
        manifest.append("device_ip=").append(cleanField(info.deviceIp)).append('\n');
        manifest.append("device_port=").append(info.devicePort).append('\n');
        manifest.append("serial=").append(cleanField(info.serial)).append('\n');
        manifest.append("firmware=").append(cleanField(info.firmware)).append('\n');
        manifest.append("model=").append(cleanField(info.model)).append('\n');
        // Both counts are list sizes, written before any rows are built.
        manifest.append("users=").append(users.size()).append('\n');
        manifest.append("attendance=").append(logs.size()).append('\n');

        StringBuilder usersCsv = new StringBuilder();
        usersCsv.append("name,user_id,uid,privilege,card,password,group_id,fingerprints,serial\n");
        int fingerprintTotal = 0;
        for (Object object : users) {
            DeviceSession.UserRecord user = (DeviceSession.UserRecord) object;
            usersCsv.append(csvEscape(user.displayName())).append(',');
            usersCsv.append(csvEscape(user.userId)).append(',');
            usersCsv.append(user.uid).append(',');
            usersCsv.append(user.privilege).append(',');
            usersCsv.append(user.cardNumber).append(',');
            usersCsv.append(csvEscape(user.password)).append(',');
            // A null or empty group is written as "1".
            usersCsv.append(csvEscape(user.group == null || user.group.length() == 0 ? "1" : user.group)).append(',');
            int prints = countFingerprints(fingerprintCounts, user.uid);
            usersCsv.append(prints).append(',');
            // The device serial is repeated on every user row.
            usersCsv.append(csvEscape(info.serial)).append('\n');
            fingerprintTotal += prints;
        }
        // This total is only known after the user loop. Example: counts {1:2, 2:0} with users 1, 2
        // and 3 gives 2+0+0 = 2.
        manifest.append("fingerprints=").append(fingerprintTotal).append('\n');

        StringBuilder attendanceCsv = new StringBuilder();
        attendanceCsv.append("user_id,date,time,weekday,punch,status\n");
        for (Object object : logs) {
            DeviceSession.AttendanceRecord log = (DeviceSession.AttendanceRecord) object;
            attendanceCsv.append(csvEscape(log.userId)).append(',');
            attendanceCsv.append(csvEscape(log.date)).append(',');
            attendanceCsv.append(csvEscape(log.time)).append(',');
            attendanceCsv.append(csvEscape(log.weekday)).append(',');
            attendanceCsv.append(log.verifyMode).append(',');
            attendanceCsv.append(log.status).append('\n');
        }

        // Null becomes an empty array, so the manifest reads templates=0 and no templates.bin
        // entry is written.
        byte[] templates = fingerprintData == null ? new byte[0] : fingerprintData;
        manifest.append("templates=").append(templates.length).append('\n');

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        writeEntry(zip, "manifest.txt", manifest.toString().getBytes("UTF-8"));
        writeEntry(zip, "users.csv", usersCsv.toString().getBytes("UTF-8"));
        writeEntry(zip, "attendance.csv", attendanceCsv.toString().getBytes("UTF-8"));
        if (templates.length > 0) {
            writeEntry(zip, "templates.bin", templates);
        }
        writeEntry(zip, "README.txt", readmeText().getBytes("UTF-8"));
        // Closing writes the zip's central directory; without it, toByteArray would return an
        // unreadable archive.
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Returns 0 when the map is null or has no entry for the uid.
     */
    public static int countFingerprints(Map fingerprintCounts, int uid) {
        if (fingerprintCounts == null) return 0;
        Integer count = (Integer) fingerprintCounts.get(uid);
        if (count == null) return 0;
        return count.intValue();
    }

    /**
     * Fixed Arabic readme describing each entry and which parts can be restored to the device.
     */
    public static String readmeText() {
        StringBuilder text = new StringBuilder();
        text.append("نسخة SHAHIN PRO LOCK من جهاز الحضور\n");
        text.append("================================\n\n");
        text.append("الملف ده فيه كل حاجة التطبيق قدر يقراها من الجهاز:\n");
        text.append("- users.csv: المستخدمين (الاسم، الرقم، uid، الصلاحية، الكارت، الباسورد، الجروب، عدد البصمات)\n");
        text.append("- attendance.csv: كل سجلات الحضور بالتاريخ والوقت واليوم ونوع البصمة\n");
        text.append("- templates.bin: بصمات خام زي ما الجهاز بعتها، لو الفيرموير سمح بقراءتها\n");
        text.append("- manifest.txt: بيانات الجهاز (السيريال، الفيرموير، الموديل، IP، البورت) وأعداد السجلات\n\n");
        text.append("الاستعادة من الملف ده:\n");
        text.append("- المستخدمين بالكروت والصلاحيات: بتنكتب على الجهاز فعلاً.\n");
        text.append("- سجلات الحضور: مش بتنكتب. البروتوكول مفيهوش أمر كتابة سجل حضور.\n");
        text.append("- البصمات: مش بتنكتب من الشبكة. كل مستخدم لازم يبصم من جديد على الجهاز.\n\n");
        text.append("الملف ده نص عادي جوه ضغط zip، فبيتفتح بأي برنامج ملفات على الكمبيوتر.\n");
        return text.toString();
    }

    public static BackupContents readBackup(byte[] archiveData) {
        // Checks for the "PK" signature that starts a zip local header; anything else returns null
        // without opening a stream.
        if (archiveData == null || archiveData.length < 4 || archiveData[0] != 'P' || archiveData[1] != 'K') {
            return null;
        }

        BackupContents contents = new BackupContents();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archiveData));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // The template entry is only counted by draining it in 8 KB reads; its bytes are
                // not kept.
                if ("templates.bin".equals(name)) {
                    long count = 0;
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        count += read;
                    }
                    contents.templatesSize = count;
                    continue;
                }

                // Every other entry, including README.txt, is read as UTF-8 text; names not
                // matched below are dropped.
                String text = readEntryText(zip);
                if ("manifest.txt".equals(name)) {
                    contents.manifest = parseManifest(text);
                } else if ("users.csv".equals(name)) {
                    contents.usersCsv = text;
                } else if ("attendance.csv".equals(name)) {
                    contents.attendanceCsv = text;
                }
            }
        } catch (Exception ex) {
            // On a read error, a partial result is still returned if users.csv was already read.
            if (contents.usersCsv.length() > 0) return contents;
            return null;
        } finally {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
        // Returns null when no users.csv text was found, even if the manifest was parsed.
        return contents.usersCsv.length() > 0 ? contents : null;
    }

    /**
     * Each line splits at its first '=' and both sides are trimmed; equals > 0 skips lines without
     * a key. Example: "device_port= 4370 " sets devicePort to 4370.
     */
    public static BackupManifest parseManifest(String text) {
        BackupManifest manifest = new BackupManifest();
        String[] lines = text.split("\n");
        int index = 0;
        while (index < lines.length) {
            String line = lines[index];
            int equals = line.indexOf('=');
            if (equals > 0) {
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                if (key.equals("app")) {
                    manifest.appName = value;
                } else if (key.equals("when")) {
                    manifest.timestamp = value;
                } else if (key.equals("device_ip")) {
                    manifest.deviceIp = value;
                } else if (key.equals("device_port")) {
                    manifest.devicePort = parseIntSafe(value);
                } else if (key.equals("serial")) {
                    manifest.serial = value;
                } else if (key.equals("firmware")) {
                    manifest.firmware = value;
                } else if (key.equals("model")) {
                    manifest.model = value;
                } else if (key.equals("users")) {
                    manifest.userCount = parseIntSafe(value);
                } else if (key.equals("attendance")) {
                    manifest.attendanceCount = parseIntSafe(value);
                } else if (key.equals("fingerprints")) {
                    manifest.fingerprintCount = parseIntSafe(value);
                } else if (key.equals("templates")) {
                    // The value is parsed as an int, so a value outside int range becomes 0.
                    manifest.templateSize = parseIntSafe(value);
                }
            }
            index += 1;
        }
        return manifest;
    }

    /**
     * Counts non-blank lines; only a line starting with "user_id," (the attendance header) is
     * treated as a header.
     */
    public static int countCsvRows(String csv) {
        if (csv == null) return 0;
        int count = 0;
        String[] lines = csv.split("\n");
        int index = 0;
        while (index < lines.length) {
            String line = lines[index].trim();
            if (line.length() != 0 && !line.startsWith("user_id,")) {
                count += 1;
            }
            index += 1;
        }
        return count;
    }

    /**
     * Null or non-numeric input, including a null that throws inside trim, returns 0.
     */
    public static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reads the rest of the current entry; read returns -1 at the entry end, not the archive end.
     */
    public static String readEntryText(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = zip.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * Each call opens and closes exactly one entry, so the next call can start a new one.
     */
    public static void writeEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Newlines become spaces so a value cannot break its key=value line.
     */
    public static String cleanField(String value) {
        if (value == null) return "";
        return value.replace('\n', ' ').trim();
    }

    /**
     * Quotes only values containing a comma, a quote or a newline, and doubles inner quotes.
     * Example: a"b,c becomes "a""b,c".
     */
    public static String csvEscape(String value) {
        if (value == null) return "";
        boolean quote = value.indexOf(',') >= 0
                || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0;
        if (!quote) return value;
        StringBuilder escaped = new StringBuilder();
        escaped.append('"');
        int index = 0;
        while (index < value.length()) {
            char ch = value.charAt(index);
            if (ch == '"') escaped.append('"');
            escaped.append(ch);
            index += 1;
        }
        escaped.append('"');
        return escaped.toString();
    }
}
