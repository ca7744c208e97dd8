/*
 * Tracks one session at a time under the object's lock. openSession refuses a second open until
 * closeSession has run, a null name is stored as empty, and openCount counts successful opens.
 */
package unnamed;

/**
 * حالة جلسة واحدة: مفتوحة ولا لأ، واسمها، وعدد مرات الفتح.
 */
public final class SessionState {

    public boolean open;
    public String sessionName = "";
    public int openCount;

    /**
     * بيفتح جلسة جديدة. لو فيه جلسة مفتوحة بالفعل بيرمي IllegalStateException
     * برسالة عربي بتقول إن مفيش جلسة تانية لحد ما تتقفل دي.
     */
    public synchronized void openSession(String name) {
        if (open) {
            throw new IllegalStateException(
                "جلسة " + sessionName + " لسه مفتوحة — مفيش جلسة تانية قبل ما تتقفل");
        }
        open = true;
        sessionName = name == null ? "" : name;
        // closeSession never resets this count, so it keeps growing across sessions.
        openCount++;
    }

    public synchronized void closeSession() {
        // Closing doesn't check whether a session was open, so calling it twice has no further
        // effect.
        open = false;
        sessionName = "";
    }
}
