/*
 * Turns a list of migration rows into one encrypted text line and back, using AES-GCM with a key
 * the caller supplies. encryptSnapshot serializes each row through RowCodec, one per line,
 * encrypts the joined text, and writes the header, IV and ciphertext separated by colons.
 * decryptSnapshot splits that form, checks the header, decrypts with the header as authenticated
 * data and parses the rows back. buildHeader and parseRowCount define the header that both
 * directions share. Every failure in either direction gives null rather than an exception.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public abstract class SnapshotCrypto {
    /**
     * For two rows exported at 1000 the output has the form
     * "ZKSNAP1|rows=2|when=1000:<iv>:<ciphertext>"; any exception while serializing or encrypting
     * makes the result null.
     */
    public static String encryptSnapshot(javax.crypto.SecretKey secretKey, List rows, long exportedAt) {
        if (secretKey == null || rows == null) {
            return null;
        }
        try {
            StringBuilder plain = new StringBuilder();
            Iterator iterator = rows.iterator();
            while (iterator.hasNext()) {
                plain.append(RowCodec.serializeRow((MigrationRules.MigrationRow)iterator.next())).append('\n');
            }
            // A fresh random 12-byte IV is drawn on every call, because GCM must never reuse an IV
            // with the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE, and doFinal appends the 128-bit tag to the
            // ciphertext.
            cipher.init(1, secretKey, new javax.crypto.spec.GCMParameterSpec(128, iv));
            // The header is authenticated but stored in clear text
            cipher.updateAAD(SnapshotCrypto.buildHeader(rows.size(), exportedAt).getBytes("UTF-8"));
            byte[] ciphertext = cipher.doFinal(plain.toString().getBytes("UTF-8"));
            // The header is rebuilt from the same values used for the AAD, so the clear-text
            // prefix matches the authenticated bytes exactly.
            return SnapshotCrypto.buildHeader(rows.size(), exportedAt) + ":" + SnapshotCrypto.toBase64(iv) + ":" + SnapshotCrypto.toBase64(ciphertext);
        }
        catch (Throwable error) {
            return null;
        }
    }

    public static List decryptSnapshot(javax.crypto.SecretKey secretKey, String text) {
        from:
        {
            if (secretKey == null || text == null) {
                return null;
            }
            try {
                // The header holds no colon, so a well-formed snapshot splits into exactly three
                // parts; anything else falls through to null.
                String[] p = text.trim().split(":");
                if (p.length != 3) break from;
                if (!p[0].startsWith("ZKSNAP1|")) break from;
                // A header without "rows=" gives -1, which is rejected below; a non-numeric count
                // throws and is caught as null.
                int expectedRows = SnapshotCrypto.parseRowCount(p[0]);
                byte[] iv = SnapshotCrypto.fromBase64(p[1]);
                byte[] ciphertext = SnapshotCrypto.fromBase64(p[2]);
                if (iv == null || ciphertext == null) return null;
                if (expectedRows < 0) return null;
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(2, secretKey, new javax.crypto.spec.GCMParameterSpec(128, iv));
                // The header is fed back as AAD exactly as read, so any edit to its row count or
                // timestamp fails the tag check in doFinal and yields null.
                cipher.updateAAD(p[0].getBytes("UTF-8"));
                byte[] plaintext = cipher.doFinal(ciphertext);
                String text2 = new String(plaintext, "UTF-8");
                ArrayList<MigrationRules.MigrationRow> rows = new ArrayList<MigrationRules.MigrationRow>();
                for (String line : text2.split("\n")) {
                    // An empty snapshot decrypts to empty text, which split returns as one empty
                    // string; skipping it yields zero rows.
                    if (line.length() == 0) continue;
                    MigrationRules.MigrationRow row = RowCodec.parseRow(line);
                    if (row == null) {
                        return null;
                    }
                    rows.add(row);
                }
                // The parsed count must equal the header's count, so a header with rows=3 and two
                // parsed lines gives null.
                if (rows.size() == expectedRows) return rows;
                return null;
            }
            catch (Throwable throwable) {
                return null;
            }
        }
        return null;
    }

    public static String buildHeader(int rows, long exportedAt) {
        return "ZKSNAP1|rows=" + rows + "|when=" + exportedAt;
    }

    /**
     * Returns the number after the first "rows=" part, so "ZKSNAP1|rows=5|when=9" gives 5.
     */
    public static int parseRowCount(String header) {
        String[] parts = header.split("\\|");
        int i = 0;
        int n = parts.length;
        while (i < n) {
            if (parts[i].startsWith("rows=")) {
                return Integer.parseInt(parts[i].substring(5));
            }
            ++i;
        }
        return -1;
    }

    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] fromBase64(String value) {
        try {
            return Base64.getDecoder().decode(value);
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    public static interface KeyProvider {
        public javax.crypto.SecretKey getKey();
    }

}
