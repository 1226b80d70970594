package zennoto.quranindonesian.utils;

public class DialogUtils {

    /** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String getTimeString(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
