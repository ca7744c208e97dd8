/*
 * Loads the keystore key-spec classes (API 23 and later) before a key is generated, so a missing
 * class shows up inside the caller's guard, which then reports no key.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

public abstract class StrongBoxAttestor {
    public static void prepare() {
        KeyGenParameterSpec.class.getName();
    }
}
