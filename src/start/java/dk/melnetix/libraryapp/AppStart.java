package dk.melnetix.libraryapp;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melnetix.libraryapp.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The app's start (see the README): launches the manifest's launcher activity under Robolectric
 * and prints what each screen it reaches shows. The app's own console output (and the emulation's warnings) is silenced so the
 * screens can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final PrintStream screen = System.out;
    private final PrintStream errors = System.err;

    @Test
    public void start() {
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            AppTestSupport.startServer();
            AppTestSupport.resetSingletons();
            Activity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
            screen.println("== Splash (" + splash.getClass().getSimpleName() + ")");
            screen.println("  " + ((TextView) splash.findViewById(R.id.splashVersionTextView)).getText());
            ImageView logo = splash.findViewById(R.id.splashImageView);
            screen.println("  logo: " + (logo.getDrawable() == null ? "none"
                    : splash.getResources().getResourceEntryName(ResourceUtils.getSplashLogoResourceId())));
        } finally {
            System.setOut(screen);
            System.setErr(errors);
        }
    }
}
