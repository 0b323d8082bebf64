package dk.melnetix.lib.utils;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

/**
 * Haxxy Android doesn't support static global context, so we cheat with our own application singleton
 */
public class AppApplication extends Application implements Thread.UncaughtExceptionHandler {

    /**
     * Stays null until setApplicationContext is called; onCreate does not set it, and toast and
     * ErrorReport read it.
     */
    private static Context context;

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void setApplicationContext(Context context) {
        AppApplication.context = context;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * A duration of 1 gives LENGTH_LONG; any other value gives LENGTH_SHORT.
     */
    public static void toast(int resId, int duration) {
        Toast.makeText(context, resId, (duration == 1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void toast(String message, int duration) {
        Toast.makeText(context, message, (duration == 1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs for uncaught exceptions on any thread and sends the report on that thread before
     * returning.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ErrorReport e = new ErrorReport();
        e.setException(ex);
        e.setEmail("");
        e.setDescription("Uncaught exception " + ex.getClass().toString());
        FogbugzErrorReporter.report(e);
    }
}
