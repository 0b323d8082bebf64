/*
 * Static debug, warning and error calls that forward a tag and message to android.util.Log,
 * changing only the message into a string first.
 */
package dk.melnetix.lib.log;

/**
 * The library's logging front, passing each message on to android.util.Log.
 */
public class Log {

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null" rather than passing null on.
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
