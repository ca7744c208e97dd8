/*
 * Declares what a reader connection offers: connecting with an address, key and read timeout,
 * disconnecting, enrolling a user's finger, and removing a user. Enrollment reports failure
 * through DeviceException.
 */
package com.selrelio.zkreader;

import unnamed.NamedAddress;

/**
 * Operations on a fingerprint reader.
 */
public interface FingerprintDevice {

    void connect(NamedAddress address, String communicationKey, int readTimeoutMs) throws Exception;

    void disconnect() throws Exception;

    void enrollFingerprint(String userId, int fingerIndex) throws DeviceException;

    void removeUser(String userId) throws Exception;

    /** Failure reported by {@link #enrollFingerprint}. */
    class DeviceException extends Exception {
        public DeviceException(String message) { super(message); }
    }
}
