/*
 * Exception that carries a machine-readable code, a separate reason, the attempt count and an
 * optional vendor code alongside the message, so callers can branch on the code instead of parsing
 * text.
 */
package unnamed;

/**
 * Failure carrying a stable {@code code} rather than a translated string.
 */
public class BiometricException extends Exception {

    public static final String TCP_FAILED = "tcp_failed";
    public static final String TCP_TIMEOUT = "tcp_timeout";
    public static final String SEND_FAILED = "send_failed";
    public static final String NO_REPLY = "no_reply";
    public static final String AUTH_REQUIRED = "auth_required";
    public static final String CMD_ERROR = "cmd_error";
    public static final String CLOSED = "closed";
    public static final String BAD_FRAME = "bad_frame";

    /**
     * Stored as passed, without checking it against the constants above.
     */
    public final String code;
    public final String reason;
    /** -1 when not given. */
    public final int vendorCode;
    public final int attempts;

    /**
     * Fills vendorCode with -1, the not-given marker.
     */
    public BiometricException(String code, String reason, int attempts, String message) {
        this(code, reason, attempts, -1, message);
    }

    public BiometricException(String code, String reason, int attempts, int vendorCode, String message) {
        super(message);
        this.code = code;
        this.reason = reason;
        this.attempts = attempts;
        this.vendorCode = vendorCode;
    }
}
