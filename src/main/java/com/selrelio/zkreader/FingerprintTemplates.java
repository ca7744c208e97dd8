/*
 * Splits a raw template packet from the device into per-finger records, each tagged with the
 * SHA-256 hex of its data. findConflicts then groups those records by hash and reports identical
 * template data held by two different users. fillConflictNames adds display names to those
 * reports, so it runs after findConflicts. The lists are untyped, and a wrong element type throws
 * ClassCastException.
 */
package com.selrelio.zkreader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FingerprintTemplates {
    /**
     * One parsed record: userId and fingerId come from its header, and hash is the lowercase hex
     * digest of data, or empty if hashing failed.
     */
    public static class Template {
        public int userId;
        public int fingerId;
        public boolean valid;
        public byte[] data;
        public String hash = "";
    }

    /**
     * Pairs the first-seen owner of a hash with a later, different user; both names stay empty
     * until fillConflictNames fills them.
     */
    public static class TemplateConflict {
        public int firstUserId;
        public int secondUserId;
        public int firstFingerId;
        public int secondFingerId;
        public int dataLength;
        public String firstName = "";
        public String secondName = "";
    }

    /**
     * The packet starts with a 4-byte little-endian total, then records whose 2-byte little-endian
     * size includes their 6-byte header; null or shorter than 6 bytes yields an empty list.
     */
    public static List parseTemplates(byte[] packet) {
        List raw = new ArrayList();
        if (packet == null || packet.length < 6) return raw;

        long total = (packet[0] & 0xFFL)
                | ((packet[1] & 0xFFL) << 8)
                | ((packet[2] & 0xFFL) << 16)
                | ((packet[3] & 0xFFL) << 24);

        int offset = 4;
        while (offset + 6 <= packet.length && (total > 0 || total == 0)) {
            // Example: bytes 0x10 0x02 give size 0x0210 = 528, leaving 522 data bytes.
            int size = (packet[offset] & 0xFF) | ((packet[offset + 1] & 0xFF) << 8);
            // A zero size or a record running past the packet end stops parsing and returns what
            // was parsed so far.
            if (size <= 0 || offset + size > packet.length) return raw;

            Template t = new Template();
            t.userId = (packet[offset + 2] & 0xFF) | ((packet[offset + 3] & 0xFF) << 8);
            t.fingerId = packet[offset + 4] & 0xFF;
            t.valid = packet[offset + 5] != 0;
            t.data = new byte[size - 6];
            System.arraycopy(packet, offset + 6, t.data, 0, t.data.length);
            t.hash = sha256Hex(t.data);
            raw.add(t);

            // Parsing ends once the declared total is used up, even if bytes remain.
            total -= size;
            if (total <= 0) break;
            offset += size;
        }
        return raw;
    }

    /**
     * Returns 64 lowercase hex characters; any exception returns "", which findConflicts skips.
     */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the first template per hash is kept; each later match from another userId is reported
     * against that first one.
     */
    public static List findConflicts(List raw) {
        List conflicts = new ArrayList();
        if (raw == null) return conflicts;
        Map seen = new HashMap();
        for (Object object : raw) {
            Template t = (Template) object;
            if (t == null || !t.valid || t.data == null || t.data.length == 0 || t.hash.length() == 0) continue;
            Template previous = (Template) seen.get(t.hash);
            if (previous == null) {
                seen.put(t.hash, t);
                continue;
            }
            // Duplicates within one user are not conflicts.
            if (previous.userId == t.userId) continue;

            TemplateConflict c = new TemplateConflict();
            c.firstUserId = previous.userId;
            c.secondUserId = t.userId;
            c.firstFingerId = previous.fingerId;
            c.secondFingerId = t.fingerId;
            c.dataLength = t.data.length;
            conflicts.add(c);
        }
        return conflicts;
    }

    /**
     * Lookups box the int ids, so the map must be keyed by Integer; missing names become "".
     */
    public static void fillConflictNames(List conflicts, Map namesByUserId) {
        if (conflicts == null || namesByUserId == null) return;
        for (Object object : conflicts) {
            TemplateConflict c = (TemplateConflict) object;
            String first = (String) namesByUserId.get(c.firstUserId);
            String second = (String) namesByUserId.get(c.secondUserId);
            c.firstName = first == null ? "" : first;
            c.secondName = second == null ? "" : second;
        }
    }
}
