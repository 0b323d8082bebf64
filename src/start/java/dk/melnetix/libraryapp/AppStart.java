package dk.melnetix.libraryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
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

            catalogue(frontPage);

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

    /** Searches from the front page, narrows by category, opens a hit, logs in and reserves it. */
    private void catalogue(FrontPageActivity frontPage) {
        ((EditText) frontPage.findViewById(R.id.searchBarEditText)).setText("havet");
        frontPage.onSearchButtonClick(frontPage.findViewById(R.id.imageButton1));
        SearchResultActivity results = (SearchResultActivity) AppTestSupport.follow(frontPage);
        ListView list = results.findViewById(R.id.searchResultListView);
        AppTestSupport.waitFor("hits", () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        showResults(results, "havet");

        Spinner facets = results.findViewById(R.id.searchResultFacetsSpinner);
        StringBuilder categories = new StringBuilder();
        for (int i = 0; i < facets.getAdapter().getCount(); i++) {
            categories.append(i == 0 ? "" : ", ").append(((TextView) facets.getAdapter().getDropDownView(i, null, facets)).getText());
        }
        screen.println("  categories: " + categories);
        int cd = 0;
        while (!"cd".equals(facets.getAdapter().getItem(cd))) {
            cd++;
        }
        facets.setSelection(cd);
        AppTestSupport.waitFor("the cd hits", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null);
        showResults(results, "havet, category cd");

        View hit = list.getAdapter().getView(0, null, list);
        results.onSearchResultItemClicked(hit);
        Activity details = AppTestSupport.follow(results);
        Button reserve = details.findViewById(R.id.searchResultDetailsReserveImageButton);
        AppTestSupport.waitFor("the details", () -> details.findViewById(R.id.searchResultDetailsProgressBar).getVisibility() == View.GONE
                && reserve.getVisibility() == View.VISIBLE);
        screen.println("== Details (" + details.getClass().getSimpleName() + ")");
        screen.println("  " + AppTestSupport.text(details.getWindow().getDecorView(), R.id.searchResultDetailsTitleTextView)
                + " / " + AppTestSupport.text(details.getWindow().getDecorView(), R.id.searchResultDetailsCreatorTextView));
        TableLayout table = details.findViewById(R.id.searchResultDetailsFormattedDetailsTableLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            screen.println("  " + AppTestSupport.text(table.getChildAt(i), R.id.searchResultDetailsRowKeyTextView)
                    + ": " + AppTestSupport.text(table.getChildAt(i), R.id.searchResultDetailsRowValueTextView));
        }
        screen.println("  [" + reserve.getText() + "]");

        reserve.performClick();
        AuthenticateActivity login = (AuthenticateActivity) AppTestSupport.follow(details);
        screen.println("== Login (" + login.getClass().getSimpleName() + "): card 1000, PIN 1234");
        ((EditText) login.findViewById(R.id.authenticateBorrowerCardIdEditText)).setText("1000");
        ((EditText) login.findViewById(R.id.authenticateBorrowerPasswordEditText)).setText("1234");
        login.findViewById(R.id.authenticateLoginButton).performClick();
        ReservationResultActivity confirm = (ReservationResultActivity) AppTestSupport.follow(login);
        screen.println("== Reservation (" + confirm.getClass().getSimpleName() + ")");
        screen.println("  " + AppTestSupport.text(confirm.getWindow().getDecorView(), R.id.reservationResultTitleTextView)
                + " - " + AppTestSupport.text(confirm.getWindow().getDecorView(), R.id.reservationResultPickupBranchStaticTextView));
        confirm.findViewById(R.id.reservationResultOkButton).performClick();
        AppTestSupport.waitFor("the reservation", confirm::isFinishing);
        screen.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void showResults(SearchResultActivity results, String query) {
        ListView list = results.findViewById(R.id.searchResultListView);
        screen.println("== Search results (" + results.getClass().getSimpleName() + ") for " + query + ": "
                + AppTestSupport.text(results.getWindow().getDecorView(), R.id.searchResultResultCountTextView));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.println("  " + AppTestSupport.text(row, R.id.searchResultItemCategoryTextView) + ": "
                    + AppTestSupport.text(row, R.id.searchResultItemTitleTextView) + " / " + AppTestSupport.text(row, R.id.searchResultItemCreatorTextView));
        }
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
