package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for the playback bars and the download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values count as 0. */
    public static String formatTime(int millis) {
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a format with two placeholders with the byte count done so far and the total. */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format,
                Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a format with one placeholder with the byte count done so far, the total being unknown. */
    public static String formatProgress(Context context, long progressBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes));
    }

    /** A byte count as a ProgressBar value (KiB), so files over 2 GB still fit in an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
