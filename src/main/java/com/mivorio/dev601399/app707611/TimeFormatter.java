/*
 * Formats a playback position given in milliseconds, dropping the leftover milliseconds.
 */
package com.mivorio.dev601399.app707611;

/**
 * Playback times as the time labels show them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. 61000 gives "1:01".
     */
    public static String format(int millis) {
        // Negative input counts as zero; 3661000 gives 3661 seconds, so hours 1, minutes 1,
        // seconds 1 and "1:01:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
