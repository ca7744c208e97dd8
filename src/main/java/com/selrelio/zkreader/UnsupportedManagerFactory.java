/*
 * Supplies a FingerprintDevice for devices whose user operations are not supported. Each of the four
 * overridden methods throws FingerprintDevice.DeviceException with a user-facing message instead of
 * contacting a device. The device argument is never read, so every device passed gets the same
 * behavior.
 */
package com.selrelio.zkreader;

import unnamed.NamedAddress;

public abstract class UnsupportedManagerFactory {
    /**
     * بيرجع مدير عمليات كل عملياته بتفشل بـ UserOperationException
     * برسالة واضحة.
     */
    public static FingerprintDevice unsupportedManager(final AttendanceDataSource device) {
        // Returning a real manager object instead of null means callers need no null check and see
        // the failure as a DeviceException from the call itself.
        return new FingerprintDevice() {
            @Override
            public void connect(NamedAddress device_, String name, int role) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("إضافة شخص على الجهاز ده مش مدعومة في النسخة دى.");
            }

            @Override
            public void removeUser(String userId) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("حذف شخص من الجهاز ده مش مدعوم في النسخة دى.");
            }

            @Override
            public void disconnect() throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("فتح الباب على الجهاز ده مش مدعوم في النسخة دى.");
            }

            @Override
            public void enrollFingerprint(String userId, int finger) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("تسجيل البصمة على الجهاز ده لازم يتم من شاشة الجهاز نفسه.");
            }
        };
    }
}
