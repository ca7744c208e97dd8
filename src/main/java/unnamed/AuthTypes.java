/*
 * Maps a numeric verify type to an Arabic display label or to an English key; 1, 2 and 0 are
 * known, and any other value falls back to its number.
 */
package unnamed;

public abstract class AuthTypes {

    public static String authTypeLabel(int verifyType) {
        if (verifyType == 1) {
            return "بصمة";
        }
        if (verifyType == 2) {
            return "كارت";
        }
        if (verifyType == 0) {
            return "باسورد";
        }
        return "طريقة " + verifyType;
    }

    public static String authTypeKey(int verifyType) {
        if (verifyType == 1) {
            return "finger";
        }
        if (verifyType == 2) {
            return "card";
        }
        if (verifyType == 0) {
            return "password";
        }
        return String.valueOf(verifyType);
    }
}
