/*
 * Keeps one current token under the object's lock. issue replaces any earlier token with the next
 * counter value and clears the consumed flag, release resets the token to 0, and tryConsume marks
 * it used. isCurrent rejects 0 outright, so after a release no token matches until the next issue.
 */
package unnamed;

// Hands out tokens; only the latest token is valid and it can be consumed once
public final class TokenGate {
    public long counter;
    public long token;
    public boolean consumed;

    public synchronized long issue() {
        this.counter = this.counter + 1L;
        this.token = this.counter;
        this.consumed = false;
        return this.token;
    }

    public synchronized boolean isCurrent(long t) {
        return t != 0L && t == this.token;
    }

    public synchronized boolean tryConsume(long t) {
        if (this.isCurrent(t) && !this.consumed) {
            this.consumed = true;
            return true;
        }
        return false;
    }

    public synchronized boolean isConsumed(long t) {
        return this.isCurrent(t) && this.consumed;
    }

    public synchronized void release(long t) {
        if (this.isCurrent(t)) {
            // The token is cleared only when t matches, so a release from an older token cannot
            // drop a newer one.
            this.token = 0L;
            this.consumed = false;
        }
    }

    public synchronized boolean isHeld() {
        return this.token != 0L && this.consumed;
    }
}
