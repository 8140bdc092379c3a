package com.garnevia.lagublackpinkoffline;

import java.util.Locale;

/**
 * Formats a playback time for the player's clock: "m:ss", or "h:mm:ss" from an hour up.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Values are truncated, so 59999 ms shows "0:59" and 3723000 ms shows "1:02:03".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
