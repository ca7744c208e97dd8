/*
 * Supplies Arabic messages for the read button and a cooldown test that decides when a running
 * read attempt counts as stale.
 */
package unnamed;

// رسايل عربي لزرار قراءة.
public abstract class ReadMessages {

    public static boolean isCooldownElapsed(long lastAttemptAt, long nowMillis, long cooldownMillis) {
        // Zero or negative lastAttemptAt means no attempt and gives false; last 1000, now 31000
        // and cooldown 30000 give true because the gap reaches the cooldown.
        return lastAttemptAt > 0 && nowMillis - lastAttemptAt >= cooldownMillis;
    }

    public static String attemptRunningMessage(long elapsedSeconds) {
        return "قراءة: المحاولة ما بدأتش — فيه عملية شغالة من " + elapsedSeconds + " ثانية. لو دي معلّقة هتتفك لوحدها بعد 30 ثانية.";
    }

    public static String attemptExpiredMessage() {
        return "قراءة: المحاولة اللي كانت شغالة عدّت 30 ثانية من غير رد — فكيت الزرار. دوس «قراءة» تاني.";
    }

    public static String duplicateReadMessage(String ip, int port) {
        return "قراءة: دوسة · " + ip + ":" + port;
    }
}
