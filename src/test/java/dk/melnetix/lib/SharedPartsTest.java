/*
 * Robolectric tests for the shared library parts, run against the local server that AppTestSupport
 * starts. They cover the video view's play button, timeline and fading controls, and image loading
 * through the image service and its on-disk cache. They also cover uncaught exceptions becoming
 * error reports that stay pending when sending fails, galleries read from XML-RPC maps, and the
 * library XML-RPC client called directly without a screen. Asynchronous answers are awaited with
 * waitFor and gathered into lists or maps that the assertions then read.
 */
package dk.melnetix.lib;

import static dk.melnetix.libraryapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

import dk.melnetix.R;
import dk.melnetix.lib.model.Gallery;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.ErrorReport;
import dk.melnetix.lib.views.MelnetixVideoView;
import dk.melnetix.lib.views.MelnetixVideoViewListener;
import dk.melnetix.lib.xmlrpc.InfoGalleriXmlRpcClient;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.AppTestSupport;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    /**
     * Runs before each test in this order: the server first, then the singleton reset, then the
     * app start that relies on both.
     */
    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
        AppTestSupport.startApp();
    }

    @Test
    public void videoViewPlaysPausesAndFadesItsControls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The video view is placed in a real activity, so its child views can be clicked and
        // animated.
        MelnetixVideoView video = new MelnetixVideoView(activity);
        activity.setContentView(video);
        List<String> heard = new ArrayList<>();
        video.addListener(new MelnetixVideoViewListener() {
            public void uiFadeInStarted(Animation animation) {
                heard.add("fade in");
            }

            public void uiFadeOutStarted(Animation animation) {
                heard.add("fade out");
            }

            public void playbackFinished() {
                heard.add("finished");
            }

            public void playbackStarted() {
                heard.add("started");
            }
        });
        // The play button and the timeline are found by the plain view ids 1 and 2.
        View play = video.findViewById(1);

        // Each click swaps the background between the pause and play drawables. Only starting
        // playback is heard; pausing adds nothing to the list.
        play.performClick();
        assertEquals(R.drawable.pause_button_drawable, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.play_button_drawable, shadowOf(play.getBackground()).getCreatedFromResId());
        assertEquals(List.of("started"), heard);

        // Letting go of the timeline leaves a paused video paused, and resumes a playing one as the
        // play button does.
        SeekBar timeline = video.findViewById(2);
        shadowOf(timeline).getOnSeekBarChangeListener().onStartTrackingTouch(timeline);
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);
        assertEquals(R.drawable.play_button_drawable, shadowOf(play.getBackground()).getCreatedFromResId());
        assertEquals(List.of("started"), heard);
        // Playing again first means the second drag happens during playback, so its release
        // resumes playback and adds another "started", three in all.
        play.performClick();
        shadowOf(timeline).getOnSeekBarChangeListener().onStartTrackingTouch(timeline);
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);
        assertEquals(R.drawable.pause_button_drawable, shadowOf(play.getBackground()).getCreatedFromResId());
        assertEquals(List.of("started", "started", "started"), heard);

        // The controls start hidden. A touch fades them in, and 600 ms of main looper time is
        // advanced before visibility is checked; a second touch fades them out again.
        assertEquals(View.INVISIBLE, play.getVisibility());
        touch(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, play.getVisibility());
        touch(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertEquals(List.of("started", "started", "started", "fade in", "fade out"), heard);
    }

    @Test
    public void imageComesThroughTheImageServiceThenFromTheCache() throws Exception {
        // The URL points at the local server's image path on port 18686.
        URL url = new URL("http://127.0.0.1:18686/images/news-1.png");
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        ImageCache.getInstance().loadImage(url, first, null, 50, 40);
        waitFor("the image", () -> first.getDrawable() != null);
        Bitmap loaded = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // The bitmap has the requested size of 50 by 40, not the size of the source image.
        assertEquals(50, loaded.getWidth());
        assertEquals(40, loaded.getHeight());

        // The cache is a database named images. Exactly one row shows the image was stored once,
        // keyed by the image service URL rather than the one asked for.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("images").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT url FROM images", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertTrue(rows.getString(0).startsWith("http://images.example/?m=crop&q=2&u="));
        }
        db.close();

        // Pointing the HTTP proxy at port 1 keeps the second load from reaching the image service,
        // so a drawable present straight after loadImage must come from the cache. The old port is
        // put back in finally.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            ImageView second = new ImageView(RuntimeEnvironment.getApplication());
            ImageCache.getInstance().loadImage(url, second, null, 50, 40);
            assertNotNull("served from the cache at once", second.getDrawable());
            assertEquals(50, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void uncaughtExceptionIsReportedAndStaysPendingWhenTheSendFails() throws Exception {
        // The pending set is a static field read by reflection; emptying it first makes the counts
        // below exact.
        pendingReports().clear();
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is set before the application's onCreate, and the list records the
        // exceptions that reach it after the app's own handling.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        RuntimeEnvironment.getApplication().onCreate();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // The exception is thrown on its own thread so it reaches the default uncaught handler;
        // join waits until that thread has ended.
        crashing.start();
        crashing.join();

        Set<ErrorReport> pending = pendingReports();
        assertEquals(1, pending.size());
        ErrorReport report = pending.iterator().next();
        assertEquals("Uncaught exception class java.lang.IllegalStateException", report.getDescription());
        assertEquals("boom", report.getException().getMessage());
        // The extra text starts with automatic fields, among them the customer id, the app version
        // and the InfoGalleri XML-RPC host.
        assertTrue(report.getExtra().startsWith("Automatic extras:\nCustomer id: bob\n"));
        assertTrue(report.getExtra().contains("App version: 1.0(Vinter)\n"));
        assertTrue(report.getExtra().contains("InfoGalleri XML-RPC hostname: http://127.0.0.1:18686/infogalleri\n"));

        Thread second = new Thread(() -> {
            throw new IllegalArgumentException("bang");
        });
        second.start();
        second.join();
        assertEquals("both are kept, to be tried again", 2, pendingReports().size());
        // Send failures are counted from the log for that tag; only messages starting with "Failed
        // to report error" count.
        long failedSends = ShadowLog.getLogsForTag("FogbugzErrorReporter").stream()
                .filter(log -> log.msg.startsWith("Failed to report error")).count();
        assertEquals("the first report is sent twice, the second once", 3, failedSends);
        assertEquals("the handler before the app's ends the app", 2, passedOn.size());
        // Clearing the default handler stops the recording lambda from catching threads in later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void galleriesAreReadWithFromMap() {
        List<Gallery> galleries = new ArrayList<>();
        // The answer is an array of structs, each turned into a Gallery with fromMap inside the
        // callback.
        InfoGalleriXmlRpcClient.getInstance().getAllGalleries("bob", new XmlRpcClientResultListener() {
            @SuppressWarnings("unchecked")
            public void callCompleted(Object result) {
                for (Object gallery : (Object[]) result) {
                    galleries.add(Gallery.fromMap((Map<String, Object>) gallery));
                }
            }

            public void callFailed(String reason) {
                throw new AssertionError(reason);
            }
        });
        waitFor("the galleries", () -> !galleries.isEmpty());
        assertEquals("bob-gallery", galleries.get(0).getId());
        assertEquals("redaktion", galleries.get(0).getOwnerUserId());
        // The dates are compared after fromMap has parsed them, which tests that both came through
        // as dates.
        assertTrue(galleries.get(0).getLastUpdated().after(galleries.get(0).getCreated()));
    }

    @Test
    public void clientCallsWithoutAScreenReachTheService() {
        XmlRpcClient client = XmlRpcClient.getInstance();
        Map<String, Map<String, Object>> answers = new HashMap<>();
        // Logging in comes first and is awaited on its own, because the next four calls use its
        // session. Those four are then sent together and awaited by the map's size.
        client.authenticate("bob", "bob-7e1c4a", "1000", "1234", into(answers, "authenticate"));
        waitFor("login", () -> answers.size() == 1);

        client.getPatronInformationExtended("bob", "bob-7e1c4a", into(answers, "patron"));
        client.getOverdueLoans("bob", "bob-7e1c4a", into(answers, "overdue"));
        client.getReadyReservations("bob", "bob-7e1c4a", into(answers, "ready"));
        client.getOpeningHoursData("bob", "bob-7e1c4a", "st", into(answers, "hours"));
        waitFor("the answers", () -> answers.size() == 5);
        // Answers are nested: the standard result's data holds a struct whose patron entry holds
        // the name.
        assertEquals("Anna Jensen", struct(struct(answers.get("patron").get("data")).get("patron")).get("name"));
        Object[] overdue = (Object[]) struct(answers.get("overdue").get("data")).get("data");
        assertEquals(1, overdue.length);
        assertEquals("Dybhavet", struct(overdue[0]).get("title"));
        Object[] ready = (Object[]) struct(answers.get("ready").get("data")).get("data");
        assertEquals("Kogebog for begyndere", struct(ready[0]).get("title"));
        Map<String, Object> week = struct(((Object[]) answers.get("hours").get("data"))[0]);
        // Hours asked for with "st" come back as a struct keyed by that branch alone.
        assertEquals(Set.of("st"), week.keySet());

        // After logout the same session no longer works: getLoans still completes, but its result
        // flag is false.
        client.deauthenticate("bob", "bob-7e1c4a", into(answers, "deauthenticate"));
        waitFor("logout", () -> answers.size() == 6);
        client.getLoans("bob", "bob-7e1c4a", 20, 0, into(answers, "loans"));
        waitFor("the loans", () -> answers.size() == 7);
        assertEquals(Boolean.FALSE, answers.get("loans").get("result"));
    }

    /**
     * Each answer is stored under its key after the standard result wrapper is unpacked, so the
     * waits can count map entries; reusing a key would overwrite and stall a count. A failed call
     * throws an AssertionError naming the key.
     */
    private static XmlRpcClientResultListener into(Map<String, Map<String, Object>> answers, String key) {
        return new XmlRpcClientResultListener() {
            public void callCompleted(Object result) {
                answers.put(key, XmlRpcResultUtils.unpackStandardResult(result));
            }

            public void callFailed(String reason) {
                throw new AssertionError(key + ": " + reason);
            }
        };
    }

    private static Map<String, Object> struct(Object o) {
        return XmlRpcResultUtils.unpackStruct(o);
    }

    @SuppressWarnings("unchecked")
    private static Set<ErrorReport> pendingReports() throws ReflectiveOperationException {
        // The class and its private static field are named as strings, so renaming either makes
        // this lookup throw.
        Field f = Class.forName("dk.melnetix.lib.utils.FogbugzErrorReporter").getDeclaredField("pendingReports");
        f.setAccessible(true);
        return (Set<ErrorReport>) f.get(null);
    }

    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at 10,10, with no matching up event, is all the video test sends to
        // toggle the controls.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
