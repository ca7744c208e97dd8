/*
 * Serializes device operations across threads with one fair lock and opens the scanner callback
 * only on the outermost entry. acquire waits up to 3 seconds and counts nested entries in depth.
 * On the first entry it starts the callback and pauses 700 ms, unless the callback is already
 * marked opened within timeoutMs. release decrements depth and, on the last exit, stops and closes
 * the callback unless the callback reports busy. Each acquire needs a matching release on the same
 * thread, because release does nothing on a thread that does not hold the lock.
 */
package com.selrelio.zkreader;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * قفل إعادة الدخول لعمليات الجهاز: أول دخول بيشغّل الـ callback
 * وآخر خروج بيوقفه.
 */
public abstract class ScannerGate {

    public interface ScannerCallback {
        void pause(long millis);

        void close();

        void stop();

        void start();

        boolean isBusy();
    }

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order.
     */
    public static final ReentrantLock lock = new ReentrantLock(true);

    /** عداد الدخول المتكرر (لو نفس الخيط دخل أكتر من مرة من غير ما يطلع). */
    public static int depth;

    /** الـ callback اتشغّل إمتى وهل لسه شغال (بيتعدل جوه القفل). */
    public static boolean opened;
    public static long openedAt;

    public static volatile boolean active;
    public static volatile ScannerCallback callback;
    public static long timeoutMs = 120000L;

    public static void setCallback(ScannerCallback cb) {
        callback = cb;
    }

    public static void acquire() {
        boolean locked = false;
        try {
            locked = lock.tryLock(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and locked stays false, so an interrupted wait ends
            // in the same exception as a timeout.
            Thread.currentThread().interrupt();
        }
        if (!locked) {
            throw new IllegalStateException("الجهاز مشغول بعملية تانية — استنى ثانية وجرب");
        }
        boolean shouldStop = false;
        ScannerCallback cb = null;
        // لو الـ callback رمى استثناء، لازم نعكس depth اللي زدناه ونفك القفل.
        try {
            depth++;
            // Only the outermost entry touches the callback; nested entries by the holding thread
            // just raise depth.
            if (depth <= 1) {
                active = true;
                cb = callback;
                // An open state older than timeoutMs is treated as stale: opened at t and acquired
                // again at t + 150000 ms gives 150000 > 120000, so the callback is started again.
                if (opened && (System.currentTimeMillis() - openedAt) > timeoutMs) {
                    opened = false;
                }
                if (cb != null && !opened) {
                    opened = true;
                    shouldStop = true;
                    openedAt = System.currentTimeMillis();
                    cb.start();
                    cb.pause(700);
                }
            }
        } catch (RuntimeException e) {
            // Undoes this entry's depth step. If this call had opened the callback, it stops and
            // closes it, then unlocks and rethrows so the lock is not left held.
            depth--;
            if (depth == 0) {
                active = false;
                if (shouldStop) {
                    opened = false;
                    if (cb != null) {
                        cb.stop();
                        cb.close();
                    }
                }
            }
            lock.unlock();
            throw e;
        }
    }

    public static void release() {
        if (!lock.isHeldByCurrentThread()) {
            return;
        }
        try {
            if (depth > 0) {
                depth--;
            }
            if (depth > 0) {
                return;
            }
            active = false;
            ScannerCallback cb = callback;
            // When the callback is busy, opened stays true, so a later acquire within timeoutMs
            // does not start it again.
            if (cb != null && !cb.isBusy()) {
                opened = false;
                cb.stop();
                cb.close();
            }
        } finally {
            lock.unlock();
        }
    }

}
