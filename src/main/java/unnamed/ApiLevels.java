/*
 * API-level and network-choice rules for NetworkHelper. Process binding exists from API 23.
 * resolveAuthCode scores a network: 2 for validated internet off cellular, 1 for any other network
 * with internet, 0 without. resolveStatusCode picks the route of a URL connection: 0 the default
 * network when none is selected, 1 the selected network, 2 the fallback when the selected one has
 * no validated internet and a fallback exists.
 */
package unnamed;

public abstract class ApiLevels {
    public static boolean isModernApi(int sdkInt) {
        return sdkInt >= 23;
    }

    public static int resolveAuthCode(boolean cellular, boolean internet, boolean validated) {
        if (!internet) return 0;
        return validated && !cellular ? 2 : 1;
    }

    public static int resolveStatusCode(boolean selected, boolean selectedInternet, boolean fallback) {
        if (!selected) return 0;
        if (!selectedInternet && fallback) return 2;
        return 1;
    }
}
