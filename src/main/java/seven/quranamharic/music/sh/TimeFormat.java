package seven.quranamharic.music.sh;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times ("0:00", "1:02:03") and download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * Fills a format with two placeholders, such as "Downloading %1$s of %2$s", with the sizes.
     */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
