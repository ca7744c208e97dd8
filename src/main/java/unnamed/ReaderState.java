/*
 * Holds one process-wide integer state; volatile makes each write visible to other threads.
 */
package unnamed;

public abstract class ReaderState {

    public static volatile int state;
}
