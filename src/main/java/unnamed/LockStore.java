/*
 * Keeps the app lock in private shared preferences: a random salt, the PIN hash sealed with an
 * AES-GCM key held in the Android Keystore, a biometric flag, a relock timeout and the time the
 * app last went to the background. setPassword hashes and then seals; checkPassword unseals,
 * hashes the PIN with the stored salt and compares through SecurityUtils.constantTimeEquals.
 * markBackground and shouldRelock work as a pair through lock_last_bg, and both do nothing unless
 * a hash is stored. seal and unseal share one Keystore alias, whose key getOrCreateKey creates on
 * first use.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/*
 * App lock settings: the salted PIN hash (sealed with a Keystore key),
 * the biometric switch and the relock timeout.
 */
public abstract class LockStore {

    /**
     * Every lock key in this class is read from and written to this one preferences file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
    }

    /**
     * Only checks that a hash string is stored, without unsealing it, so an unreadable seal still
     * counts as a lock.
     */
    public static boolean hasLock(Context context) {
        String hash = getPrefs(context).getString("lock_hash", "");
        return hash.length() > 0;
    }

    public static boolean isBiometricEnabled(Context context) {
        return getPrefs(context).getBoolean("lock_biometric", false);
    }

    public static void setBiometricEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("lock_biometric", enabled).apply();
    }

    /**
     * Returns false without touching preferences when the PIN is invalid, hashing gives an empty
     * string or sealing fails, so an existing lock survives a failed change. Each call makes a
     * fresh 16-byte salt.
     */
    public static boolean setPassword(Context context, String pin) {
        if (!SecurityUtils.isValidPin(pin)) return false;
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltStr = Base64.encodeToString(salt, Base64.NO_WRAP);
        String hash = SecurityUtils.hashPassword(pin, salt);
        if (hash.length() == 0) return false;
        String stored = seal(hash);
        if (stored == null) return false; // refuse rather than store in cleartext
        // Salt and hash are written in one edit, so they are replaced together.
        getPrefs(context).edit()
            .putString("lock_salt", saltStr)
            .putString("lock_hash", stored)
            .apply();
        return true;
    }

    public static boolean checkPassword(Context context, String pin) {
        String saltStr = getPrefs(context).getString("lock_salt", "");
        // An unreadable seal unseals to empty and fails the check below, just like having no lock.
        String stored = unseal(getPrefs(context).getString("lock_hash", ""));
        if (saltStr.length() == 0 || stored.length() == 0 || pin == null) return false;
        byte[] salt;
        try {
            // Bad Base64 in the stored salt is caught and treated as a failed check.
            salt = Base64.decode(saltStr, Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return false;
        }
        String expected = SecurityUtils.hashPassword(pin, salt);
        return SecurityUtils.constantTimeEquals(stored, expected);
    }

    /**
     * lock_relock_min is not removed, so the chosen timeout survives removing the lock.
     */
    public static void clearLock(Context context) {
        getPrefs(context).edit()
            .remove("lock_hash")
            .remove("lock_salt")
            .remove("lock_biometric")
            .remove("lock_last_bg")
            .apply();
    }

    /* Records when the app went to the background, if a lock is set. */
    public static void markBackground(Context context) {
        if (!hasLock(context)) return;
        getPrefs(context).edit()
            .putLong("lock_last_bg", System.currentTimeMillis())
            .apply();
    }

    /* True when a lock is set and the relock timeout has passed since going to the background. */
    public static boolean shouldRelock(Context context) {
        if (!hasLock(context)) return false;
        // Stays 0 before any background event or after clearLastBackground; hasCooldownElapsed
        // decides what that means.
        long left = getPrefs(context).getLong("lock_last_bg", 0L);
        return SecurityUtils.hasCooldownElapsed(left, System.currentTimeMillis(), getRelockMillis(context));
    }

    /* Relock timeout, clamped to 1..60 minutes. */
    public static long getRelockMillis(Context context) {
        int minutes = getPrefs(context).getInt("lock_relock_min", 2);
        if (minutes < 1) minutes = 1;
        if (minutes > 60) minutes = 60;
        // Multiplying by long literals keeps the result a long; the default of 2 minutes gives
        // 120000 ms.
        return minutes * 60L * 1000L;
    }

    public static int getRelockMinutes(Context context) {
        // Goes through getRelockMillis so the clamp applies; a stored 90 comes back as 60.
        return (int) (getRelockMillis(context) / 60000L);
    }

    public static void setRelockMinutes(Context context, int minutes) {
        // Clamped the same way before storing, so 0 is saved as 1 and 90 as 60.
        if (minutes < 1) minutes = 1;
        if (minutes > 60) minutes = 60;
        getPrefs(context).edit()
            .putInt("lock_relock_min", minutes)
            .apply();
    }

    public static void clearLastBackground(Context context) {
        // Sets the timestamp to 0 instead of removing the key.
        getPrefs(context).edit()
            .putLong("lock_last_bg", 0L)
            .apply();
    }

    private static final String VAULT_ALIAS = "zkreader_lock";
    private static final String SEALED_PREFIX = "k1:";
    private static final int IV_LENGTH = 12;          // GCM IV length
    /**
     * GCM tag length in bytes; unseal multiplies it by 8 because GCMParameterSpec takes bits.
     */
    private static final int TAG_LENGTH = 16;

    /* Encrypts with the Keystore key; returns null when that is not possible. */
    public static String seal(String plain) {
        // KeyGenParameterSpec needs API 23, so older devices get null here and setPassword refuses
        // to store a PIN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider creates a new random IV for each seal.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();                 // stored ahead of the ciphertext
            byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] blob = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(body, 0, blob, iv.length, body.length);
            // Stored form: the prefix, then Base64 of the IV followed by the ciphertext with the
            // tag appended.
            return SEALED_PREFIX + Base64.encodeToString(blob, Base64.NO_WRAP);
        } catch (Throwable ignored) {
            System.out.println("lock: sealing refused: " + ignored);
            return null;
        }
    }

    /* Decrypts a sealed value; values without the prefix are returned as they are. */
    public static String unseal(String stored) {
        if (stored == null || !stored.startsWith(SEALED_PREFIX)) {
            return stored == null ? "" : stored;
        }
        try {
            // Reverses seal: the first 12 bytes are the IV and the rest goes to doFinal. doFinal
            // also checks the tag, so an altered or foreign value throws and ends as an empty
            // string.
            byte[] blob = Base64.decode(stored.substring(SEALED_PREFIX.length()), Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(blob, 0, iv, 0, IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                    new GCMParameterSpec(TAG_LENGTH * 8, iv));
            byte[] out = cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH);
            return new String(out, "UTF-8");
        } catch (Throwable ignored) {
            return "";  // unreadable seal counts as no stored hash
        }
    }

    /**
     * Returns the key already stored under the alias. Only when none exists does it generate a
     * 256-bit AES key limited to GCM with no padding, for encrypting and decrypting.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(VAULT_ALIAS, null);
        // An entry under the alias that is not a SecretKey fails this test and leads to generating
        // a new key.
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(KeySpecs.newBuilder(VAULT_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }
}
