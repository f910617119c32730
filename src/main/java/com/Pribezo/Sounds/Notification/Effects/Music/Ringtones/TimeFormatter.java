/*
 * Formats playback positions given in milliseconds as clock strings; negative input counts as
 * zero.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. Example: 65000 gives "1:05". */
    static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3725000 ms is 3725 s, giving 1 hour, 2 minutes and 5 seconds, so "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
