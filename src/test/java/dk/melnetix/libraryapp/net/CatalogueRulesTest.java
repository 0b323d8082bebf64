/*
 * Robolectric tests for catalogue rules: how a remote list manager picks chunks to load, which
 * default cover each category gets, how cover URLs come from a cache and then from the service,
 * and how nested search results are parsed. The list test drives a subclass whose loadListChunk
 * only records the offset and count asked for, so the chunk arithmetic is checked without any
 * network. The cover URL test starts the server and the app first and waits for asynchronous
 * answers with waitFor. The parsing test reads the private children field by reflection.
 */
package dk.melnetix.libraryapp.net;

import static dk.melnetix.libraryapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.melnetix.libraryapp.AppTestSupport;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.SearchResultDataItem;
import dk.melnetix.libraryapp.utils.CategoryToDefaultCoverMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {

    /** Records the chunks the manager asks for. */
    private static class RecordingListManager extends RemoteListManager<String> {
        final List<String> requests = new ArrayList<>();

        @Override
        public void loadListChunk(int offset, int count) {
            requests.add(offset + "+" + count);
        }
    }

    @Test
    public void remoteListAsksForAlignedChunksAndAgainAfterAFailure() {
        RecordingListManager m = new RecordingListManager();
        // Index 45 lies in the chunk that starts at 40 when chunks are 20 long (45 / 20 = 2, and 2
        // × 20 = 40), so the first request must be 40+20, not 45+20.
        m.ensureIndexLoad(45);
        assertEquals(Arrays.asList("40+20"), m.requests);

        // The first chunk of 20 items arrives with a total of 45. Indices 0 to 19 then count as
        // loaded and index 20 onwards stays not loaded, as the next asserts check.
        m.chunkLoaded(0, 45, Collections.nCopies(20, "x"));
        assertEquals(45, m.getSize());
        assertEquals(RemoteListManager.STATE_LOADED, m.getLoadState(19));
        assertEquals(RemoteListManager.STATE_NOT_LOADED, m.getLoadState(20));
        // Index 5 lies in the loaded chunk 0, while 25 and 30 both lie in chunk 20. Only the first
        // of those two may ask for 20+20; the second finds the chunk already loading.
        m.ensureIndexLoad(5);
        m.ensureIndexLoad(25);
        m.ensureIndexLoad(30);
        assertEquals("a loaded or loading chunk is not asked for again", Arrays.asList("40+20", "20+20"), m.requests);
        assertEquals(RemoteListManager.STATE_LOADING, m.getLoadState(39));

        // A failed chunk must drop back to not loaded, so asking for index 30 again repeats the
        // 20+20 request instead of being ignored as loading.
        m.chunkLoadFailed(20, 20, "down");
        assertEquals(RemoteListManager.STATE_NOT_LOADED, m.getLoadState(39));
        m.ensureIndexLoad(30);
        assertEquals(Arrays.asList("40+20", "20+20", "20+20"), m.requests);

        // With a total of 45, a chunk at offset 40 can hold at most 5 items, so delivering 10 must
        // throw a RuntimeException.
        try {
            m.chunkLoaded(40, 45, Collections.nCopies(10, "x"));
            fail("a chunk past the total was taken");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void coverForEachCategory() {
        // "CD" in upper case and "dvd" in lower case are both expected to map. Several categories
        // share one cover, a compound name such as "film (dvd)" still gets the film cover, and
        // "collection" is expected to get the book cover.
        assertEquals(R.drawable.stock_cover_icon_cd, CategoryToDefaultCoverMapper.map("CD"));
        assertEquals(R.drawable.stock_cover_icon_film, CategoryToDefaultCoverMapper.map("dvd"));
        assertEquals(R.drawable.stock_cover_icon_magazine, CategoryToDefaultCoverMapper.map("artikel"));
        assertEquals(R.drawable.stock_cover_icon_node, CategoryToDefaultCoverMapper.map("node"));
        assertEquals(R.drawable.stock_cover_icon_node, CategoryToDefaultCoverMapper.map("lydbog"));
        assertEquals(R.drawable.stock_cover_icon_film, CategoryToDefaultCoverMapper.map("film (dvd)"));
        assertEquals(R.drawable.stock_cover_icon_book, CategoryToDefaultCoverMapper.map("collection"));
    }

    @Test
    public void coverUrlsComeFromTheCacheFirstThenFromTheService() {
        // The cover cache is a singleton, so it is fetched only after resetSingletons and
        // startApp. The assertions below rely on it starting with no entries.
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
        AppTestSupport.startApp();
        CoverUrlCache cache = CoverUrlCache.getInstance();
        List<Map<String, String>> answers = new ArrayList<>();

        // Nothing is cached on this first call, so no answer comes back synchronously; exactly one
        // answer arrives later from the service. According to the assertions, cov-1004 is left out
        // of that answer and out of the cache because its URL is empty.
        cache.getCoverUrl(new HashSet<>(Arrays.asList("cov-1001", "cov-1004")), answers::add);
        assertTrue("nothing is cached yet", answers.isEmpty());
        waitFor("the service", () -> answers.size() == 1);
        assertEquals(Collections.singletonMap("cov-1001", "http://127.0.0.1:18686/images/cover-book.png"), answers.get(0));
        assertNull("an empty URL is not kept", cache.getCoverUrlSync("cov-1004"));

        answers.clear();
        // cov-1001 is cached by now, so a first answer holding only that id comes back before any
        // wait. The uncached cov-1003 follows in a second answer from the service, which makes two
        // callbacks for one call.
        cache.getCoverUrl(new HashSet<>(Arrays.asList("cov-1001", "cov-1003")), answers::add);
        assertEquals(Collections.singletonMap("cov-1001", "http://127.0.0.1:18686/images/cover-book.png"), answers.get(0));
        waitFor("the service", () -> answers.size() == 2);
        assertEquals(Collections.singletonMap("cov-1003", "http://127.0.0.1:18686/images/cover-cd.png"), answers.get(1));
    }

    @Test
    public void searchResultItemReadsItsChildrenToo() {
        // Builds a three-level tree, parent to c1 to c2, to show that fromMap parses children
        // recursively. A record with no "children" key at all is then expected to give an empty
        // map.
        Map<String, Object> grandChild = record("c2", "Grandchild", new HashMap<>());
        Map<String, Object> children = new HashMap<>();
        children.put("c1", record("c1", "Child", Collections.singletonMap("c2", grandChild)));
        SearchResultDataItem item = SearchResultDataItem.fromMap(record("p", "Parent", children));

        assertEquals("Parent", item.getTitle());
        assertEquals("creator p", item.getCreator());
        assertEquals("cover-p", item.getCoverId());
        SearchResultDataItem parsedChild = fromChildren(item).get("c1");
        assertEquals("Child", parsedChild.getTitle());
        assertEquals("Grandchild", fromChildren(parsedChild).get("c2").getTitle());

        // record stores an explicit null under "children"; removing the key tests the case where
        // the key is absent rather than null.
        Map<String, Object> noChildren = record("n", "None", null);
        noChildren.remove("children");
        assertTrue(fromChildren(SearchResultDataItem.fromMap(noChildren)).isEmpty());
    }

    /**
     * Reads the private children field of SearchResultDataItem by reflection. If that field is
     * renamed or retyped, this throws a RuntimeException, which fails the test.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, SearchResultDataItem> fromChildren(SearchResultDataItem item) {
        try {
            java.lang.reflect.Field f = SearchResultDataItem.class.getDeclaredField("children");
            f.setAccessible(true);
            return (Map<String, SearchResultDataItem>) f.get(item);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds every key the search parser is given. creator and coverId are built from id, so
     * record("p", ...) gives "creator p" and "cover-p", the values the asserts expect.
     */
    private static Map<String, Object> record(String id, String title, Map<String, ?> children) {
        Map<String, Object> map = new HashMap<>();
        map.put("identifier", id);
        map.put("title", title);
        map.put("creator", "creator " + id);
        map.put("date", "2020");
        map.put("abstract", "");
        map.put("type", "bog");
        map.put("coverId", "cover-" + id);
        map.put("children", children);
        return map;
    }
}
