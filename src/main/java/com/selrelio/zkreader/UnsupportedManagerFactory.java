/*
 * Supplies a UserManager for devices whose user operations are not supported. Each of the four
 * overridden methods throws UserOperationException with a user-facing message instead of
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
    public static UserManager unsupportedManager(final Device device) {
        // Returning a real manager object instead of null means callers need no null check and see
        // the failure as a UserOperationException from the call itself.
        return new UserManager() {
            @Override
            public void connect(NamedAddress device_, String name, int role) throws UserManager.UserOperationException {
                throw new UserManager.UserOperationException("إضافة شخص على الجهاز ده مش مدعومة في النسخة دى.");
            }

            @Override
            public void removeUser(String userId) throws UserManager.UserOperationException {
                throw new UserManager.UserOperationException("حذف شخص من الجهاز ده مش مدعوم في النسخة دى.");
            }

            @Override
            public void disconnect() throws UserManager.UserOperationException {
                throw new UserManager.UserOperationException("فتح الباب على الجهاز ده مش مدعوم في النسخة دى.");
            }

            @Override
            public void enrollFingerprint(String userId, int finger) throws UserManager.UserOperationException {
                throw new UserManager.UserOperationException("تسجيل البصمة على الجهاز ده لازم يتم من شاشة الجهاز نفسه.");
            }
        };
    }
}
