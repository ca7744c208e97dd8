/*
 * Supplies the AES key for snapshot encryption from the Android keystore and creates it under a
 * fixed alias on first use. getKey and hasKey both go through loadOrCreateKey, so even the hasKey
 * check can generate the key. Any exception, or an API level below 23, gives null.
 */
package unnamed;

import java.security.Key;
import java.security.KeyStore;

public final class SnapshotKeyStore implements SnapshotCrypto.KeyProvider {
    public static boolean hasKey() {
        return SnapshotKeyStore.loadOrCreateKey() != null;
    }

    @Override
    public javax.crypto.SecretKey getKey() {
        return SnapshotKeyStore.loadOrCreateKey();
    }

    public static javax.crypto.SecretKey loadOrCreateKey() {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Key existing = ks.getKey("zkreader-snapshot-v1", null);
            if (existing instanceof javax.crypto.SecretKey) {
                return (javax.crypto.SecretKey)existing;
            }
            javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
            StrongBoxAttestor.prepare();
            // The key is limited to GCM without padding at 256 bits, which matches the
            // "AES/GCM/NoPadding" transformation that SnapshotCrypto uses.
            generator.init(KeySpecs.newBuilder("zkreader-snapshot-v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            return generator.generateKey();
        }
        catch (Throwable error) {
            return null;
        }
    }
}
