/*
 * Returns a new, unconfigured platform BiometricPrompt builder for the given context; the class
 * exists only from API 28.
 */
package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public abstract class BiometricPromptFactory {

    public static BiometricPrompt.Builder createBiometricBuilder(Context c) {
        return new BiometricPrompt.Builder(c);
    }
}
