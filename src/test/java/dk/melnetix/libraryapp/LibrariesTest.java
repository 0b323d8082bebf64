/*
 * Drives the library screens under Robolectric: the opening-hours list, a library's detail page
 * and its map. Each test builds the activity it needs with Robolectric.buildActivity and hands
 * waitFor the condition that marks the end of the background load. It then checks views or reads
 * the Intent the screen started. Tests never hard-code a Library; the private helpers build a
 * fresh list screen and take one by its position. The details and map tests therefore depend on
 * the list order that the first test checks. Addresses reach the map through
 * ShadowAddressGeocoder, named in the Config.
 */
package dk.melnetix.libraryapp;

import static dk.melnetix.libraryapp.AppTestSupport.follow;
import static dk.melnetix.libraryapp.AppTestSupport.text;
import static dk.melnetix.libraryapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.MapView;

import dk.melnetix.libraryapp.model.Library;
import dk.melnetix.libraryapp.utils.LibraryItemizedOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The geocoder shadow applies to every test in the class, so the map centres and the no-match case
 * below depend on that shadow class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAddressGeocoder.class)
public class LibrariesTest {

    @Before
    public void setUp() {
        // The three helpers run before every test in this order. Tests that go offline call
        // setOnline(false) only after them, just before building their screen.
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
        AppTestSupport.startApp();
    }

    @Test
    public void libraryListIsOrderedByPriorityWithOpenMarks() {
        OpeningHoursLibraryListActivity libraries = Robolectric.buildActivity(OpeningHoursLibraryListActivity.class).setup().get();
        ListView list = libraries.findViewById(R.id.libraryOpeningHoursListView);
        // A count of 3 is the sign that the load has finished. The progress-bar check that follows
        // relies on that.
        waitFor("the libraries", () -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, libraries.findViewById(R.id.libraryListProgressBar).getVisibility());
        // The expected order is not alphabetical, since Bøgeskov would then come before
        // Hovedbiblioteket. Each row is built anew by getView with no view to reuse.
        assertEquals("Hovedbiblioteket", text(row(list, 0), R.id.openingHoursListItemLibraryNameTextView));
        assertEquals("Bøgeskov Bibliotek", text(row(list, 1), R.id.openingHoursListItemLibraryNameTextView));
        assertEquals("Strandby Bibliotek", text(row(list, 2), R.id.openingHoursListItemLibraryNameTextView));
        // Only the first library carries the open mark. The closed one's mark is INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.openingHoursListItemOpenTextView).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.openingHoursListItemOpenTextView).getVisibility());

        // onItemClicked takes the row view itself. The started Intent carries the chosen Library
        // as a Parcelable under "library"; the third row's id is st.
        libraries.onItemClicked(row(list, 2));
        Intent details = shadowOf(libraries).getNextStartedActivity();
        assertEquals(LibraryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("st", ((Library) details.getParcelableExtra("library")).getId());
    }

    @Test
    public void libraryListFailureHidesTheProgressBar() {
        AppTestSupport.setOnline(false);
        // With the network cut before the screen exists, the load fails. The bar must still be
        // hidden, and the adapter stays empty.
        OpeningHoursLibraryListActivity libraries = Robolectric.buildActivity(OpeningHoursLibraryListActivity.class).setup().get();
        waitFor("the failure", () -> libraries.findViewById(R.id.libraryListProgressBar).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) libraries.findViewById(R.id.libraryOpeningHoursListView)).getAdapter().getCount());
    }

    @Test
    public void detailsShowAddressNumbersAndTheWeeksHours() {
        Activity main = details(0);
        View screen = main.getWindow().getDecorView();
        // The progress bar going GONE marks the end of the hours fetch. The day fields are only
        // filled after it.
        waitFor("the hours", () -> main.findViewById(R.id.libraryDetailsProgressBar).getVisibility() == View.GONE);
        assertEquals("Hovedbiblioteket", text(screen, R.id.libraryDetailsNameTextView));
        assertEquals("Torvet 1", text(screen, R.id.libraryDetailsAddressTextView));
        assertEquals("Bøgeby", text(screen, R.id.libraryDetailsAddress2TextView));
        assertEquals("70 10 20 31", text(screen, R.id.libraryDetailsFaxNumberTextView));
        assertEquals("10:00 - 19:00", text(screen, R.id.libraryDetailsOpeningHoursMondayTextView));
        // Wednesday has two periods. The one with a note is prefixed with [Note], and the periods
        // are joined by a newline; a day without periods reads Lukket.
        assertEquals("[Note]08:00 - 10:00\n10:00 - 19:00", text(screen, R.id.libraryDetailsOpeningHoursWednesdayTextView));
        assertEquals("Lukket", text(screen, R.id.libraryDetailsOpeningHoursSundayTextView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.libraryDetailsOpenTextView).getVisibility());

        // Tapping a day with a note toasts each noted period, followed by a colon, a newline, the
        // note and a trailing newline.
        main.findViewById(R.id.libraryDetailsOpeningHoursWednesdayTextView).performClick();
        assertEquals("08:00 - 10:00:\nKun selvbetjening\n", ShadowToast.getTextOfLatestToast());

        Activity strandby = details(2);
        waitFor("the hours", () -> strandby.findViewById(R.id.libraryDetailsProgressBar).getVisibility() == View.GONE);
        // A library with no fax number shows Nej in place of a number.
        assertEquals("Nej", text(strandby.getWindow().getDecorView(), R.id.libraryDetailsFaxNumberTextView));
        assertEquals("70 10 20 50", text(strandby.getWindow().getDecorView(), R.id.libraryDetailsPhoneNumberTextView));
    }

    @Test
    public void detailsTellWhenTheHoursCannotBeFetched() {
        // The Library is taken while still online, because library() needs the list to load. Only
        // the hours fetch for the details screen runs without network.
        Library library = library(1);
        AppTestSupport.setOnline(false);
        Activity details = Robolectric.buildActivity(LibraryDetailsActivity.class,
                new Intent().putExtra("library", library)).setup().get();
        waitFor("the error", () -> details.findViewById(R.id.libraryDetailsErrorTextView).getVisibility() == View.VISIBLE);
        // The error text replaces the bottom table, while the name still shows from the Library
        // passed in the Intent.
        assertEquals("No network connection available", text(details.getWindow().getDecorView(), R.id.libraryDetailsErrorTextView));
        assertEquals(View.GONE, details.findViewById(R.id.libraryDetailsBottomTableLayout).getVisibility());
        assertEquals("Bøgeskov Bibliotek", text(details.getWindow().getDecorView(), R.id.libraryDetailsNameTextView));
    }

    @Test
    public void mapPinsEachLibraryAtItsGeocodedAddress() {
        // One expected centre per list position, as latitude and longitude in millionths of a
        // degree (the E6 form MapView reports). Each is compared with a tolerance of 1.
        int[][] places = {{56451200, 9402100}, {56387600, 9531800}, {56520700, 9284500}};
        for (int i = 0; i < places.length; i++) {
            LibraryDetailsActivity details = details(i);
            // The handler ignores its view argument here, so null stands in for the button.
            details.onShowMapButtonClicked(null);
            Activity map = follow(details);
            assertFalse(map.isFinishing());
            MapView mapView = map.findViewById(R.id.mapActivityMapView);
            // Exactly one overlay must be present, the library pin. Its zoom is fixed at 18
            // whichever library is shown.
            assertEquals(1, mapView.getOverlays().size());
            assertTrue(mapView.getOverlays().get(0) instanceof LibraryItemizedOverlay);
            assertEquals(18, mapView.getZoomLevel());
            assertEquals(places[i][0], mapView.getMapCenter().getLatitudeE6(), 1);
            assertEquals(places[i][1], mapView.getMapCenter().getLongitudeE6(), 1);
        }
    }

    @Test
    public void mapWithoutAnAddressOrAMatchToastsAndCloses() {
        // An empty address and one the geocoder cannot match take the same path. The map screen
        // finishes during setup and toasts the same message.
        for (String address : new String[] {"", "Ukendt vej 9 Ingensteds"}) {
            Activity map = Robolectric.buildActivity(LibraryMapActivity.class,
                    new Intent().putExtra("address", address).putExtra("title", "X")).setup().get();
            assertTrue(map.isFinishing());
            assertEquals("Adressen kunne ikke vises på kortet", ShadowToast.getTextOfLatestToast());
        }
    }

    private static LibraryDetailsActivity details(int position) {
        // Each call builds a new list screen through library() before the details screen, so it
        // waits on a full list load every time.
        return Robolectric.buildActivity(LibraryDetailsActivity.class,
                new Intent().putExtra("library", library(position))).setup().get();
    }

    /** The library at that place in the opening hours list. */
    private static Library library(int position) {
        // A separate list screen per call, so the position always refers to a freshly loaded
        // three-item list.
        OpeningHoursLibraryListActivity libraries = Robolectric.buildActivity(OpeningHoursLibraryListActivity.class).setup().get();
        ListView list = libraries.findViewById(R.id.libraryOpeningHoursListView);
        waitFor("the libraries", () -> list.getAdapter().getCount() == 3);
        return (Library) list.getAdapter().getItem(position);
    }

    private static View row(ListView list, int position) {
        // Passing null as the view to reuse forces the adapter to build a new row each time.
        // Repeated calls never share one view.
        return list.getAdapter().getView(position, null, list);
    }
}
