/*
 * Talks to Anviz attendance devices over TCP by framing each command as 0xA5, a 4-byte big-endian
 * device id, the command byte, a 2-byte big-endian length, the payload and a little-endian CRC-16,
 * then reading back a reply whose command echo, status and checksum are all checked before its
 * payload is returned. The socket, its streams and deviceId are shared state: ensureReady opens
 * the connection and detects the id before any exchange, and any failed exchange closes the socket
 * so the next call reconnects. The higher-level methods page through users and attendance records,
 * read and set the clock, and enroll or remove users through the returned FingerprintDevice.
 * Static helpers decode the fixed-size records in the replies.
 */
package com.selrelio.zkreader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.selrelio.zkreader.AccessRecord;
import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.NamedAddress;

/**
 * عميل أجهزة Anviz على TCP.
 * بنية الإطار: 0xA5 + device id (4 بايت) + cmd + len(2) + payload + crc16.
 */
public class AnvizClient implements AttendanceDataSource {

    public final String host;
    public final int port;
    public final int timeout;
    /**
     * Stays -1 until detection succeeds; close never resets it, so a reconnect reuses the id found
     * earlier.
     */
    public int deviceId = -1;
    /**
     * Null means not connected; connect assigns it only after both streams were obtained.
     */
    public Socket socket;
    public InputStream input;
    public OutputStream output;

    /**
     * No connection is opened here; a port or timeout of zero or below falls back to 5010 and 5000
     * ms.
     */
    public AnvizClient(String host, int port, String apiUser, String apiPassword, int timeout) {
        this.host = host;
        this.port = port > 0 ? port : 5010;
        this.timeout = timeout > 0 ? timeout : 5000;
    }

    /**
     * Lets the anonymous FingerprintDevice send through the outer client; it goes through
     * exchange, so ensureReady runs first.
     */
    public static byte[] sendCommand(AnvizClient client, int command, byte[] data) {
        return client.exchange(command, data);
    }

    public static byte[] sendEmptyCommand(AnvizClient client, int command) {
        return client.exchangeEmpty(command);
    }

    // ================= كشف الجهاز =================
    // بنجرب كل device id من القائمة بالترتيب لحد ما الجهاز يرد على أمر 0x38 برد كامل.
    public final int detectDeviceId() {
        // Each attempt reconnects from scratch, because connect closes any open socket first. The
        // first candidate whose 0x38 reply payload has at least 6 bytes is returned, and that
        // connection is left open for later exchanges.
        try {
            final int[] candidates = new int[]{0x00, 0x00000001, 0x05D93287};
            Exception last = null;
            for (int candidate : candidates) {
                try {
                    connect();
                    byte[] data = exchangeOrClose(candidate, 0x38, new byte[0]);
                    // A shorter reply records no exception, so if every candidate answers short
                    // the generic message is thrown instead.
                    if (data.length >= 6) return candidate; // الجهاز رد على الـ id ده
                } catch (Exception e) {
                    last = e;
                    close();
                }
            }
            throw last != null ? last : new Exception("الجهاز مش بيرد على أى device id");
        } catch (Throwable thrown) {
            // Checked exceptions escape undeclared with their original type.
            throw sneakyThrow(thrown);
        }
    }

    public final void ensureReady() {
        if (socket == null) connect();
        // Detection therefore runs once per client object, not once per connection.
        if (deviceId < 0) deviceId = detectDeviceId();
    }

    public final void connect() {
        try {
            // Any previous socket is dropped first; the same timeout bounds both the connect and
            // every later read.
            close();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), timeout);
                s.setSoTimeout(timeout);
                s.setTcpNoDelay(true);
                input = s.getInputStream();
                output = s.getOutputStream();
                socket = s;
            } catch (IOException e) {
                // Clearing the fields on failure leaves socket null, so the next ensureReady tries
                // again.
                try { s.close(); } catch (IOException ignored) { }
                socket = null;
                input = null;
                output = null;
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final byte[] exchangeEmpty(int command) {
        return exchange(command, new byte[0]);
    }

    public final byte[] exchange(int command, byte[] data) {
        ensureReady();
        return exchangeOrClose(deviceId, command, data);
    }

    /**
     * Closing on any failure matters because a half-read reply would leave the stream out of step
     * with the frame layout.
     */
    public final byte[] exchangeOrClose(int id, int command, byte[] data) {
        try {
            return transact(id, command, data);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * The reply is a 7-byte head (0xA5, 4 id bytes that are not checked, echoed command, status),
     * a 2-byte big-endian length, the payload, then a little-endian CRC over everything before it.
     */
    public final byte[] transact(int id, int command, byte[] data) {
        try {
            byte[] out = AnvizClient.buildPacket(id, command, data);
            output.write(out);
            output.flush();

            // الترويسة: 0xA5 + device id (4) + cmd + status
            byte[] head = readFully(7);
            if ((head[0] & 0xFF) != 0xA5)
                throw new Exception("رد غير مفهوم من الجهاز (مش بداية إطار)");
            int rCmd = head[5] & 0xFF;
            int rStatus = head[6] & 0xFF;
            // The echo is the request command plus 0x80 masked to a byte, e.g. 0x38 expects 0xB8.
            if (rCmd != ((command + 0x80) & 0xFF))
                throw new Exception("الجهاز رد على أمر تانى (" + rCmd + ")");
            if (rStatus != 0)
                throw new Exception("الجهاز رفض الأمر " + String.format(Locale.US, "0x%02X", command) + " بكود " + rStatus);

            byte[] lenBuf = readFully(2);
            // Big-endian, e.g. bytes 01 02 give 258.
            int dataLen = ((lenBuf[0] & 0xFF) << 8) | (lenBuf[1] & 0xFF);
            byte[] payload = dataLen == 0 ? new byte[0] : readFully(dataLen);
            byte[] crcBuf = readFully(2);
            int received = (crcBuf[0] & 0xFF) | ((crcBuf[1] & 0xFF) << 8);

            // Head, length and payload are joined again so the CRC is recomputed over exactly the
            // bytes it covers; unlike a request, the reply CRC includes the status byte.
            byte[] frame = new byte[head.length + lenBuf.length + payload.length];
            System.arraycopy(head, 0, frame, 0, head.length);
            System.arraycopy(lenBuf, 0, frame, head.length, lenBuf.length);
            System.arraycopy(payload, 0, frame, head.length + lenBuf.length, payload.length);
            if (crc16(frame, frame.length) != received)
                throw new Exception("الرد وصل مش مظبوط (checksum)");
            return payload;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * read may return fewer bytes than asked, hence the loop; end of stream is reported as
     * SocketTimeoutException, and a real read timeout from setSoTimeout propagates as one too.
     */
    public final byte[] readFully(int length) throws IOException {
        byte[] buf = new byte[length];
        int read = 0;
        while (read < length) {
            int r = input.read(buf, read, length - read);
            if (r < 0) throw new SocketTimeoutException("الجهاز قفل الاتصال");
            read += r;
        }
        return buf;
    }

    public static byte[] buildPacket(int id, int command, byte[] data) {
        // الـ id والطول big-endian، والـ crc في الآخر little-endian.
        byte[] out = new byte[10 + data.length];
        out[0] = (byte) 0xA5;
        // E.g. id 1 becomes 00 00 00 01.
        out[1] = (byte) ((id >>> 24) & 0xFF);
        out[2] = (byte) ((id >>> 16) & 0xFF);
        out[3] = (byte) ((id >>> 8) & 0xFF);
        out[4] = (byte) (id & 0xFF);
        out[5] = (byte) command;
        out[6] = (byte) ((data.length >>> 8) & 0xFF);
        out[7] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, out, 8, data.length);
        // The CRC covers every byte except the two it is stored in.
        int crc = crc16(out, out.length - 2);
        out[out.length - 2] = (byte) (crc & 0xFF);
        out[out.length - 1] = (byte) ((crc >>> 8) & 0xFF);
        return out;
    }

    /** CRC-16 بـ poly 0x8408 (reflected) وبداية 0xFFFF. */
    public static int crc16(byte[] bytes, int length) {
        // Only the first length bytes are used; with length 0 the result is 0xFFFF. Each byte is
        // XORed into the low byte, then eight right shifts fold in the polynomial.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x0001) != 0) crc = (crc >>> 1) ^ 0x8408;
                else crc = crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }

    public final int[] readCounts() {
        byte[] d = exchangeEmpty(0x3C);
        int[] counts = new int[6];
        // A payload shorter than 18 bytes leaves all six counts at zero, so both loaders then
        // fetch nothing.
        if (d.length >= 18) {
            for (int i = 0; i < 6; i++) {
                int o = i * 3;
                // Each 3-byte field is read as first byte plus second byte shifted left 8 plus
                // third byte, e.g. 01 02 03 gives 1 + 512 + 3 = 516.
                counts[i] = (d[o] & 0xFF) + ((d[o + 1] & 0xFF) << 8) + (d[o + 2] & 0xFF);
            }
        }
        return counts; // [0]=مستخدمين, [4]=إجمالى الحركات
    }

    // ================= الواجهة الموحدة =================

    @Override
    public DeviceInfo getSyncState() throws Exception {
        ensureReady(); // يثبت الاتصال ويكتشف الـ device id مرة واحدة للسيشن كلها
        DeviceInfo info = new DeviceInfo();
        info.kind = Brand.ANVIZ;
        info.label = host;
        info.count = port;

        // Only printable ASCII is kept, and an empty result leaves the field as the new DeviceInfo
        // has it.
        String sn = AnvizClient.extractAscii(exchangeEmpty(0x46));
        if (sn.length() > 0) info.serialNumber = sn;
        String model = AnvizClient.extractAscii(exchangeEmpty(0x48));
        if (model.length() > 0) info.model = model;

        int[] counts = readCounts();
        info.maxCount = counts[0];
        info.minCount = counts[4]; // إجمالى الحركات

        // A reply carrying neither a serial number nor a model is rejected.
        if (info.model.length() == 0 && info.serialNumber.length() == 0)
            throw new Exception("الجهاز رد لكن من غير رقم مسلسل ولا نوع — يمكن المارك مش Anviz");
        return info;
    }

    @Override
    public List loadAll() {
        ensureReady();
        List result = new ArrayList();
        // The user total comes from count slot 0.
        int total = readCounts()[0];
        final int chunk = 12; // عدد المستخدمين في الطلب الواحد
        if (total > 0) {
            int start = 0;
            // أول طلب بعلامة 1، والباقى بعلامة 0
            for (int serial = 1; start < total; serial = 0) {
                // Each request is a flag byte (1 on the first, 0 afterwards) and a count of at
                // most 12, e.g. a total of 30 asks for 12, 12 and 6 when the device returns full
                // batches.
                byte[] d = exchange(0x42, new byte[]{(byte) serial, (byte) Math.min(chunk, total - start)});
                List batch = AnvizClient.parseUsers(d);
                result.addAll(batch);
                // Progress is the number of users actually parsed, so a short batch makes the next
                // request ask for the remainder.
                start += batch.size();
                if (batch.isEmpty()) break; // حماية من لوب لانهائى لو الجهاز رد ببيانات مش مظبوطة
            }
        }
        return result;
    }

    @Override
    public List loadRange(String fromDate, String toDate) {
        ensureReady();
        // الفلترة بالتاريخ بس (أول 10 حروف)
        if (fromDate.length() >= 10) fromDate = fromDate.substring(0, 10);
        // Both bounds are inclusive, and plain string comparison orders zero-padded YYYY-MM-DD
        // dates correctly.
        if (toDate.length() >= 10) toDate = toDate.substring(0, 10);

        // The record total comes from count slot 4; every record is read and the date filter is
        // applied locally.
        int total = readCounts()[4];
        List result = new ArrayList();
        final int chunk = 25; // عدد الحركات في الطلب الواحد
        if (total > 0) {
            int start = 0;
            // أول طلب بعلامة 1، والباقى بعلامة 0
            for (int serial = 1; start < total; serial = 0) {
                byte[] d = exchange(0x40, new byte[]{(byte) serial, (byte) Math.min(chunk, total - start)});
                List batch = AnvizClient.parseRecords(d);
                for (Object o : batch) {
                    AccessRecord r = (AccessRecord) o;
                    // Records whose date is not exactly 10 characters are dropped.
                    if (r.date.length() == 10
                            && r.date.compareTo(fromDate) >= 0
                            && r.date.compareTo(toDate) <= 0) {
                        result.add(r);
                    }
                }
                // Progress counts every parsed record, whether or not it passed the date filter.
                start += batch.size();
                if (batch.isEmpty()) break;
            }
        }
        return result;
    }

    @Override
    public String getDeviceId() throws Exception {
        ensureReady();
        byte[] d = exchangeEmpty(0x38);
        if (d.length < 6) throw new Exception("وقت الجهاز رجع ناقص");
        // The six bytes are the year offset from 2000, month, day, hour, minute and second, e.g.
        // 18 05 09 0E 1E 00 gives 2024-05-09T14:30:00.
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d",
                2000 + (d[0] & 0xFF), d[1] & 0xFF, d[2] & 0xFF,
                d[3] & 0xFF, d[4] & 0xFF, d[5] & 0xFF);
    }

    @Override
    public void clearDay(String value) {
        ensureReady();
        // Expects YYYY-MM-DD with optional THH:MM:SS at fixed positions; missing time parts become
        // 0, e.g. "2024-05-09T14:30" sends 24, 5, 9, 14, 30, 0. A value shorter than 10 characters
        // or with non-digits throws, and only the low 8 bits of each field are sent.
        int y = Integer.parseInt(value.substring(0, 4)) - 2000;
        int mo = Integer.parseInt(value.substring(5, 7));
        int d = Integer.parseInt(value.substring(8, 10));
        int h = value.length() >= 13 ? Integer.parseInt(value.substring(11, 13)) : 0;
        int mi = value.length() >= 16 ? Integer.parseInt(value.substring(14, 16)) : 0;
        int s = value.length() >= 19 ? Integer.parseInt(value.substring(17, 19)) : 0;
        exchange(0x39, new byte[]{(byte) y, (byte) mo, (byte) d, (byte) h, (byte) mi, (byte) s});
    }

    @Override
    public FingerprintDevice getSettings() {
        // Each method calls ensureReady itself, then talks through the outer client's connection.
        return new FingerprintDevice() {
            @Override
            public void connect(NamedAddress employee, String fingerTemplate, int privilege) throws UnsupportedEncodingException {
                ensureReady();
                // A count byte of 1 followed by a single 40-byte record from buildUserRecord.
                byte[] data = new byte[41]; // 1 + سجل 40 بايت
                data[0] = 0x01;
                System.arraycopy(AnvizClient.buildUserRecord(employee, fingerTemplate, privilege), 0, data, 1, 40);
                AnvizClient.sendCommand(AnvizClient.this, 0x73, data);
            }

            @Override
            public void removeUser(String pin) {
                ensureReady();
                // A PIN that is not a number becomes card id 0.
                long cardId = AnvizClient.parseCardId(pin);
                byte[] data = new byte[6];
                writeUInt40(data, 0, cardId);
                // The 5-byte id is followed by a 0xFF byte.
                data[5] = (byte) 0xFF;
                AnvizClient.sendCommand(AnvizClient.this, 0x4C, data);
            }

            @Override
            public void disconnect() {
                ensureReady();
                AnvizClient.sendEmptyCommand(AnvizClient.this, 0x5E);
            }

            @Override
            public void enrollFingerprint(String pin, int backupNumber) throws FingerprintDevice.DeviceException {
                ensureReady();
                // Three exchanges in a fixed order: 0x5C with flag 0, 0x5C with flag 1 returning
                // the template, then 0x45 storing it.
                long cardId = AnvizClient.parseCardId(pin);

                // 1) أمر 0x5C بعلامة 0
                byte[] startData = new byte[7];
                writeUInt40(startData, 0, cardId);
                startData[5] = 1;
                startData[6] = 0;
                AnvizClient.sendCommand(AnvizClient.this, 0x5C, startData);

                // 2) نفس الأمر بعلامة 1 بيرجّع قالب البصمة
                byte[] getData = new byte[7];
                writeUInt40(getData, 0, cardId);
                getData[5] = 1;
                getData[6] = 1;
                byte[] templateData = AnvizClient.sendCommand(AnvizClient.this, 0x5C, getData);
                // At least 338 bytes are required; anything beyond them is ignored.
                if (templateData.length < 338)
                    throw new FingerprintDevice.DeviceException("الجهاز رجّع قالب بصمة ناقص (" + templateData.length + " بايت) — جرّب تانى والبصمة على الإصبع بشكل أوضح");

                // 3) نبعت أول 338 بايت من القالب بعد الـ id والـ backup number
                byte[] templateRequest = new byte[344];
                writeUInt40(templateRequest, 0, cardId);
                // A negative backupNumber is clamped to 0, so the byte is the number plus one,
                // e.g. 0 sends 1 and 1 sends 2.
                templateRequest[5] = (byte) (Math.max(0, backupNumber) + 1);
                System.arraycopy(templateData, 0, templateRequest, 6, 338);
                AnvizClient.sendCommand(AnvizClient.this, 0x45, templateRequest);
            }
        };
    }

    /**
     * Layout: bytes 0-4 card id, 8-11 the low 32 bits of the timestamp big-endian (all 0xFF when
     * it is not positive), 12-31 the name, 32 and 33 set to 1, and byte 39 holding 3 when
     * privilege is positive and 1 otherwise; bytes 5-7 and 34-38 stay zero.
     */
    public static byte[] buildUserRecord(NamedAddress employee, String fingerTemplate, int privilege) throws UnsupportedEncodingException {
        // سجل المستخدم 40 بايت
        byte[] data = new byte[0x28];
        long cardId = AnvizClient.parseCardId(employee.address);
        writeUInt40(data, 0, cardId);
        if (employee.timestamp > 0) {
            data[8] = (byte) ((employee.timestamp >>> 24) & 0xFF);
            data[9] = (byte) ((employee.timestamp >>> 16) & 0xFF);
            data[10] = (byte) ((employee.timestamp >>> 8) & 0xFF);
            data[11] = (byte) (employee.timestamp & 0xFF);
        } else {
            data[8] = data[9] = data[10] = data[11] = (byte) 0xFF;
        }
        // الاسم UTF-16LE، أقصى 20 بايت
        byte[] nameBytes = employee.label == null ? new byte[0] : employee.label.getBytes("UTF-16LE");
        // UTF-16LE uses 2 bytes per unit, so at most 10 units of the name fit.
        int nameLen = Math.min(nameBytes.length, 20);
        System.arraycopy(nameBytes, 0, data, 12, nameLen);
        data[32] = 1;
        data[33] = 1;
        data[34] = 0;
        data[39] = (byte) (privilege > 0 ? 3 : 1);
        return data;
    }

    /** يحوّل الرقم لـ long، ويرجّع 0 لو مش رقم. */
    public static long parseCardId(String pin) {
        try {
            // Null or blank input throws NumberFormatException inside and yields 0.
            return Long.parseLong(pin == null ? "" : pin.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** يكتب قيمة 40-bit فى 5 بايت big-endian. */
    public static void writeUInt40(byte[] buffer, int offset, long v) {
        // Bits above 40 are dropped, e.g. 1234567890 (0x499602D2) becomes 00 49 96 02 D2; offset
        // plus 5 must fit in the buffer.
        buffer[offset] = (byte) ((v >>> 32) & 0xFF);
        buffer[offset + 1] = (byte) ((v >>> 24) & 0xFF);
        buffer[offset + 2] = (byte) ((v >>> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((v >>> 8) & 0xFF);
        buffer[offset + 4] = (byte) (v & 0xFF);
    }

    /** يقفل الاتصال. */
    @Override
    public void close() {
        try {
            // Safe to call repeatedly; deviceId is kept so the next ensureReady only reconnects.
            if (socket != null) socket.close();
        } catch (IOException ignored) { }
        socket = null;
        input = null;
        output = null;
    }

    // ================= المساعدات =================

    /**
     * سجل المستخدم 27 بايت: id (5 بايت)، قيمة 4 بايت عند 8، والاسم 10 بايت عند 11.
     */
    public static List parseUsers(byte[] d) {
        List out = new ArrayList();
        // The first payload byte is the record count; parsing stops early when a 27-byte record
        // would run past the end.
        if (d.length < 1) return out;
        int count = d[0] & 0xFF;
        int o = 1;
        for (int i = 0; i < count; i++) {
            if (o + 27 > d.length) break;
            NamedAddress u = new NamedAddress();
            // The 40-bit id is narrowed to int, so only its low 32 bits survive into index and
            // address.
            u.index = (int) readUnsigned(d, o, 5);
            u.address = String.valueOf(u.index);
            byte[] nameBytes = new byte[10];
            System.arraycopy(d, o + 11, nameBytes, 0, 10);
            u.label = AnvizClient.decodeText(nameBytes);
            u.timestamp = readUnsigned(d, o + 8, 4);
            out.add(u);
            o += 27;
        }
        return out;
    }

    /** سجل الحركة 14 بايت: id (5 بايت)، الوقت (4 بايت)، والحالة عند 10، كلها big-endian. */
    public static List parseRecords(byte[] d) {
        List out = new ArrayList();
        // The first payload byte is the record count, followed by 14-byte records; byte 9 of each
        // record is not read.
        if (d.length < 1) return out;
        int count = d[0] & 0xFF;
        int o = 1;
        for (int i = 0; i < count; i++) {
            if (o + 14 > d.length) break;
            AccessRecord r = new AccessRecord();
            r.userId = String.valueOf(AnvizClient.readUnsigned(d, o, 5));
            long time = readUnsigned(d, o + 5, 4);
            // الحالة: 0 دخول، 1 خروج، غير كده unknown
            r.statusCode = d[o + 10] & 0xFF;
            r.direction = r.statusCode == 0 ? "in" : r.statusCode == 1 ? "out" : "unknown";
            // الوقت بالثوانى من 2000-01-02 UTC
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // 946771200 is the Unix time of 2000-01-02 00:00 UTC, e.g. time 86400 gives 2000-01-03
            // 00:00:00; the date and time are UTC, not local.
            cal.setTimeInMillis((time + 946771200L) * 1000L);
            r.date = String.format(Locale.US, "%04d-%02d-%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            r.time = String.format(Locale.US, "%02d:%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            out.add(r);
            o += 14;
        }
        return out;
    }

    public static long readUnsigned(byte[] d, int o, int length) {
        long value = 0;
        // Big-endian; callers pass lengths 4 and 5, which always fit a long without turning it
        // negative.
        for (int i = 0; i < length; i++) value = (value << 8) | (d[o + i] & 0xFF);
        return value;
    }

    /** يفك النص ويشيل الحشو من آخره (0x00 و 0xFF والمسافات)، ويجرب GBK لو UTF-8 مانفعش. */
    public static String decodeText(byte[] bytes) {
        // Trailing 0x00, 0xFF and space bytes are dropped, e.g. 41 42 00 FF decodes to "AB".
        int end = bytes.length;
        while (end > 0) {
            byte b = bytes[end - 1];
            if (b != 0 && (b & 0xFF) != 0xFF && b != 0x20) break;
            end--;
        }
        if (end == 0) return "";
        byte[] trimmed = new byte[end];
        System.arraycopy(bytes, 0, trimmed, 0, end);

        String out = new String(trimmed, Charset.forName("UTF-8")).trim();
        // A replacement character means the bytes were not valid UTF-8; if GBK is unavailable the
        // UTF-8 result is kept.
        if (out.indexOf('\uFFFD') >= 0) {
            try { out = new String(trimmed, Charset.forName("GBK")).trim(); } catch (Exception ignored) { }
        }
        return out;
    }

    /** بيطلع حروف ASCII المطبوعة بس من رد الجهاز، ويقف عند أول 0 بعد النص. */
    public static String extractAscii(byte[] d) {
        // Non-printable bytes are skipped; a zero ends the scan only after some text, e.g. 00 41
        // 42 00 43 gives "AB".
        if (d == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            int c = b & 0xFF;
            if (c >= 0x20 && c < 0x7F) sb.append((char) c);
            else if (c == 0 && sb.length() > 0) break;
        }
        return sb.toString().trim();
    }

    /** يرمى أى استثناء من غير ما يتعلن فى توقيع الدالة. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so the compiler asks for no
        // declaration; the erased cast rethrows the original throwable. The return type lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
