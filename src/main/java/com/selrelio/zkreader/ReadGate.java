/*
 * Holds the flags for one read cycle. start() enables claiming, tryAcquire marks a request as
 * pending, and the first claimRead after start() consumes the one claim and clears pending. After
 * that, neither tryAcquire nor claimRead has any effect.
 */
package com.selrelio.zkreader;

/**
 * Tracks a single read: once started, the first claim decides whether a
 * read happens and every later claim does nothing.
 */
public final class ReadGate {
  public enum ReadAction {
    /** No read is started. */
    NOTHING,
    /** A read should be started. */
    READ
  }

  public boolean started;
  public boolean claimed;
  public boolean pending;

  public void start() {
    started = true;
  }

  public boolean isClaimed() {
    return claimed;
  }

  public boolean isPending() {
    return pending;
  }

  /** Arms one pending read. Returns false if already pending or already claimed. */
  public boolean tryAcquire() {
    if (claimed || pending) {
      return false;
    }
    pending = true;
    return true;
  }

  /**
   * Claims the read once after start() and clears the pending flag;
   * returns NOTHING before start() and on every later call.
   */
  public ReadAction claimRead(boolean readingAvailable) {
    if (claimed || !started) {
      return ReadAction.NOTHING;
    }
    claimed = true;
    pending = false;
    // The claim is consumed even when reading is unavailable, so a later call with availability
    // true still returns NOTHING.
    return readingAvailable ? ReadAction.READ : ReadAction.NOTHING;
  }
}
