/*
 * Robolectric tests for patron rules, run against the service: how libraries are ordered,
 * parcelled and validated, the count a loans list manager keeps across its loaded chunks, and how
 * a reservations list manager reports a refusal, a lost network and a logged-in load. setUp starts
 * the server, resets the singletons and starts the app before each test, so every test begins from
 * fresh singletons. logIn sets the card and pin on the Authentication singleton and blocks until
 * authentication succeeds. Recorder collects the asynchronous chunk outcomes, and each wait counts
 * events so that the assertions that follow see the chunk just reported.
 */
package dk.melnetix.libraryapp.net;

import static dk.melnetix.libraryapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import dk.melnetix.libraryapp.AppTestSupport;
import dk.melnetix.libraryapp.authentication.Authentication;
import dk.melnetix.libraryapp.authentication.AuthenticationListener;
import dk.melnetix.libraryapp.model.Library;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PatronRulesTest {

    /** Remembers what the list manager reports. */
    private static class Recorder implements RemoteListManagerListener {
        final List<String> events = new ArrayList<>();

        public void listLengthChanged(int newSize) {
        }

        public void loadedStateChanged(List<Integer> indices, int newState) {
        }

        public void chunkLoaded(int offset, int chunkSize) {
            events.add("loaded " + offset + "+" + chunkSize);
        }

        public void chunkLoadFailed(int offset, int count, String error) {
            events.add("failed " + offset + "+" + count + ": " + error);
        }
    }

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
        AppTestSupport.startApp();
    }

    @Test
    public void librariesSortByPriorityAndNeedTheirFields() {
        // A library with a null priority is expected to sort first, and the rest by descending
        // priority: 10, then 5, then 3.
        Library none = Library.fromMap(library("none", null));
        List<Library> libraries = new ArrayList<>(Arrays.asList(
                Library.fromMap(library("low", 3)), Library.fromMap(library("high", 10)), none, Library.fromMap(library("mid", 5))));
        Collections.sort(libraries);
        // The other three are checked by id on the next lines, so this line only pins none at
        // index 0.
        assertEquals(Arrays.asList(none, libraries.get(1), libraries.get(2), libraries.get(3)), libraries);
        assertEquals("high", libraries.get(1).getId());
        assertEquals("mid", libraries.get(2).getId());
        assertEquals("low", libraries.get(3).getId());
        assertEquals(libraries.get(2), Library.findByAbbr(libraries, "mid"));
        // Two libraries with a null priority are expected to compare equal whatever their ids.
        assertEquals(0, none.compareTo(Library.fromMap(library("none too", null))));

        // Round trip through a Parcel: write, rewind with setDataPosition(0) so reading starts at
        // the beginning, then rebuild through CREATOR. The copy must keep open and compare equal
        // to the original.
        Parcel parcel = Parcel.obtain();
        none.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Library copy = Library.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isOpen());
        assertEquals(0, copy.compareTo(none));

        // fromMap is expected to return null, not throw, when a field is missing (fax) or has the
        // wrong type (phone as an Integer). The empty fax string in library() is still accepted.
        Map<String, Object> noFax = library("x", 1);
        noFax.remove("fax");
        assertNull(Library.fromMap(noFax));
        Map<String, Object> badPhone = library("x", 1);
        badPhone.put("phone", 12345678);
        assertNull(Library.fromMap(badPhone));
    }

    @Test
    public void renewableLoansAreCountedOverEveryLoadedChunk() {
        logIn("1000", "1234");
        // Chunks are loaded directly with loadListChunk, and out of order with the last two first.
        // This shows that the count covers every loaded chunk, not only the latest.
        LoansRemoteListManager loans = new LoansRemoteListManager();
        Recorder recorder = new Recorder();
        loans.addListener(recorder);

        loans.loadListChunk(2, 2);
        waitFor("the last two loans", () -> recorder.events.size() == 1);
        // After loans 2 and 3 alone, the count read through EXTRA_RESULT_DATA_RESERVABLE_COUNT is
        // 0, yet getSize already gives 4. The total therefore comes with the first reply, not from
        // the number of items loaded.
        assertEquals(0, loans.getExtraResultData(LoansRemoteListManager.EXTRA_RESULT_DATA_RESERVABLE_COUNT));
        assertEquals(4, loans.getSize());

        loans.loadListChunk(0, 2);
        waitFor("the first two loans", () -> recorder.events.size() == 2);
        assertEquals(2, loans.getExtraResultData(LoansRemoteListManager.EXTRA_RESULT_DATA_RESERVABLE_COUNT));
        // Loading chunk 0 a second time leaves the count at 2, so a reloaded chunk replaces its
        // earlier share of the count rather than adding to it.
        loans.loadListChunk(0, 2);
        waitFor("the first two again", () -> recorder.events.size() == 3);
        assertEquals(2, loans.getExtraResultData(LoansRemoteListManager.EXTRA_RESULT_DATA_RESERVABLE_COUNT));

        // Reloaded as a list of one loan, the other patron's, only that one counts.
        logIn("2000", "4321");
        // reset is expected to drop the loaded chunks and load again under the new login; a fourth
        // event arrives, and the count falls to patron 2000's single loan.
        loans.reset();
        waitFor("the other patron's loan", () -> recorder.events.size() == 4);
        assertEquals(1, loans.getSize());
        assertEquals(1, loans.getExtraResultData(LoansRemoteListManager.EXTRA_RESULT_DATA_RESERVABLE_COUNT));
    }

    @Test
    public void reservationsThatCannotBeHadFailTheirChunk() {
        // No logIn yet. The first load is expected to fail with the app's own message, and after
        // the network is switched off the failure text changes. Only after logging in does a chunk
        // arrive.
        ReservationsRemoteListManager reservations = new ReservationsRemoteListManager();
        Recorder recorder = new Recorder();
        reservations.addListener(recorder);

        reservations.loadListChunk(0, 20);
        waitFor("the refusal", () -> recorder.events.size() == 1);
        assertEquals("failed 0+20: Kunne ikke hente dine reservationer", recorder.events.get(0));

        // Offline, the chunk is expected to fail with "No network connection available". The
        // network is switched on again before logIn, which needs the service.
        AppTestSupport.setOnline(false);
        reservations.loadListChunk(0, 20);
        waitFor("the failure", () -> recorder.events.size() == 2);
        assertEquals("failed 0+20: No network connection available", recorder.events.get(1));

        AppTestSupport.setOnline(true);
        logIn("1000", "1234");
        reservations.loadListChunk(0, 20);
        waitFor("the reservations", () -> recorder.events.size() == 3);
        // The chunk reports the three items held for card 1000, not the 20 that were requested.
        assertEquals("loaded 0+3", recorder.events.get(2));
        assertEquals("Havets sange", reservations.getItem(0).getTitle());
        assertTrue(reservations.getItem(2).hasPickupExpireDate());
    }

    /**
     * Sets the credentials, then waits on a one-element array, because the anonymous listener can
     * only write into an effectively final holder. A failed login throws an AssertionError
     * carrying the message, from inside the callback.
     */
    private static void logIn(String card, String pin) {
        Authentication.getInstance().setBorrowerCardId(card);
        Authentication.getInstance().setBorrowerPassword(pin);
        final boolean[] done = new boolean[1];
        Authentication.getInstance().authenticate(new AuthenticationListener() {
            public void succeeded() {
                done[0] = true;
            }

            public void failed(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor("login", () -> done[0]);
    }

    /**
     * Every field fromMap is shown to need is present and of the expected type, so a test can
     * remove or retype a single field. Priority may be null to exercise the ordering for libraries
     * without a priority.
     */
    private static Map<String, Object> library(String id, Integer priority) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("name", "Bibliotek " + id);
        map.put("street", "Vej 1");
        map.put("city", "By");
        map.put("phone", "1");
        map.put("fax", "");
        map.put("open", true);
        map.put("priority", priority);
        return map;
    }
}
