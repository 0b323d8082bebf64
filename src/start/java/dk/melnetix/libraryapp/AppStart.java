package dk.melnetix.libraryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.melnetix.libraryapp.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The app's start (see the README): launches the manifest's launcher activity under Robolectric,
 * with the stand-in server running and the image proxy set, follows it to the screens it reaches
 * and prints what each shows. The app's own console output (and the emulation's warnings) is
 * silenced so the screens can be read.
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
            FrontPageActivity frontPage = launch();
            View firstFeatured = ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutTopLeft)).getChildAt(0);
            frontPage.onNewsItemClicked(firstFeatured);
            showNewsDetails(AppTestSupport.follow(frontPage));

            ItHappensActivity itHappens = Robolectric.buildActivity(ItHappensActivity.class).setup().get();
            screen.println("== It happens (" + itHappens.getClass().getSimpleName() + ")");
            ListView list = itHappens.findViewById(R.id.itHappensListView);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                screen.println("  " + AppTestSupport.text(row, R.id.itHappensItemTextView) + " - " + AppTestSupport.text(row, R.id.itHappensItemDateTextView));
            }

            screen.println();
            screen.println("Second start, without network:");
            AppTestSupport.resetSingletons();
            AppTestSupport.setOnline(false);
            launch();
        } finally {
            System.setOut(screen);
            System.setErr(errors);
        }
    }

    private FrontPageActivity launch() {
        Activity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        screen.println("== Splash (" + splash.getClass().getSimpleName() + ")");
        screen.println("  " + ((TextView) splash.findViewById(R.id.splashVersionTextView)).getText());
        ImageView logo = splash.findViewById(R.id.splashImageView);
        screen.println("  logo: " + (logo.getDrawable() == null ? "none"
                : splash.getResources().getResourceEntryName(ResourceUtils.getSplashLogoResourceId())));

        FrontPageActivity frontPage = (FrontPageActivity) AppTestSupport.follow(splash);
        if (ShadowToast.getLatestToast() != null) {
            screen.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AppTestSupport.waitFor("the front page's news", () -> ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutTopLeft)).getChildCount() > 0);
        screen.println("== Front page (" + frontPage.getClass().getSimpleName() + ")");
        int[] slots = {R.id.featuredNewsLinearLayoutTopLeft, R.id.featuredNewsLinearLayoutTopRight,
                R.id.featuredNewsLinearLayoutBottomLeft, R.id.featuredNewsLinearLayoutBottomRight};
        for (int slot : slots) {
            ViewGroup featured = frontPage.findViewById(slot);
            if (featured.getChildCount() > 0) {
                screen.println("  featured: " + AppTestSupport.text(featured.getChildAt(0), R.id.featuredNewsItemTextView6));
            }
        }
        ViewGroup list = frontPage.findViewById(R.id.bottomNewsLinearLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.println("  news: " + AppTestSupport.text(list.getChildAt(i), R.id.newsItemTextView));
        }
        return frontPage;
    }

    private void showNewsDetails(Activity details) {
        WebView web = details.findViewById(R.id.newsItemDetailsWebView);
        AppTestSupport.waitFor("the news page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        screen.println("== News details (" + details.getClass().getSimpleName() + ")");
        screen.println("  " + html.replaceAll("(?s)<head>.*</head>", "").replaceAll("base64,[^\"]*", "base64,...")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    }
}
