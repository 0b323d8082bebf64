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

    /**
     * The handler in place before this one, which ends the app once the report is sent.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void onCreate() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void setApplicationContext(Context context) {
        AppApplication.context = context;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * A duration of LENGTH_LONG gives LENGTH_LONG; any other value gives LENGTH_SHORT.
     */
    public static void toast(int resId, int duration) {
        Toast.makeText(context, resId, (duration == Toast.LENGTH_LONG) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void toast(String message, int duration) {
        Toast.makeText(context, message, (duration == Toast.LENGTH_LONG) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs for uncaught exceptions on any thread. The report is sent on a thread of its own, as
     * the main thread may not use the network, and is waited for before the previous handler
     * takes over.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final ErrorReport e = new ErrorReport();
        e.setException(ex);
        e.setEmail("");
        e.setDescription("Uncaught exception " + ex.getClass().toString());
        Thread sender = new Thread(new Runnable() {
            public void run() {
                FogbugzErrorReporter.report(e);
            }
        });
        sender.start();
        try {
            sender.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
