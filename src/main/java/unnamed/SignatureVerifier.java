/*
 * Compares the SHA-256 of the running app's signing certificate with a fixed lowercase hex
 * constant and returns an Arabic warning on mismatch. getSignatureSha256 tries the API 28
 * signing-info calls first, then the older signatures field. sha256Hex turns the digest into 64
 * lowercase hex characters. If no fingerprint can be read, the result is an empty string, the same
 * as a match.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * Application-level signing-certificate SHA-256 verifier.
 *
 * {@link #getForeignSignatureWarning} is non-empty only when the running
 * APK's certificate fingerprint could be read and differs from the
 * release fingerprint.
 */
public abstract class SignatureVerifier {

    /**
     * SHA-256 of the release signing certificate.
     */
    private static final String EXPECTED_CERT_SHA256 =
        "788725a2bc5388fe8334168dda9bf900c6b696c01e99124d1890b5680f818b4f";

    /**
     * The operator-facing warning string. Empty if the signature matches or
     * could not be read.
     */
    public static String getForeignSignatureWarning(Context ctx) {
        // An unreadable fingerprint produces no warning, so an empty result can mean either a
        // match or unknown.
        String running = getSignatureSha256(ctx);
        if (running == null || running.length() == 0) {
            return "";
        }
        // The comparison ignores case, so an uppercase hex fingerprint still matches.
        if (EXPECTED_CERT_SHA256.equalsIgnoreCase(running)) {
            return "";
        }
        return "النسخة دي موقّعة بمفتاح تاني غير مفتاح NORTHWIND GATEKEEPER، فمش هتشتغل.\n"
             + "نزّل النسخة الأصلية من الرابط اللي جالك من كريم، ومتستخدمش نسخة من مصدر تاني.";
    }

    /**
     * Lowercase SHA-256 of the running APK signing certificate. Empty
     * string when it can't be read.
     */
    public static String getSignatureSha256(Context ctx) {
        PackageManager pm;
        String pkg;
        try {
            pm = ctx.getPackageManager();
            pkg = ctx.getPackageName();
        } catch (Throwable t) {
            return "";
        }
        // On API 28 and later the signing-info path is tried first; any failure or empty result
        // continues to the older path below.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo != null) {
                    // Only the first certificate in each array is hashed; the signing history is
                    // consulted only if the current signers give nothing.
                    Signature[] sigs = pi.signingInfo.getApkContentsSigners();
                    if (sigs != null && sigs.length > 0) {
                        String h = sha256Hex(sigs[0].toByteArray());
                        if (h.length() > 0) return h;
                    }
                    sigs = pi.signingInfo.getSigningCertificateHistory();
                    if (sigs != null && sigs.length > 0) {
                        String h = sha256Hex(sigs[0].toByteArray());
                        if (h.length() > 0) return h;
                    }
                }
            } catch (Throwable ignored) {
                // بيجرّب الطريقة القديمة تحت
            }
        }
        try {
            // This older lookup also runs on API 28 and later whenever the code above returned
            // nothing.
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (pi.signatures != null && pi.signatures.length > 0) {
                return sha256Hex(pi.signatures[0].toByteArray());
            }
        } catch (Throwable ignored) {
            // أي exception بيرجع سلسلة فاضية
        }
        return "";
    }

    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (int i = 0; i < hash.length; i++) {
                int v = hash[i] & 0xFF;
                // Each byte becomes exactly two hex digits: 0x0A gives "0" plus "a", so the output
                // is 64 characters for SHA-256.
                if (v < 16) hex.append('0');
                hex.append(Integer.toHexString(v));
            }
            return hex.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
