/*
 * Helpers shared by the app tests. They bring up the StandInServer or point it at changed data,
 * null out the app's static singletons by reflection, switch the network on or off, launch
 * activities and follow the intents those activities start. They also run the main looper until a
 * condition holds. A test usually calls startServer and resetSingletons first, then
 * launchToFrontPage or startApp, and does every wait through waitFor.
 */
package dk.melnetix.libraryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and the start: starts the stand-in server (with its data as loaded), puts
 * the app's process-wide singletons back to their first state and waits on the main looper.
 */
public class AppTestSupport {

    /** Starts the stand-in server when the port is free; the one started here gets its data reloaded. */
    public static void startServer() {
        StandInServer server = StandInServer.ensureRunning();
        if (server != null) {
            server.reload();
        }
    }

    /**
     * Serves copies of the stand-in data, written to dir, in which each string at an even index
     * is replaced by the one after it; the next startServer() brings the data back.
     */
    public static void serveChanged(File dir, String... replacements) throws IOException {
        for (String name : new String[] {"library.xml", "news.xml"}) {
            // The source directory comes from the standin.data system property, with stubs/data as
            // the default, and the files are read as UTF-8.
            String data = new String(Files.readAllBytes(new File(System.getProperty("standin.data", "stubs/data"), name).toPath()), StandardCharsets.UTF_8);
            // Pairs are applied in order, so a later pair sees the text the earlier pairs
            // produced. An odd count of strings throws when it reads past the last index.
            for (int i = 0; i < replacements.length; i += 2) {
                data = data.replace(replacements[i], replacements[i + 1]);
            }
            Files.write(new File(dir, name).toPath(), data.getBytes(StandardCharsets.UTF_8));
        }
        // The server then reads the rewritten copies from dir until it is reloaded again.
        StandInServer.ensureRunning().reload(dir);
    }

    /**
     * Each pair is a class name and the static field that holds its shared object. Both are found
     * by reflection, so a renamed class or field fails only when the tests run, as a
     * RuntimeException.
     */
    private static final String[][] SINGLETONS = {
        {"dk.melnetix.lib.model.InfoGalleriModel", "instance"},
        {"dk.melnetix.lib.model.cache.InfoGalleriCache", "instance"},
        {"dk.melnetix.lib.net.ImageCache", "instance"},
        {"dk.melnetix.lib.utils.AppConfiguration", "instance"},
        {"dk.melnetix.lib.utils.AppApplication", "context"},
        {"dk.melnetix.lib.processing.AsyncTaskManager", "instance"},
        {"dk.melnetix.libraryapp.authentication.Authentication", "instance"},
        {"dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient", "instance"},
        {"dk.melnetix.libraryapp.net.CoverUrlCache", "instance"},
        {"dk.melnetix.libraryapp.model.LibraryModel", "instance"},
        {"dk.melnetix.libraryapp.model.ReservationBranchModel", "instance"},
        {"dk.melnetix.libraryapp.search.QueryManager", "instance"},
        {"dk.melnetix.libraryapp.viewutils.ViewUtils", "newsItemDefaultBitmap"},
    };

    public static void resetSingletons() {
        // A phone runs one news model, whose timer sleeps on a thread of this pool. The tests
        // start the app many times in one process, and each start leaves its timer asleep.
        ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setMaximumPoolSize(1000);
        // Every listed field is set to null, including the stored application context and a cached
        // bitmap.
        for (String[] s : SINGLETONS) {
            setStatic(s[0], s[1], null);
        }
    }

    /**
     * Reflection errors, such as a missing class or field, are rethrown unchecked, so callers need
     * no throws clause.
     */
    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            // The fields are private, so access is opened before they are written.
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Takes the device's network away, or gives it back. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online reports a connected Wi-Fi network. Offline clears the active network, so none is
        // reported.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Launches the manifest's launcher activity and follows it to a front page showing news. */
    public static FrontPageActivity launchToFrontPage() {
        // setup() runs the create, start and resume steps, so the splash starts its work at once.
        LibraryAppActivity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        FrontPageActivity frontPage = (FrontPageActivity) follow(splash);
        // The front page counts as ready once the top-left featured news container has a child.
        waitFor("the front page's news", () -> ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutTopLeft)).getChildCount() > 0);
        return frontPage;
    }

    /**
     * Launches the splash, which sets the app up, and takes its way on to the front page off the
     * queue of started activities, so that a test can open another screen as the next one.
     */
    public static void startApp() {
        LibraryAppActivity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        // Waits until the splash has started its next screen, then takes that intent off the queue
        // without launching it.
        waitFor("the splash", () -> shadowOf(splash).peekNextStartedActivity() != null);
        shadowOf(splash).getNextStartedActivity();
    }

    /** Waits for the activity to start the next screen, and starts that screen. */
    public static Activity follow(Activity from) {
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The target class comes from the intent's component name. It is launched with that
            // same intent, so the extras reach it.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in wall-clock time, so slow looper work also counts toward the 20
        // seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Idling runs queued main-thread tasks, such as results posted by background work. The
            // short sleep gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
