/*
 * Clamps minute counts to the range 1 to 10 and turns minutes or milliseconds into short text with
 * a fixed unit word; 1 and 2 minutes have texts of their own.
 */
package unnamed;

public abstract class DurationFormat {
    public static int clampMinutes(int min) {
        if (min < 1) {
            return 1;
        }
        if (min > 10) {
            return 10;
        }
        return min;
    }

    public static String formatMinutes(int min) {
        if (min == 1) {
            return "\u062f\u0642\u064a\u0642\u0629 \u0648\u0627\u062d\u062f\u0629";
        }
        if (min == 2) {
            return "\u062f\u0642\u064a\u0642\u062a\u064a\u0646";
        }
        return min + " \u062f\u0642\u0627\u064a\u0642";
    }

    public static String formatSeconds(long ms) {
        // Rounds up to whole seconds, so 1 ms and 1000 ms both give 1; negative inputs that come
        // out below zero are raised to 0.
        long s = (ms + 999L) / 1000L;
        if (s < 0L) {
            s = 0L;
        }
        return s + " \u062b\u0627\u0646\u064a\u0629";
    }
}
