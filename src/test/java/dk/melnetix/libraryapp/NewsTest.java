/*
 * Checks the news side of the app under Robolectric. This covers the splash screen handing over to
 * the front page, which fills four featured slots by category and a bottom list with the rest. It
 * also covers the cache that serves news offline, the HTML detail page with its reserve bridge,
 * and the arrangements list. Most tests reach the data through launchToFrontPage or a splash
 * start, then wait on views filled in the background. Some tests alter the served data first
 * through serveChanged, which is given the temporary folder and pairs of text. Others write
 * straight into InfoGalleriCache and reset the singletons, so the next start reads the cache
 * afresh.
 */
package dk.melnetix.libraryapp;

import static dk.melnetix.libraryapp.AppTestSupport.follow;
import static dk.melnetix.libraryapp.AppTestSupport.launchToFrontPage;
import static dk.melnetix.libraryapp.AppTestSupport.text;
import static dk.melnetix.libraryapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import dk.melnetix.lib.model.Channel;
import dk.melnetix.lib.model.InfoGalleriModel;
import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.lib.model.cache.InfoGalleriCache;
import dk.melnetix.libraryapp.model.Reservation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Its root is handed to serveChanged. The folder is new for each test, so altered data never
     * carries over.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Unlike the other test classes, setUp does not start the app. Each test starts it itself,
        // either online or after going offline.
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void launcherShowsSplashThenFillsFrontPageByCategory() {
        LibraryAppActivity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        assertEquals("Version 1.0", text(splash.getWindow().getDecorView(), R.id.splashVersionTextView));
        assertNotNull(((ImageView) splash.findViewById(R.id.splashImageView)).getDrawable());

        // follow gives back the screen the splash started, here the front page.
        FrontPageActivity frontPage = (FrontPageActivity) follow(splash);
        // The bottom-right slot having a child is the condition waited on before any slot is read.
        waitFor("news", () -> ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutBottomRight)).getChildCount() > 0);

        // Top left accepts either of two headlines, so the test holds whichever of those items
        // lands there.
        assertTrue(featured(frontPage, R.id.featuredNewsLinearLayoutTopLeft).startsWith("Nyt bibliotek")
                || featured(frontPage, R.id.featuredNewsLinearLayoutTopLeft).startsWith("Ændrede"));
        assertEquals("Højtlæsning for de mindste", featured(frontPage, R.id.featuredNewsLinearLayoutTopRight));
        assertEquals("Ny musik på hylderne", featured(frontPage, R.id.featuredNewsLinearLayoutBottomLeft));
        assertEquals("Forfatteraften med Karen Holm", featured(frontPage, R.id.featuredNewsLinearLayoutBottomRight));
        // The other Forside item and the one without a slot category go to the list; no arrangements.
        List<String> list = bottomList(frontPage);
        // Two items remain for the bottom list: the other front-page item and the one with no slot
        // category. Arrangements never appear here.
        assertEquals(2, list.size());
        assertTrue(list.contains("Lån e-bøger hjemmefra"));

        // A refresh tells the observers once, whatever the number of channels.
        int[] told = {0};
        // The lambda counts notifications in a one-element array, since a lambda cannot assign to
        // a local int.
        InfoGalleriModel.getInstance().addInfoObjectsObserver((model, arg) -> told[0]++);
        InfoGalleriModel.getInstance().refresh();
        waitFor("the refresh", () -> told[0] > 0);
        // The wait ends at the first notice. The equality then checks that no second notice came
        // by that point, though the refresh covers several channels.
        assertEquals(1, told[0]);

        View bottomRight = ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutBottomRight)).getChildAt(0);
        // Clicking a featured view starts the detail screen with the item's id string, of the form
        // customer::item.
        frontPage.onNewsItemClicked(bottomRight);
        Intent details = shadowOf(frontPage).getNextStartedActivity();
        assertEquals(NewsItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("bob::n4", details.getStringExtra("infoObjectId"));
    }

    @Test
    public void emptySlotsAreFilledInOrderFromTheItemsLeft() {
        // Without network throughout, so the front page shows only what the cache holds.
        AppTestSupport.setOnline(false);
        AppTestSupport.startApp();
        // A channel built by hand with three items, two in the Musik category and one in Andet,
        // each headline being its category and id.
        Channel channel = Channel.fromXml("<channel><id>test</id><customer-id>bob</customer-id></channel>");
        for (String[] item : new String[][] {{"x1", "Musik"}, {"x2", "Musik"}, {"x3", "Andet"}}) {
            channel.addInfoObject(InfoObject.fromXml("<element language=\"da\"><id>bob::" + item[0] + "</id><category>"
                    + item[1] + "</category><headline>" + item[1] + " " + item[0] + "</headline></element>"));
        }
        // saveChannel is only called once the cache reports its channels, so the save happens
        // after the cache has loaded.
        waitFor("the cache", () -> InfoGalleriCache.getInstance().getChannels() != null);
        InfoGalleriCache.getInstance().saveChannel(channel);

        // Resetting the singletons before the next start makes the front page read the saved
        // channel back from the cache.
        AppTestSupport.resetSingletons();
        FrontPageActivity frontPage = (FrontPageActivity) follow(Robolectric.buildActivity(LibraryAppActivity.class).setup().get());
        waitFor("the cached items", () -> ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutBottomLeft)).getChildCount() > 0);

        // One Musik item takes its slot; the other two fill top left and top right in that order.
        String bottomLeft = featured(frontPage, R.id.featuredNewsLinearLayoutBottomLeft);
        assertTrue(bottomLeft.startsWith("Musik"));
        // Worked case: if bottom left shows "Musik x1", rest becomes Musik x2 and Andet x3, and
        // each top slot must hold one of those.
        List<String> rest = new ArrayList<>(List.of("Musik x1", "Musik x2", "Andet x3"));
        rest.remove(bottomLeft);
        assertTrue(rest.contains(featured(frontPage, R.id.featuredNewsLinearLayoutTopLeft)));
        assertTrue(rest.contains(featured(frontPage, R.id.featuredNewsLinearLayoutTopRight)));
        // With only three items, the fourth slot stays empty and nothing is left for the bottom
        // list.
        assertEquals(0, ((ViewGroup) frontPage.findViewById(R.id.featuredNewsLinearLayoutBottomRight)).getChildCount());
        assertTrue(bottomList(frontPage).isEmpty());
    }

    @Test
    public void unsupportedAppGetsOutOfDateDialog() throws Exception {
        // The served data has its apiKey attribute text replaced. The splash must then show the
        // out-of-date dialog and start no other screen.
        AppTestSupport.serveChanged(temp.getRoot(), "apiKey=\"bob-7e1c4a\"", "apiKey=\"retired\"");
        LibraryAppActivity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This application is out of date, please update it", shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheNextStartShowsCachedNews() {
        // The online start fills the cache. The wait for both bottom-list items ensures the cache
        // holds everything before going offline.
        FrontPageActivity online = launchToFrontPage();
        waitFor("all news", () -> bottomList(online).size() == 2);

        AppTestSupport.resetSingletons();
        AppTestSupport.setOnline(false);
        LibraryAppActivity splash = Robolectric.buildActivity(LibraryAppActivity.class).setup().get();
        FrontPageActivity offline = (FrontPageActivity) follow(splash);
        // The offline start toasts the no-connection text but still moves on to the front page.
        assertEquals("Ingen forbindelse til internettet", ShadowToast.getTextOfLatestToast());
        waitFor("cached news", () -> bottomList(offline).size() == 2);
        assertEquals("Forfatteraften med Karen Holm", featured(offline, R.id.featuredNewsLinearLayoutBottomRight));
    }

    @Test
    public void channelNamedWithAnAmpersandComesBackFromTheCache() {
        AppTestSupport.setOnline(false);
        AppTestSupport.startApp();
        waitFor("the cache", () -> InfoGalleriCache.getInstance().getChannels() != null);
        // The channel name holds an escaped ampersand. After saving and a fresh start, it must
        // read back as a plain & from the cache.
        InfoGalleriCache.getInstance().saveChannel(Channel.fromXml("<channel><id>born</id><customer-id>bob</customer-id>"
                + "<names><name language=\"da\">Børn &amp; unge</name></names></channel>"));

        AppTestSupport.resetSingletons();
        AppTestSupport.startApp();
        waitFor("the cache", () -> InfoGalleriCache.getInstance().getChannels() != null);
        assertEquals(1, InfoGalleriCache.getInstance().getChannels().size());
        assertEquals("Børn & unge", InfoGalleriCache.getInstance().getChannels().get(0).getNames().get("da"));
    }

    @Test
    public void detailsPageShowsStandardItemWithImageAndReserveButton() {
        launchToFrontPage();
        String html = detailsHtml("bob::n4");
        // Headline and subheadline are wrapped in divs with those class names. A reserve button
        // appears when the item carries reservation data.
        assertTrue(html.contains("<div class=\"headline\">Forfatteraften med Karen Holm</div>"));
        assertTrue(html.contains("<div class=\"subheadline\">Reserver romanen allerede nu</div>"));
        assertTrue(html.contains("Karen Holm fortæller om sin roman"));
        assertTrue(html.contains("onclick=\"reserve();\""));
        // The item's own image is put inline as a base64 JPEG data URI, and a plain news item gets
        // no startTime div.
        assertTrue(html.contains("class=\"frontpage_image\" src=\"data:image/jpeg;base64,"));
        assertFalse(html.contains("class=\"startTime\""));
    }

    @Test
    public void detailsPageShowsTheItemsSignsAsText() throws Exception {
        // Two pairs of replacements put &, < and > into the headline and the body. The page must
        // keep them escaped, so they show as signs and not as markup.
        AppTestSupport.serveChanged(temp.getRoot(), "<headline>Forfatteraften med Karen Holm</headline>",
                "<headline>Forfatteraften: Holm &amp; &lt;Havet&gt;</headline>", "om sin roman Havets", "om sin roman &lt;Havets");
        launchToFrontPage();
        String html = detailsHtml("bob::n4");
        assertTrue(html.contains("<div class=\"headline\">Forfatteraften: Holm &amp; &lt;Havet&gt;</div>"));
        assertTrue(html.contains("om sin roman &lt;Havets hemmeligheder."));
    }

    @Test
    public void closedScreensNoLongerFollowTheNews() {
        launchToFrontPage();
        // Both screens are built and then destroyed, so any observers they registered should be
        // gone before the refresh.
        ActivityController<FrontPageActivity> frontPage = Robolectric.buildActivity(FrontPageActivity.class).setup().destroy();
        ActivityController<ItHappensActivity> itHappens = Robolectric.buildActivity(ItHappensActivity.class).setup().destroy();
        ViewGroup news = frontPage.get().findViewById(R.id.bottomNewsLinearLayout);
        // The views are emptied first, so a refill by a destroyed screen would show as a nonzero
        // count after the refresh.
        news.removeAllViews();
        ArrayAdapter<?> arrangements = (ArrayAdapter<?>) ((ListView) itHappens.get().findViewById(R.id.itHappensListView)).getAdapter();
        arrangements.clear();

        int[] told = {0};
        InfoGalleriModel.getInstance().addInfoObjectsObserver((model, arg) -> told[0]++);
        InfoGalleriModel.getInstance().refresh();
        waitFor("the refresh", () -> told[0] > 0);
        assertEquals(0, news.getChildCount());
        assertEquals(0, arrangements.getCount());
    }

    @Test
    public void detailsPageShowsArrangementStartAndLinkifiedBody() {
        launchToFrontPage();
        String arrangement = detailsHtml("bob::a2");
        // An arrangement gets a startTime div in the form dd/MM yyyy kl. HH:mm.
        assertTrue(arrangement.contains("<div class=\"startTime\">07/01 2027 kl. 19:00</div>"));
        // No image of its own: the customer's no-image picture; no "reserver" metadata: no button.
        assertTrue(arrangement.contains("class=\"frontpage_image\""));
        assertFalse(arrangement.contains("reserve();\">"));

        String linked = detailsHtml("bob::n1");
        // A bare URL in the body of item n1 is turned into an anchor whose text is the URL itself.
        assertTrue(linked.contains("<a href=\"http://www.bibliotek.example/strandby\">http://www.bibliotek.example/strandby</a>"));
    }

    @Test
    public void reserveBridgeStartsLoginForTheNamedMaterial() throws Exception {
        launchToFrontPage();
        NewsItemDetailsActivity details = openDetails("bob::n4");
        WebView web = details.findViewById(R.id.newsItemDetailsWebView);
        // The bridge is only looked up after the page has loaded.
        waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        Object bridge = shadowOf(web).getJavascriptInterface("hostObject");
        // getMethod finds the public reserve method. setAccessible lets the reflective call
        // through even if the bridge's own class is not public.
        Method reserve = bridge.getClass().getMethod("reserve");
        reserve.setAccessible(true);
        reserve.invoke(bridge);
        // peekNextStartedActivity leaves the Intent in place, so getNextStartedActivity below
        // still returns it.
        waitFor("login", () -> shadowOf(details).peekNextStartedActivity() != null);

        Intent login = shadowOf(details).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), login.getComponent().getClassName());
        // Login is started with ReservationResultActivity as the screen to go on to. The
        // Reservation parcel carries the reservation id and the item's headline as title.
        assertEquals(ReservationResultActivity.class, login.getSerializableExtra("callbackClass"));
        Reservation reservation = login.getParcelableExtra("reservation");
        assertEquals("res-1001", reservation.getReservationId());
        assertEquals("Forfatteraften med Karen Holm", reservation.getTitle());
    }

    @Test
    public void itHappensListsArrangementsAndOpensOne() {
        launchToFrontPage();
        ItHappensActivity itHappens = Robolectric.buildActivity(ItHappensActivity.class).setup().get();
        ListView list = itHappens.findViewById(R.id.itHappensListView);
        // There is no wait here. The count is read right after setup, so the three arrangements
        // must already be loaded by launchToFrontPage.
        assertEquals(3, list.getAdapter().getCount());

        List<String> rows = new ArrayList<>();
        View strikkecafe = null;
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.itHappensItemTextView) + " " + text(row, R.id.itHappensItemDateTextView));
            if (text(row, R.id.itHappensItemTextView).equals("Strikkecafé")) {
                // The row's inner layout is kept because onItHappensItemClicked is handed that
                // view, not the row.
                strikkecafe = row.findViewById(R.id.itHappensItemLayout);
            }
        }
        assertTrue(rows.contains("Strikkecafé 07/01 2027 kl. 19:00"));
        assertTrue(rows.contains("Julekoncert i salen 20/12 2026 kl. 15:00"));

        itHappens.onItHappensItemClicked(strikkecafe);
        Intent details = shadowOf(itHappens).getNextStartedActivity();
        assertEquals(NewsItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("bob::a2", details.getStringExtra("infoObjectId"));
    }

    private NewsItemDetailsActivity openDetails(String id) {
        Intent intent = new Intent().putExtra("infoObjectId", id);
        return Robolectric.buildActivity(NewsItemDetailsActivity.class, intent).setup().get();
    }

    private String detailsHtml(String id) {
        Activity details = openDetails(id);
        WebView web = details.findViewById(R.id.newsItemDetailsWebView);
        waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // data is the HTML string last given to loadDataWithBaseURL. Every call builds a new
        // detail screen for the id.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String featured(Activity frontPage, int slot) {
        // Reads the headline text view inside the slot's first child. It fails if the slot is
        // still empty.
        return text(((ViewGroup) frontPage.findViewById(slot)).getChildAt(0), R.id.featuredNewsItemTextView6);
    }

    private static List<String> bottomList(Activity frontPage) {
        // Collects the headline of every bottom-list child in on-screen order.
        ViewGroup list = frontPage.findViewById(R.id.bottomNewsLinearLayout);
        List<String> headlines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            headlines.add(text(list.getChildAt(i), R.id.newsItemTextView));
        }
        return headlines;
    }
}
