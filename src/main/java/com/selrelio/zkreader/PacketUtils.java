/*
 * Decodes reply packets: an 8-byte header of four little-endian 16-bit fields (reply code,
 * command, session, reply id), followed by a payload copied from the remaining n - 8 bytes. n of
 * exactly 8 gives an empty payload.
 */
package com.selrelio.zkreader;

public abstract class PacketUtils {
    public static DeviceSession.ZkPacket parsePacket(byte bytes[], int n) {
        if (bytes == null || n < 8 || n > bytes.length) return null;
        DeviceSession.ZkPacket response = new DeviceSession.ZkPacket();
        response.replyCode = readUInt16(bytes, 0);
        response.command = readUInt16(bytes, 2);
        response.session = readUInt16(bytes, 4);
        response.replyId = readUInt16(bytes, 6);
        byte payload[] = new byte[n - 8];
        response.data = payload;
        System.arraycopy(bytes, 8, payload, 0, payload.length);
        return response;
    }

    public static int readUInt16(byte bytes[], int offset) {
        // Low byte first: bytes 0x34, 0x12 give 0x1234 (4660).
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    public static boolean sameLow16(int n, int n2) {
        // Compares only the low 16 bits, so 0x10005 and 5 match.
        return (n & 0xFFFF) == (n2 & 0xFFFF);
    }
}
