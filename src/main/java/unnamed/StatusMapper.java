/*
 * Maps server responses and locally known states to the status words "approved", "pending",
 * "disabled" or "unknown", and offers predicates and display labels over them. resolveHttpStatus
 * looks at the HTTP code and the error code first and only falls back to the body status.
 * resolveStatus lets a known current status override the remote one. orUnknown is the shared
 * fallback that turns null or empty text into "unknown".
 */
package unnamed;

public abstract class StatusMapper {
    /**
     * Code 200 gives approved whatever the body says. Code 401 with "unknown_key", or 403 with
     * "pending", gives pending, and 403 with "disabled" or "removed" gives disabled. Every other
     * combination uses the body status, so (null, 500, null) gives "unknown".
     */
    public static String resolveHttpStatus(String bodyStatus, int code, String errCode) {
        if (code == 200) {
            return "approved";
        }
        if (code == 401) {
            if ("unknown_key".equals(errCode)) {
                return "pending";
            }
            return StatusMapper.orUnknown(bodyStatus);
        }
        if (code == 403) {
            if ("disabled".equals(errCode)) {
                return "disabled";
            }
            if ("pending".equals(errCode)) {
                return "pending";
            }
            if ("removed".equals(errCode)) {
                return "disabled";
            }
            return StatusMapper.orUnknown(bodyStatus);
        }
        return StatusMapper.orUnknown(bodyStatus);
    }

    public static String resolveStatus(String remoteStatus, String currentStatus) {
        // "admin" counts as approved here; any other current value, null included, defers to the
        // remote status.
        if ("approved".equals(currentStatus) || "admin".equals(currentStatus)) {
            return "approved";
        }
        if ("pending".equals(currentStatus)) {
            return "pending";
        }
        if ("disabled".equals(currentStatus)) {
            return "disabled";
        }
        return StatusMapper.orUnknown(remoteStatus);
    }

    public static boolean isPendingOrDisabled(String status) {
        return "pending".equals(status) || "disabled".equals(status);
    }

    public static boolean isUnresolved(String status) {
        // A status counts as resolved only when it is non-empty and not pending, disabled or
        // unknown, so an unrecognized word counts as resolved just as "approved" does.
        return status == null || status.length() == 0 || StatusMapper.isPendingOrDisabled(status) || "unknown".equals(status);
    }

    public static boolean isApproved(String status) {
        return "approved".equals(status);
    }

    /**
     * Returns one of four fixed texts; null and any unrecognized status get the last one.
     */
    public static String statusLabel(String status) {
        if ("approved".equals(status)) {
            return "\u0627\u0644\u0633\u062d\u0627\u0628\u0629: \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0641\u0639\u0651\u0644";
        }
        if ("pending".equals(status)) {
            return "\u0627\u0644\u0633\u062d\u0627\u0628\u0629: \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0633\u062a\u0646\u064a \u0645\u0648\u0627\u0641\u0642\u0629 \u0645\u0646 \u062c\u0647\u0627\u0632 \u0627\u0644\u0623\u062f\u0645\u0646";
        }
        if ("disabled".equals(status)) {
            return "\u0627\u0644\u0633\u062d\u0627\u0628\u0629: \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0648\u0642\u0648\u0641 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629";
        }
        return "\u0627\u0644\u0633\u062d\u0627\u0628\u0629: \u0644\u0633\u0647 \u0645\u0631\u0641\u0639\u0646\u0627\u0634";
    }

    public static String orUnknown(String value) {
        return value == null || value.length() == 0 ? "unknown" : value;
    }
}
