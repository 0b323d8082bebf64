package dk.melnetix.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A collection of various static helper methods for date/time
 */
public class DateUtils {

    /**
     * Parses an InfoGalleri-specific object time in the format yyyy-MM-dd HH:mm
     *
     * @param time The string to convert in InfoGalleri-specific date-time format.
     * @return A Date instance with the time parsed out of the string given, or the current time if parsing fails.
     */
    public static Date parseInfoObjectTime(String time) {
        Date date;
        // Parses with the device's default time zone and locale, e.g. "14:05" reads as 24-hour
        // time.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            date = sf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // Falls back to the current time, so callers cannot tell a failed parse from a real
            // value.
            date = new Date();
        }
        return date;
    }

    /**
     * Time format, suitable for InfoGalleri
     *
     * @param time The time instance to format. If null, the current time is used.
     * @return A time/date string suitable for printing (by e.g. InfoGalleri).
     */
    public static String formatTime(Date time) {
        if (time == null) {
            time = new Date();
        }
        // 'kl.' is quoted so it is printed literally; hours are 24-hour and zero-padded.
        SimpleDateFormat sf = new SimpleDateFormat("dd/MM yyyy 'kl.' HH:mm");
        return sf.format(time);
    }

    /**
     * Date format, suitable for InfoGalleri with no time part
     *
     * @param time The time instance to format. If null, the current time is used.
     * @return A date string suitable for printing.
     */
    public static String formatDate(Date time) {
        if (time == null) {
            time = new Date();
        }
        SimpleDateFormat sf = new SimpleDateFormat("dd/MM yyyy");
        return sf.format(time);
    }

    /**
     * Creates a unix epoch timestamp from a java timestamp
     *
     * @param time A Java Date
     * @return A 32 bit integer, relative to the unix epoch, January 1 1970, 00:00.
     */
    public static int getUnixTime(Date time) {
        // Dividing by 1000 truncates, e.g. 1500 ms gives 1. The int cast keeps only the low 32
        // bits, so seconds past 2147483647 wrap to negative. A null time throws
        // NullPointerException.
        return (int) (time.getTime() / 1000);
    }

    /**
     * Generates a unix epoch timestamp from the current time
     *
     * @return 32 bit integer, relative to the unix epoch, January 1 1970, 00:00.
     */
    public static int getCurrentUnixTime() {
        return (int) ((new Date()).getTime() / 1000);
    }

    /**
     * Returns a java Date instance from a unix timestamp
     *
     * @param timestamp the unix timestamp to convert to a java timestamp
     * @return Java timestamp with the time given as the number of milliseconds relative to the normal epoch, January 1 1970, 00:00.
     */
    public static Date fromUnixTimeStamp(int timestamp) {
        // 1000L makes the multiplication long; in int, any timestamp above 2147483 would overflow.
        return new Date(timestamp * 1000L);
    }
}
