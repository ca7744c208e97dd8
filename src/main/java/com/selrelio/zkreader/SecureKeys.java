/*
 * Encrypts the names PunchHistoryDb stores, with the Keystore key that LockStore seals with. A
 * value in encrypted form carries LockStore's "k1:" prefix. Where the Keystore gives no key,
 * isAvailable is false and the database keeps its plaintext table.
 */
package com.selrelio.zkreader;

import unnamed.LockStore;

public abstract class SecureKeys {
    private static final String PREFIX = "k1:";

    public static boolean isAvailable() {
        return LockStore.seal("") != null;
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /** Null when the value cannot be encrypted. */
    public static String encrypt(String plain) {
        return LockStore.seal(plain);
    }

    public static String decrypt(String stored) {
        return LockStore.unseal(stored);
    }

    /** Null when an encrypted value cannot be read back. */
    public static String decryptForDisplay(String stored) {
        String plain = LockStore.unseal(stored);
        return isEncrypted(stored) && plain.length() == 0 ? null : plain;
    }
}
