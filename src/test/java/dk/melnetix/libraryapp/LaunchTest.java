package dk.melnetix.libraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void splashShowsVersionAndLogo() {
        LibraryAppActivity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();

        TextView version = splash.findViewById(R.id.splashVersionTextView);
        assertEquals("Version 1.0", version.getText().toString());
        ImageView logo = splash.findViewById(R.id.splashImageView);
        assertNotNull(logo.getDrawable());
    }
}
