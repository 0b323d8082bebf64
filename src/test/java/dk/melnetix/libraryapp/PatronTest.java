/*
 * Exercises the menu and the patron screens (loans and reservations) that are reached through
 * login. loggedIn opens the chosen menu item from the front page, types a card number and PIN into
 * the login screen, presses login and returns the screen that follows. The tests then wait on the
 * list loads and check rows built by the adapters, the renewal toasts and the list reload that
 * follows a renew or a delete. Expected deadlines are checked against dd/MM yyyy text parsed with
 * SimpleDateFormat.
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
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatronTest {

    @Before
    public void setUp() {
        // Only the server and singletons are set here. Each test starts the app through
        // launchToFrontPage.
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void menuOpensEachScreenAndThePatronsOnesThroughLogin() {
        // menu clicks each item and takes the Intent it started. The patron items go to
        // AuthenticateActivity, with the screen to reach after login as callbackClass.
        FrontPageActivity frontPage = launchToFrontPage();
        assertEquals(FrontPageActivity.class.getName(), menu(frontPage, R.id.menuItemNews).getComponent().getClassName());
        assertEquals(OpeningHoursLibraryListActivity.class.getName(), menu(frontPage, R.id.menuItemOpeningHours).getComponent().getClassName());
        assertEquals(ItHappensActivity.class.getName(), menu(frontPage, R.id.menuItemItHappens).getComponent().getClassName());
        Intent loans = menu(frontPage, R.id.menuItemMyLoans);
        assertEquals(AuthenticateActivity.class.getName(), loans.getComponent().getClassName());
        assertEquals(MyLoansActivity.class, loans.getSerializableExtra("callbackClass"));
        Intent reservations = menu(frontPage, R.id.menuItemReservationList);
        assertEquals(AuthenticateActivity.class.getName(), reservations.getComponent().getClassName());
        assertEquals(MyReservationsActivity.class, reservations.getSerializableExtra("callbackClass"));
        // Choosing items from the front page starts the other screens without finishing the front
        // page.
        assertFalse("the front page stays", frontPage.isFinishing());

        // From the It happens screen, choosing another item finishes it.
        shadowOf(frontPage).clickMenuItem(R.id.menuItemItHappens);
        Activity itHappens = follow(frontPage);
        shadowOf(itHappens).clickMenuItem(R.id.menuItemOpeningHours);
        assertTrue("other screens give way to the one chosen", itHappens.isFinishing());
    }

    @Test
    public void loansShowCountNameOverdueDeadlineAndRenewableBoxes() {
        MyLoansActivity loans = (MyLoansActivity) loggedIn(R.id.menuItemMyLoans, "1000", "1234");
        ListView list = loans.findViewById(R.id.myLoansMyLoansListView);
        // A count of 4 alone is not enough: the last item must also be non-null before rows are
        // built from it.
        waitFor("the loans", () -> list.getAdapter().getCount() == 4 && list.getAdapter().getItem(3) != null);
        assertEquals("Mine lån (4)", text(loans.getWindow().getDecorView(), R.id.myLoansMyLoansTextView));
        assertEquals("Anna Jensen", text(loans.getWindow().getDecorView(), R.id.myLoansUserName));

        View overdue = row(list, 2);
        assertEquals("Dybhavet", text(overdue, R.id.myLoansItemTitleTextView));
        assertEquals("Lars Ravn", text(overdue, R.id.myLoansItemCreatorTextView));
        // The overdue loan's deadline has the past-deadline colour as background, and its checkbox
        // is INVISIBLE so it cannot be picked for renewal.
        assertEquals(loans.getResources().getColor(R.color.myLoansDeadlinePastBackgroundColor),
                ((ColorDrawable) overdue.findViewById(R.id.myLoansItemDeadlineTextView).getBackground()).getColor());
        assertEquals(View.INVISIBLE, overdue.findViewById(R.id.myLoansItemSelectedCheckBox).getVisibility());
        // Reusing the overdue row's view for row 3 must clear that background, so the colour does
        // not carry over to another loan.
        assertNull("the overdue loan's row, used again", list.getAdapter().getView(3, overdue, list).findViewById(R.id.myLoansItemDeadlineTextView).getBackground());
        assertNull(row(list, 0).findViewById(R.id.myLoansItemDeadlineTextView).getBackground());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.myLoansItemSelectedCheckBox).getVisibility());
    }

    @Test
    public void renewSelectedRenewsJustThoseAndReloads() throws Exception {
        MyLoansActivity loans = (MyLoansActivity) loggedIn(R.id.menuItemMyLoans, "1000", "1234");
        ListView list = loans.findViewById(R.id.myLoansMyLoansListView);
        waitFor("the loans", () -> list.getAdapter().getCount() == 4 && list.getAdapter().getItem(3) != null);
        // Both deadlines are read before renewing. Row 0 must stay the same, while row 1 must
        // move.
        String skoven = text(row(list, 0), R.id.myLoansItemDeadlineTextView);
        Date havet = date(text(row(list, 1), R.id.myLoansItemDeadlineTextView));

        // Ticking one box changes the button text to Forny valgte, so the press renews only the
        // ticked loan.
        row(list, 1).findViewById(R.id.myLoansItemSelectedCheckBox).performClick();
        Button renew = loans.findViewById(R.id.myLoansRenewAllImageButton);
        assertEquals("Forny valgte", renew.getText().toString());
        renew.performClick();
        waitFor("the renewal", () -> "Dit lån blev fornyet".equals(ShadowToast.getTextOfLatestToast()));
        // The reload is complete once row 1 is back and its deadline text differs from the one
        // before.
        waitFor("the reload", () -> list.getAdapter().getCount() == 4 && list.getAdapter().getItem(1) != null
                && !date(text(row(list, 1), R.id.myLoansItemDeadlineTextView)).equals(havet));
        // Exactly 30 days later: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. This is past the int
        // limit, so the first factor is a long.
        assertEquals(30L * 24 * 3600 * 1000, date(text(row(list, 1), R.id.myLoansItemDeadlineTextView)).getTime() - havet.getTime());
        assertEquals(skoven, text(row(list, 0), R.id.myLoansItemDeadlineTextView));
    }

    @Test
    public void renewAllReportsWhatCouldNotBeRenewed() {
        MyLoansActivity loans = (MyLoansActivity) loggedIn(R.id.menuItemMyLoans, "1000", "1234");
        ListView list = loans.findViewById(R.id.myLoansMyLoansListView);
        waitFor("the loans", () -> list.getAdapter().getCount() == 4);
        loans.findViewById(R.id.myLoansRenewAllImageButton).performClick();
        // With no box ticked, the button renews every loan. The toast reports how many of the four
        // were renewed, here 2.
        waitFor("the renewal", () -> "2 af dine 4 lån blev fornyet".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reservationsShowQueueOrPickupAndDeleteTheSelected() {
        MyReservationsActivity reservations = (MyReservationsActivity) loggedIn(R.id.menuItemReservationList, "1000", "1234");
        ListView list = reservations.findViewById(R.id.myReservationsListView);
        // Waiting for the count and a non-null last item, as with the loans.
        waitFor("the reservations", () -> list.getAdapter().getCount() == 3 && list.getAdapter().getItem(2) != null);
        assertEquals("Reservationer (3)", text(reservations.getWindow().getDecorView(), R.id.myReservationsReservationsTextView));
        assertEquals("Anna Jensen", text(reservations.getWindow().getDecorView(), R.id.myReservationsUserNameTextView));

        View queued = row(list, 0);
        assertEquals("Havets sange", text(queued, R.id.myReservationsItemTitleTextView));
        // A queued reservation shows its place in the queue, and its pickup expiry is INVISIBLE; a
        // ready one shows the reverse.
        assertEquals("Nr. 2 i køen", text(queued, R.id.myReservationsItemQueuePositionTextView));
        assertEquals(View.INVISIBLE, queued.findViewById(R.id.myReservationsItemPickupExpireDateTextView).getVisibility());
        // Branch names are filled in after the rows themselves, so the third row is built again
        // until its branch reads Hovedbiblioteket.
        waitFor("the branch names", () -> text(row(list, 2), R.id.myReservationsItemPickupBranchTextView).equals("Hovedbiblioteket"));
        View ready = row(list, 2);
        // Expected expiry is now plus 4 days (345,600,000 ms) in dd/MM yyyy form, so it follows
        // the clock at test time.
        assertEquals(new SimpleDateFormat("dd/MM yyyy").format(new Date(System.currentTimeMillis() + 4L * 24 * 3600 * 1000)),
                text(ready, R.id.myReservationsItemPickupExpireDateTextView));
        assertEquals(View.INVISIBLE, ready.findViewById(R.id.myReservationsItemQueuePositionTextView).getVisibility());

        Button delete = reservations.findViewById(R.id.myReservationsConfirmImageButton);
        // The delete button stays GONE until onOkButtonClicked. It then shows but stays disabled
        // until a row is ticked.
        assertEquals(View.GONE, delete.getVisibility());
        reservations.onOkButtonClicked(new Button(reservations));
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertFalse(delete.isEnabled());
        queued.findViewById(R.id.myReservationsItemSelectedCheckBox).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        // After the delete, the list reloads with two reservations, and the deleted title must be
        // absent.
        waitFor("the reload", () -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(1) != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            titles.add(text(row(list, i), R.id.myReservationsItemTitleTextView));
        }
        assertFalse(titles.contains("Havets sange"));
    }

    /** Opens the menu item from the front page and logs in on the way. */
    private static Activity loggedIn(int menuItem, String card, String pin) {
        FrontPageActivity frontPage = launchToFrontPage();
        // Choosing a patron item opens login. follow returns it so the card and PIN fields can be
        // filled before pressing login.
        shadowOf(frontPage).clickMenuItem(menuItem);
        AuthenticateActivity login = (AuthenticateActivity) follow(frontPage);
        ((EditText) login.findViewById(R.id.authenticateBorrowerCardIdEditText)).setText(card);
        ((EditText) login.findViewById(R.id.authenticateBorrowerPasswordEditText)).setText(pin);
        login.findViewById(R.id.authenticateLoginButton).performClick();
        // The screen that follows login is the one named as callbackClass for the chosen item.
        return follow(login);
    }

    private static Intent menu(Activity activity, int item) {
        // getNextStartedActivity takes the Intent off the queue, so each call reads only the
        // Intent from its own click.
        shadowOf(activity).clickMenuItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View row(ListView list, int position) {
        // Passing null as the view to reuse builds a new row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    private static Date date(String ddMMyyyy) {
        try {
            // Parses the dd/MM yyyy text of a deadline or expiry field.
            return new SimpleDateFormat("dd/MM yyyy").parse(ddMMyyyy);
        } catch (java.text.ParseException e) {
            // The checked ParseException is wrapped, so callers, including the waitFor conditions,
            // need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
