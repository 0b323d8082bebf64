/*
 * Runs the whole app in one Robolectric test as a scripted walk-through. It covers the splash and
 * front page, a news item, a catalogue search narrowed by category and a reservation behind login,
 * the it-happens list, the patron's loans and reservations, and the library list, details and map.
 * It ends with a second start that has the network off. Each step reaches the next screen by
 * following the activity the previous one started, through AppTestSupport.follow, and waits with
 * AppTestSupport.waitFor for asynchronous content before reading any view. All output goes to the
 * saved System.out, because the process-wide streams are swapped for null sinks while the walk
 * runs.
 */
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

import com.google.android.maps.MapView;

import dk.melnetix.libraryapp.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The app's start (see the README): launches the manifest's launcher activity under Robolectric,
 * with the stand-in server running and the image proxy set, follows it to the screens it reaches
 * and prints what each shows. The app's own console output (and the emulation's warnings) is
 * silenced so the screens can be read. The host has no geocoder, so the tests' one stands in for
 * the phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAddressGeocoder.class)
public class AppStart {
    /**
     * Both are captured when the test object is created, before start swaps the streams, so the
     * printout still reaches the real console and the streams can be put back afterwards.
     */
    private final PrintStream screen = System.out;
    private final PrintStream errors = System.err;

    @Test
    public void start() {
        // Silencing comes first, so anything the server or the app writes during the walk is
        // discarded. The finally block restores both streams even when a step throws.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            // The server is started and singletons are reset before the first launch, so its data
            // requests begin from a clean app state.
            AppTestSupport.startServer();
            AppTestSupport.resetSingletons();
            FrontPageActivity frontPage = launch();
            // The top-left slot has at least one child because launch waited for it; clicking that
            // first child opens its news details screen.
            View firstFeatured = ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutTopLeft)).getChildAt(0);
            frontPage.onNewsItemClicked(firstFeatured);
            showNewsDetails(AppTestSupport.follow(frontPage));

            catalogue(frontPage);

            // menu returns whatever activity the item started, so this cast fails if the item
            // leads to another screen.
            ItHappensActivity itHappens = (ItHappensActivity) menu(frontPage, R.id.menuItemItHappens);
            screen.println("== It happens (" + itHappens.getClass().getSimpleName() + ")");
            ListView list = itHappens.findViewById(R.id.itHappensListView);
            // Each row is built fresh with getView(i, null, list) rather than taken from the
            // ListView's children, so every item prints even if the list never laid out its rows.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                screen.println("  " + AppTestSupport.text(row, R.id.itHappensItemTextView) + " - " + AppTestSupport.text(row, R.id.itHappensItemDateTextView));
            }

            patron(frontPage);
            libraries(frontPage);

            screen.println();
            screen.println("Second start, without network:");
            // Singletons are reset again so the second launch reuses nothing from the first. With
            // the network marked offline, only the splash, its toast and the front page it reaches
            // are printed.
            AppTestSupport.resetSingletons();
            AppTestSupport.setOnline(false);
            launch();
        } finally {
            System.setOut(screen);
            System.setErr(errors);
        }
    }

    /**
     * Builds the launcher activity through its lifecycle with setup and prints its version text
     * and logo. It then follows to the front page and prints any toast, the filled featured slots
     * and the bottom news list, and returns the front page for the later steps.
     */
    private FrontPageActivity launch() {
        Activity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        screen.println("== Splash (" + splash.getClass().getSimpleName() + ")");
        screen.println("  " + ((TextView) splash.findViewById(R.id.splashVersionTextView)).getText());
        ImageView logo = splash.findViewById(R.id.splashImageView);
        // The logo's name comes from ResourceUtils rather than from the ImageView, because a
        // drawable carries no resource name. "none" prints when the view has no drawable.
        screen.println("  logo: " + (logo.getDrawable() == null ? "none"
                : splash.getResources().getResourceEntryName(ResourceUtils.getSplashLogoResourceId())));

        // The cast requires the splash to start the front page, on the online and the offline
        // start alike.
        FrontPageActivity frontPage = (FrontPageActivity) AppTestSupport.follow(splash);
        // A toast line is printed only when one has been shown so far.
        if (ShadowToast.getLatestToast() != null) {
            screen.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The featured slots fill asynchronously; reading them before this wait would print an
        // empty front page.
        AppTestSupport.waitFor("the front page's news", () -> ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutTopLeft)).getChildCount() > 0);
        screen.println("== Front page (" + frontPage.getClass().getSimpleName() + ")");
        int[] slots = {R.id.featuredNewsLinearLayoutTopLeft, R.id.featuredNewsLinearLayoutTopRight,
                R.id.featuredNewsLinearLayoutBottomLeft, R.id.featuredNewsLinearLayoutBottomRight};
        for (int slot : slots) {
            ViewGroup featured = frontPage.findViewById(slot);
            // Empty slots are skipped, since fewer than four featured items may arrive.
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
        // The search handler is called directly with the search button view, as a click on it
        // would do.
        frontPage.onSearchButtonClick(frontPage.findViewById(R.id.imageButton1));
        SearchResultActivity results = (SearchResultActivity) AppTestSupport.follow(frontPage);
        ListView list = results.findViewById(R.id.searchResultListView);
        // The count alone is not enough; the first item must also be non-null before rows are
        // printed.
        AppTestSupport.waitFor("hits", () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        showResults(results, "havet");

        Spinner facets = results.findViewById(R.id.searchResultFacetsSpinner);
        StringBuilder categories = new StringBuilder();
        for (int i = 0; i < facets.getAdapter().getCount(); i++) {
            // Dropdown views give the category labels as the spinner shows them; labels are joined
            // with commas and no leading separator.
            categories.append(i == 0 ? "" : ", ").append(((TextView) facets.getAdapter().getDropDownView(i, null, facets)).getText());
        }
        screen.println("  categories: " + categories);
        // Scans the facet items for the exact string "dvd". One must exist, or the index runs past
        // the end and getItem fails.
        int dvd = 0;
        while (!"dvd".equals(facets.getAdapter().getItem(dvd))) {
            dvd++;
        }
        facets.setSelection(dvd);
        // Selecting a facet narrows the search. The wait expects exactly one hit, and that hit
        // must be loaded.
        AppTestSupport.waitFor("the dvd hits", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null);
        showResults(results, "havet, category dvd");

        View hit = list.getAdapter().getView(0, null, list);
        results.onSearchResultItemClicked(hit);
        Activity details = AppTestSupport.follow(results);
        Button reserve = details.findViewById(R.id.searchResultDetailsReserveImageButton);
        // The details screen is ready when its progress bar is gone and the reserve button is
        // shown; both conditions are needed before the table is read.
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

        // With no session yet, reserving leads to the login screen, and logging in leads on to the
        // reservation result screen.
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
        // Pressing OK finishes the result screen. The toast printed next is the latest one, which
        // the app shows for the reservation.
        AppTestSupport.waitFor("the reservation", confirm::isFinishing);
        screen.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The patron's loans (renewing all) and reservations, from the menu. */
    private void patron(FrontPageActivity frontPage) {
        MyLoansActivity loans = (MyLoansActivity) menu(frontPage, R.id.menuItemMyLoans);
        ListView list = loans.findViewById(R.id.myLoansMyLoansListView);
        // Requiring the last item to be non-null means the whole list has loaded, not just its
        // first rows.
        AppTestSupport.waitFor("the loans", () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(list.getAdapter().getCount() - 1) != null);
        screen.println("== " + AppTestSupport.text(loans.getWindow().getDecorView(), R.id.myLoansMyLoansTextView)
                + " (" + loans.getClass().getSimpleName() + ") of " + AppTestSupport.text(loans.getWindow().getDecorView(), R.id.myLoansUserName));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A visible checkbox prints as "[ ]", and a background on the deadline text is printed
            // as overdue.
            screen.println("  " + (row.findViewById(R.id.myLoansItemSelectedCheckBox).getVisibility() == View.VISIBLE ? "[ ] " : "    ")
                    + AppTestSupport.text(row, R.id.myLoansItemTitleTextView) + " " + AppTestSupport.text(row, R.id.myLoansItemCreatorTextView)
                    + ", afleveres " + AppTestSupport.text(row, R.id.myLoansItemDeadlineTextView)
                    + (row.findViewById(R.id.myLoansItemDeadlineTextView).getBackground() != null ? " (overskredet)" : ""));
        }
        Button renew = loans.findViewById(R.id.myLoansRenewAllImageButton);
        renew.performClick();
        // The wait matches the toast text on "forny", so an earlier toast, such as the
        // reservation's, is not taken for the renewal's answer.
        AppTestSupport.waitFor("the renewal", () -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("forny"));
        screen.println("  [" + renew.getText() + "] -> toast: " + ShadowToast.getTextOfLatestToast());

        MyReservationsActivity reservations = (MyReservationsActivity) menu(frontPage, R.id.menuItemReservationList);
        ListView reserved = reservations.findViewById(R.id.myReservationsListView);
        AppTestSupport.waitFor("the reservations", () -> reserved.getAdapter().getCount() > 0
                && reserved.getAdapter().getItem(reserved.getAdapter().getCount() - 1) != null);
        screen.println("== " + AppTestSupport.text(reservations.getWindow().getDecorView(), R.id.myReservationsReservationsTextView)
                + " (" + reservations.getClass().getSimpleName() + ")");
        for (int i = 0; i < reserved.getAdapter().getCount(); i++) {
            View row = reserved.getAdapter().getView(i, null, reserved);
            // A visible pickup expiry date means the reservation is ready for pickup; otherwise
            // the queue position text is printed instead.
            boolean ready = row.findViewById(R.id.myReservationsItemPickupExpireDateTextView).getVisibility() == View.VISIBLE;
            screen.println("  " + AppTestSupport.text(row, R.id.myReservationsItemTitleTextView) + ": " + (ready
                    ? "klar på " + AppTestSupport.text(row, R.id.myReservationsItemPickupBranchTextView) + ", afhentes senest "
                            + AppTestSupport.text(row, R.id.myReservationsItemPickupExpireDateTextView)
                    : AppTestSupport.text(row, R.id.myReservationsItemQueuePositionTextView)));
        }
    }

    /** Opening hours, a library's details and its map, from the menu. */
    private void libraries(FrontPageActivity frontPage) {
        OpeningHoursLibraryListActivity libraries = (OpeningHoursLibraryListActivity) menu(frontPage, R.id.menuItemOpeningHours);
        ListView list = libraries.findViewById(R.id.libraryOpeningHoursListView);
        AppTestSupport.waitFor("the libraries", () -> list.getAdapter().getCount() > 0);
        screen.println("== Opening hours (" + libraries.getClass().getSimpleName() + ")");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.println("  " + AppTestSupport.text(row, R.id.openingHoursListItemLibraryNameTextView)
                    + (row.findViewById(R.id.openingHoursListItemOpenTextView).getVisibility() == View.VISIBLE ? " (åben nu)" : ""));
        }

        // Opens the first library in the list. Its details are read only after the progress bar
        // hides, because the opening hours arrive asynchronously.
        libraries.onItemClicked(list.getAdapter().getView(0, null, list));
        LibraryDetailsActivity details = (LibraryDetailsActivity) AppTestSupport.follow(libraries);
        View d = details.getWindow().getDecorView();
        AppTestSupport.waitFor("the hours", () -> details.findViewById(R.id.libraryDetailsProgressBar).getVisibility() == View.GONE);
        screen.println("== Library (" + details.getClass().getSimpleName() + ")");
        screen.println("  " + AppTestSupport.text(d, R.id.libraryDetailsNameTextView) + ", " + AppTestSupport.text(d, R.id.libraryDetailsAddressTextView)
                + ", " + AppTestSupport.text(d, R.id.libraryDetailsAddress2TextView));
        screen.println("  telefon " + AppTestSupport.text(d, R.id.libraryDetailsPhoneNumberTextView) + ", fax " + AppTestSupport.text(d, R.id.libraryDetailsFaxNumberTextView));
        int[] days = {R.id.libraryDetailsOpeningHoursMondayTextView, R.id.libraryDetailsOpeningHoursTuesdayTextView,
                R.id.libraryDetailsOpeningHoursWednesdayTextView, R.id.libraryDetailsOpeningHoursThursdayTextView,
                R.id.libraryDetailsOpeningHoursFridayTextView, R.id.libraryDetailsOpeningHoursSaturdayTextView,
                R.id.libraryDetailsOpeningHoursSundayTextView};
        String[] names = {"man", "tir", "ons", "tor", "fre", "lør", "søn"};
        for (int i = 0; i < days.length; i++) {
            // A day's text can span several lines; these are flattened to one, e.g. "10-14\n16-18"
            // prints as "10-14, 16-18".
            screen.println("  " + names[i] + ": " + AppTestSupport.text(d, days[i]).replace("\n", ", "));
        }

        // The show-map handler is called directly, with null as its view.
        details.onShowMapButtonClicked(null);
        Activity map = AppTestSupport.follow(details);
        MapView mapView = map.findViewById(R.id.mapActivityMapView);
        screen.println("== Map (" + map.getClass().getSimpleName() + ")");
        // A map screen that finishes at once is reported through its toast instead. Otherwise the
        // centre is printed in degrees, e.g. a latitude E6 of 55676000 prints as 55.676.
        if (map.isFinishing()) {
            screen.println("  toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            screen.println("  pin at " + mapView.getMapCenter().getLatitudeE6() / 1e6 + ", " + mapView.getMapCenter().getLongitudeE6() / 1e6
                    + ", zoom " + mapView.getZoomLevel());
        }
    }

    /** Chooses the menu item on the activity and starts the screen it leads to, past login. */
    private static Activity menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        Activity next = AppTestSupport.follow(activity);
        // Menu items that need a logged-in patron start the login screen first, and following it
        // once more reaches the screen behind it. Only one login step is skipped, and any other
        // screen is returned as is.
        return next instanceof AuthenticateActivity ? AppTestSupport.follow(next) : next;
    }

    private void showResults(SearchResultActivity results, String query) {
        ListView list = results.findViewById(R.id.searchResultListView);
        screen.println("== Search results (" + results.getClass().getSimpleName() + ") for " + query + ": "
                + AppTestSupport.text(results.getWindow().getDecorView(), R.id.searchResultResultCountTextView));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh, as in the other lists, so every hit prints its category, title
            // and creator.
            View row = list.getAdapter().getView(i, null, list);
            screen.println("  " + AppTestSupport.text(row, R.id.searchResultItemCategoryTextView) + ": "
                    + AppTestSupport.text(row, R.id.searchResultItemTitleTextView) + " / " + AppTestSupport.text(row, R.id.searchResultItemCreatorTextView));
        }
    }

    private void showNewsDetails(Activity details) {
        WebView web = details.findViewById(R.id.newsItemDetailsWebView);
        // The news HTML is taken from the shadow WebView's last loadDataWithBaseURL call, which
        // exists only once the screen has loaded its page.
        AppTestSupport.waitFor("the news page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        screen.println("== News details (" + details.getClass().getSimpleName() + ")");
        // Strips the head, shortens base64 data to a marker, replaces each tag with a space and
        // collapses whitespace, e.g. "<p>Hej <b>du</b></p>" prints as "Hej du".
        screen.println("  " + html.replaceAll("(?s)<head>.*</head>", "").replaceAll("base64,[^\"]*", "base64,...")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    }
}
