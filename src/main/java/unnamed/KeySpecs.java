/*
 * Wraps the KeyGenParameterSpec.Builder constructor so callers get a builder for an alias and a
 * bit mask of purposes.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/* Creates KeyGenParameterSpec builders for Android Keystore keys. */
public abstract class KeySpecs {
    public static KeyGenParameterSpec.Builder newBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
