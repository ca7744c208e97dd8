/*
 * Supplies request timeouts of 7000 ms for long operations and 2500 ms otherwise, plus the Arabic
 * text shown when a request didn't start because a read is still closing.
 */
package unnamed;

/**
 * مهلة الطلبات، ورسالة الطلب اللي ما بدأش لأن فيه قراءة لسه بتقفل.
 */
public abstract class RequestTimeouts {

    /** 7 ثواني للعمليات الطويلة، و2.5 ثانية لغيرها. */
    public static long getRequestTimeout(boolean isLongOperation) {
        return isLongOperation ? 7000L : 2500L;
    }

    /** رسالة عربية مختصرة إن الطلب ما بدأش لأن فيه قراءة لسه بتقفل. */
    public static String getTimeoutMessage() {
        return "طلبك ما بدأش — فيه قراءة من التطبيق نفسه لسه بتقفل. مفيش أي اتصال اتقطع. جرّب تاني بعد ثانية.";
    }
}
