/*
 * Turns a grave's remaining lifetime into a clock string: "∞" when remainingMillis returns
 * Long.MAX_VALUE, otherwise whole seconds rounded up, printed as HH:MM:SS from one hour on and
 * MM:SS below it.
 */
package dev.dravodor.command;

import dev.dravodor.grave.Grave;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatRemaining(Grave grave, long now, int despawnSeconds) {
        long millis = grave.remainingMillis(now, despawnSeconds);
        if (millis == Long.MAX_VALUE) {
            return "∞";
        }
        // Rounding up makes 1 ms print as 00:01 and 180000 ms as 03:00.
        long seconds = Math.ceilDiv(millis, 1000L);
        if (seconds >= 3600L) {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
