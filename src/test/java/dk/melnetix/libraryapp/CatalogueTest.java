/*
 * Drives the library screens end to end against the StandInServer: searching and paging through
 * hits, narrowing by category, row covers and reserve buttons, detail tables, login with
 * remembered credentials, and reserving. Every test starts from a running server and cleared
 * singletons. The helpers at the bottom type a query into the search bar, log in, and open the
 * login screen with a callback class. AppTestSupport.follow takes each test from one screen to the
 * screen it starts.
 */
package dk.melnetix.libraryapp;

import static dk.melnetix.libraryapp.AppTestSupport.follow;
import static dk.melnetix.libraryapp.AppTestSupport.launchToFrontPage;
import static dk.melnetix.libraryapp.AppTestSupport.text;
import static dk.melnetix.libraryapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.model.SearchResultDataItem;
import dk.melnetix.libraryapp.search.QueryManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Gives serveChanged a fresh directory for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the served data reloaded and no shared
        // objects left over from the test before.
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void searchBarFindsHitsWithCountAndPagesByTwenty() {
        List<String> queries = new ArrayList<>();
        // The listener records every query the manager sees, so the test can check that one search
        // sends exactly one query.
        QueryManager.getInstance().addListener(queries::add);
        SearchResultActivity results = search(launchToFrontPage(), "havet");
        assertEquals(List.of("havet"), queries);
        // The count label shows the total number of hits in brackets, 7 for this query.
        assertEquals("(7)", text(results.getWindow().getDecorView(), R.id.searchResultResultCountTextView));
        assertEquals("Havets hemmeligheder", ((SearchResultDataItem) list(results).getAdapter().getItem(0)).getTitle());

        // The editor action of the results screen's own search bar searches again.
        EditText bar = results.findViewById(R.id.searchBarEditText);
        bar.setText("politiets sag");
        // Calling onEditorAction with the search action acts as the keyboard's search key.
        results.onEditorAction(bar, EditorInfo.IME_ACTION_SEARCH, null);
        ListView list = list(results);
        // The adapter reports all 22 hits at once but loads only the first chunk. Waiting on item
        // 0 makes sure that chunk has arrived.
        waitFor("22 hits", () -> list.getAdapter().getCount() == 22 && list.getAdapter().getItem(0) != null);
        // Index 21 falls in the second chunk of twenty, which holds positions 20 to 39.
        assertNull("the second chunk isn't loaded before a row of it is shown", list.getAdapter().getItem(21));
        // Asking for that row's view is what starts loading its chunk.
        list.getAdapter().getView(21, null, list);
        waitFor("the second chunk", () -> list.getAdapter().getItem(21) != null);
        assertEquals("Politiets sag 22", ((SearchResultDataItem) list.getAdapter().getItem(21)).getTitle());
    }

    @Test
    public void emptyQueryAndNoHitsToast() {
        FrontPageActivity frontPage = launchToFrontPage();
        ((EditText) frontPage.findViewById(R.id.searchBarEditText)).setText("   ");
        // Blank text still opens the results screen, which shows a toast asking for a query and
        // has no rows.
        frontPage.onSearchButtonClick(null);
        Activity results = follow(frontPage);
        assertEquals("Skriv hvad du søger efter", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(results).getAdapter().getCount());

        EditText bar = results.findViewById(R.id.searchBarEditText);
        bar.setText("zzzz");
        ((SearchResultActivity) results).onSearchButtonClick(null);
        // The toast is checked repeatedly until it matches, since the search answer comes back
        // asynchronously.
        waitFor("the answer", () -> "Søgningen gav ingen resultater".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void choosingACategorySearchesAgainInIt() {
        SearchResultActivity results = search(launchToFrontPage(), "havet");
        Spinner facets = results.findViewById(R.id.searchResultFacetsSpinner);
        // There are seven entries: an "Alle" entry whose key is empty, then the categories, whose
        // dropdown labels include hit counts.
        assertEquals(7, facets.getAdapter().getCount());
        assertEquals("Alle", ((TextView) facets.getAdapter().getDropDownView(0, null, facets)).getText().toString());
        assertEquals("", facets.getAdapter().getItem(0));
        assertEquals("Bog (2)", ((TextView) facets.getAdapter().getDropDownView(1, null, facets)).getText().toString());
        // The items are the category keys in lower case, while the views show labels; position 2
        // is cd.
        assertEquals("cd", facets.getAdapter().getItem(2));

        // Selecting a category runs the same query again, limited to that category.
        facets.setSelection(2);
        ListView list = list(results);
        waitFor("the cd hits", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null);
        assertEquals("Havets sange", ((SearchResultDataItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("(1)", text(results.getWindow().getDecorView(), R.id.searchResultResultCountTextView));
        // The collapsed spinner shows the capitalised label without a count.
        assertEquals("Cd", text(facets, R.id.materialCategorySpinnerCollapsedItemTextView));
    }

    @Test
    public void rowsGetCoversAndReserveButtonsFromTheExtras() {
        SearchResultActivity results = search(launchToFrontPage(), "havet");
        ListView list = list(results);
        // When row 0's reserving progress bar is gone, the extra data for the rows has arrived.
        waitFor("the extras", () -> row(list, 0).findViewById(R.id.searchResultItemReservingProgressBar).getVisibility() == View.GONE);

        View book = row(list, 0);
        // The cover counts as loaded only when a bitmap 125 pixels high is shown.
        waitFor("the cover", () -> ((ImageView) book.findViewById(R.id.searchResultItemCoverImageView)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) book.findViewById(R.id.searchResultItemCoverImageView)).getDrawable()).getBitmap().getHeight() == 125);
        Button reserve = book.findViewById(R.id.searchResultItemReserveButton);
        assertEquals(View.VISIBLE, reserve.getVisibility());
        // The button's tag carries the Reservation that a click will use.
        assertEquals("res-1001", ((Reservation) reserve.getTag()).getReservationId());

        View dvd = row(list, 3);
        // Row 3 shows the film stock icon, checked through the resource the drawable was made
        // from.
        assertEquals(R.drawable.stock_cover_icon_film, shadowOf(((ImageView) dvd.findViewById(R.id.searchResultItemCoverImageView)).getDrawable()).getCreatedFromResId());

        View collection = row(list, 5);
        // Row 5 is labelled Værk. Its reserve button is invisible but keeps its space, and its
        // progress bar is gone.
        assertEquals("Værk", text(collection, R.id.searchResultItemCategoryTextView));
        assertEquals(View.INVISIBLE, collection.findViewById(R.id.searchResultItemReserveButton).getVisibility());
        assertEquals(View.GONE, collection.findViewById(R.id.searchResultItemReservingProgressBar).getVisibility());

        // With no one logged in, reserving opens the login screen. The intent carries the
        // reservation and the screen to go on to afterwards.
        results.onReserveButtonClicked(reserve);
        Intent login = shadowOf(results).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ReservationResultActivity.class, login.getSerializableExtra("callbackClass"));
        assertEquals("res-1001", ((Reservation) login.getParcelableExtra("reservation")).getReservationId());
    }

    @Test
    public void detailsShowTableYearAbstractAndChildren() {
        SearchResultActivity results = search(launchToFrontPage(), "havet");
        // Row 5's details page lists two child items instead of one item's own data.
        results.onSearchResultItemClicked(row(list(results), 5));
        SearchResultDetailsActivity collection = (SearchResultDetailsActivity) follow(results);
        ViewGroup children = collection.findViewById(R.id.searchResultDetailsChildrenLinearLayout);
        waitFor("the details", () -> children.getChildCount() == 2);
        // This details table has only the abstract row.
        assertEquals("Resumé: Bogen og lydbogen.", rows(collection));

        // The children may arrive in either order, so the book is picked by its title.
        View book = text(children.getChildAt(0), R.id.searchResultItemTitleTextView).equals("Havets hemmeligheder")
                ? children.getChildAt(0) : children.getChildAt(1);
        collection.onSearchResultItemClicked(book);
        SearchResultDetailsActivity details = (SearchResultDetailsActivity) follow(collection);
        assertEquals("Havets hemmeligheder", text(details.getWindow().getDecorView(), R.id.searchResultDetailsTitleTextView));
        waitFor("the table", () -> details.findViewById(R.id.searchResultDetailsProgressBar).getVisibility() == View.GONE);
        // rows() joins the table rows as key: value, with | between rows.
        assertEquals("Forlag: Nordlys|Sider: 312|Sprog: Dansk|År: 2019|Resumé: Roman om en fiskerfamilie på vestkysten.", rows(details));
        TableLayout table = details.findViewById(R.id.searchResultDetailsFormattedDetailsTableLayout);
        // The row colours alternate, starting with dark.
        assertEquals(details.getResources().getColor(R.color.searchResultDetailsTableRowColorDark), ((ColorDrawable) table.getChildAt(0).getBackground()).getColor());
        assertEquals(details.getResources().getColor(R.color.searchResultDetailsTableRowColorLight), ((ColorDrawable) table.getChildAt(1).getBackground()).getColor());

        Button reserve = details.findViewById(R.id.searchResultDetailsReserveImageButton);
        waitFor("the reserve button", () -> reserve.getVisibility() == View.VISIBLE);
        assertTrue(reserve.isEnabled());
        ImageView cover = details.findViewById(R.id.searchResultDetailsCoverImageView);
        // The details cover is checked at a width of 80, while the row cover was checked at a
        // height of 125.
        waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 80);
    }

    @Test
    public void detailsShowTheTitleAsItIs() throws Exception {
        // Rewrites the served data so that a title reads Collection, then checks that the details
        // screen shows it unchanged.
        AppTestSupport.serveChanged(temp.getRoot(), "title=\"Skoven\"", "title=\"Collection\"");
        SearchResultActivity results = search(launchToFrontPage(), "collection");
        results.onSearchResultItemClicked(row(list(results), 0));
        Activity details = follow(results);
        assertEquals("Collection", text(details.getWindow().getDecorView(), R.id.searchResultDetailsTitleTextView));
    }

    @Test
    public void unreservableDetailsSayWhy() {
        SearchResultActivity results = search(launchToFrontPage(), "lydbog");
        results.onSearchResultItemClicked(row(list(results), 0));
        Activity details = follow(results);
        Button reserve = details.findViewById(R.id.searchResultDetailsReserveImageButton);
        waitFor("the extras", () -> reserve.getVisibility() == View.VISIBLE);
        // An item that can't be reserved still shows its button, disabled, with the reason as the
        // button's text.
        assertFalse(reserve.isEnabled());
        assertEquals("Kan ikke reserveres", reserve.getText().toString());
    }

    @Test
    public void loginGoesOnWithTheRightPinAndStaysWithAWrongOne() {
        AuthenticateActivity login = openLogin(MyLoansActivity.class);
        // Uses a wrong pin for a known card.
        logIn(login, "1000", "0000");
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Login fejlede: Forkert lånernummer eller pinkode", ShadowToast.getTextOfLatestToast());
        // A refused login stays open, with its fields enabled for another try.
        assertFalse(login.isFinishing());
        assertTrue(((EditText) login.findViewById(R.id.authenticateBorrowerPasswordEditText)).isEnabled());

        logIn(login, "1000", "1234");
        waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The right pin goes on to the callback class and closes the login screen.
        assertEquals(MyLoansActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Logging in also stores the patron's preferred branch name.
        assertEquals("Hovedbiblioteket", dk.melnetix.libraryapp.authentication.Authentication.getInstance().getPreferredBranchName());
    }

    @Test
    public void rememberedCredentialsPrefillTheNextLoginUnlessTurnedOff() {
        AuthenticateActivity first = openLogin(MyLoansActivity.class);
        // Remembering the credentials is on by default.
        assertTrue(((CheckBox) first.findViewById(R.id.authenticateRememberCredentialsCheckBox)).isChecked());
        logIn(first, "1000", "1234");
        waitFor("login", () -> first.isFinishing());

        // The cleared singletons show that the prefilled values are kept somewhere outside those
        // objects.
        AppTestSupport.resetSingletons();
        AuthenticateActivity second = openLogin(MyLoansActivity.class);
        assertEquals("1000", text(second.getWindow().getDecorView(), R.id.authenticateBorrowerCardIdEditText));
        assertEquals("1234", text(second.getWindow().getDecorView(), R.id.authenticateBorrowerPasswordEditText));
        CheckBox remember = second.findViewById(R.id.authenticateRememberCredentialsCheckBox);
        // Unticking before the second login clears what was saved, so the third screen starts
        // empty and unticked.
        remember.performClick();
        logIn(second, "1000", "1234");
        waitFor("login", () -> second.isFinishing());

        AppTestSupport.resetSingletons();
        AuthenticateActivity third = openLogin(MyLoansActivity.class);
        assertEquals("", text(third.getWindow().getDecorView(), R.id.authenticateBorrowerCardIdEditText));
        assertFalse(((CheckBox) third.findViewById(R.id.authenticateRememberCredentialsCheckBox)).isChecked());
    }

    @Test
    public void reservingAtThePreferredBranchSucceedsOrToastsTheRefusal() {
        // Card 1000 has Hovedbiblioteket as its preferred branch, which the screen shows as the
        // pickup place.
        ReservationResultActivity confirm = reserve("1000", "1234", "res-1004", "Dybhavet");
        assertEquals("Dybhavet", text(confirm.getWindow().getDecorView(), R.id.reservationResultTitleTextView));
        assertEquals("Afhentes på Hovedbiblioteket", text(confirm.getWindow().getDecorView(), R.id.reservationResultPickupBranchStaticTextView));
        confirm.findViewById(R.id.reservationResultOkButton).performClick();
        waitFor("the answer", () -> confirm.isFinishing());
        // A successful reservation closes the screen and shows a toast.
        assertEquals("Materialet er reserveret", ShadowToast.getTextOfLatestToast());

        // An id the server doesn't know is refused. The screen stays open with OK enabled, so the
        // user can try again.
        ReservationResultActivity refused = reserve("1000", "1234", "res-unknown", "Ukendt");
        refused.findViewById(R.id.reservationResultOkButton).performClick();
        waitFor("the answer", () -> "Materialet kunne ikke reserveres".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        assertTrue(refused.findViewById(R.id.reservationResultOkButton).isEnabled());
    }

    @Test
    public void patronWithoutPreferredBranchIsSentToTheWebsite() {
        // Card 2000 has no preferred branch, so the screen shows a dialog instead of a pickup
        // place.
        ReservationResultActivity confirm = reserve("2000", "4321", "res-1004", "Dybhavet");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Du har ikke valgt et afhentningssted. Vælg et på www.bibliotek.example, og reserver så igen.",
                shadowOf(dialog).getMessage().toString());
        // Confirming opens the website in a viewer and closes the reservation screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the website", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent web = shadowOf(confirm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.bibliotek.example", web.getDataString());
        assertTrue(confirm.isFinishing());
    }

    /** Logs in through the login screen and answers the reservation screen it goes on to. */
    private ReservationResultActivity reserve(String card, String pin, String reservationId, String title) {
        // Each call starts from cleared singletons and a newly started app, so no earlier login
        // carries over.
        AppTestSupport.resetSingletons();
        Reservation reservation = new Reservation();
        reservation.setReservationId(reservationId);
        reservation.setTitle(title);
        // startApp runs the splash's setup but leaves its next screen unstarted, so the login
        // screen can be built directly.
        AppTestSupport.startApp();
        Intent intent = new Intent().putExtra("callbackClass", ReservationResultActivity.class).putExtra("reservation", reservation);
        AuthenticateActivity login = Robolectric.buildActivity(AuthenticateActivity.class, intent).setup().get();
        logIn(login, card, pin);
        // After login, the callback class is started and receives the reservation.
        return (ReservationResultActivity) follow(login);
    }

    private static AuthenticateActivity openLogin(Class<?> callback) {
        AppTestSupport.startApp();
        // The intent carries only the callback class, which is the screen the login goes on to.
        Intent intent = new Intent().putExtra("callbackClass", callback);
        return Robolectric.buildActivity(AuthenticateActivity.class, intent).setup().get();
    }

    private static void logIn(AuthenticateActivity login, String card, String pin) {
        ((EditText) login.findViewById(R.id.authenticateBorrowerCardIdEditText)).setText(card);
        ((EditText) login.findViewById(R.id.authenticateBorrowerPasswordEditText)).setText(pin);
        login.findViewById(R.id.authenticateLoginButton).performClick();
    }

    /** Types the query into the screen's search bar, presses search and waits for the hits. */
    static SearchResultActivity search(dk.melnetix.libraryapp.activityutils.LibraryAppActivity from, String query) {
        ((EditText) from.findViewById(R.id.searchBarEditText)).setText(query);
        // imageButton1 is passed as the clicked view.
        from.onSearchButtonClick(from.findViewById(R.id.imageButton1));
        SearchResultActivity results = (SearchResultActivity) follow(from);
        ListView list = list(results);
        // Waits for the first row's data as well as the count, since the count can arrive before
        // any rows are loaded.
        waitFor("hits", () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        return results;
    }

    private static ListView list(Activity results) {
        return results.findViewById(R.id.searchResultListView);
    }

    private static View row(ListView list, int position) {
        // Passing no view to reuse builds a fresh row each time, and asking for the row also makes
        // the adapter load that row's data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rows(Activity details) {
        TableLayout table = details.findViewById(R.id.searchResultDetailsFormattedDetailsTableLayout);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            // No separator goes before the first row.
            rows.append(i == 0 ? "" : "|").append(text(table.getChildAt(i), R.id.searchResultDetailsRowKeyTextView))
                    .append(": ").append(text(table.getChildAt(i), R.id.searchResultDetailsRowValueTextView));
        }
        return rows.toString();
    }
}
