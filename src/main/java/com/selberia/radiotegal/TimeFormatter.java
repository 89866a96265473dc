package com.selberia.radiotegal;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    static String formatMillis(int milliseconds) {
        return formatSeconds(milliseconds / 1000);
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * format takes the done and the total size, e.g. "Downloading %1$s of %2$s".
     */
    static String formatByteProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Kilobytes, so that a progress bar's int range holds any episode's size.
     */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
