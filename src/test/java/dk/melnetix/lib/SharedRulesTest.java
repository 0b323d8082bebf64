/*
 * Checks shared helpers under Robolectric: cropping an image to a box, building a resized-image
 * URL, formatting dates and converting them to and from Unix time, unpacking XML-RPC results, and
 * the limit on managed async tasks running at once. Each test calls the helpers directly. The URL
 * test sets the application context first. The task test clears the process-wide singletons so
 * that it starts with an empty task manager.
 */
package dk.melnetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import dk.melnetix.lib.processing.ManagedAsyncTask;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.lib.utils.ImageUrlUtils;
import dk.melnetix.lib.utils.ImageUtils;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void resizeScalesToCoverAndCropsTheMiddle() {
        Bitmap wide = ImageUtils.resize(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100, ImageUtils.MODE_CROP);
        assertEquals(100, wide.getWidth());
        assertEquals(100, wide.getHeight());
        // Scaled by the larger factor (0.5, to 200 x 100), then the middle 100 pixels are kept.
        assertTrue(shadowOf(wide).getDescription().endsWith("[scale 0.5 0.5]] at (50,0) with width 100 and height 100"));

        // 100 x 300 into 50 x 50: the larger factor, 0.5, gives 50 x 150, so the kept square
        // starts at y = (150 - 50) / 2 = 50.
        Bitmap tall = ImageUtils.resize(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888), 50, 50, ImageUtils.MODE_CROP);
        assertEquals(50, tall.getHeight());
        assertTrue(shadowOf(tall).getDescription().endsWith("at (0,50) with width 50 and height 50"));
    }

    @Test
    public void resizedImageUrlCarriesTheSourceInBase64() throws Exception {
        // Sets the application-wide context before the call, so the builder runs with one in
        // place.
        AppApplication.setApplicationContext(RuntimeEnvironment.getApplication());
        URL url = ImageUrlUtils.getResizedImageUrl(new URL("http://host/a.png"), 100, 50, ImageUrlUtils.RESIZE_MODE_CROP_EDGES);
        // Source-rectangle values that are not given are written as -1. The expected string fixes
        // the parameter order as well as the values.
        assertEquals("http://images.example/?m=crop&q=2&u=aHR0cDovL2hvc3QvYS5wbmc=&w=100&h=50&sx=-1&sy=-1&sw=-1&sh=-1&a=bob-images-52d0",
                url.toExternalForm());
    }

    @Test
    public void datesFormatAndConvertToUnixTime() throws Exception {
        Date date = DateUtils.parseInfoObjectTime("2027-01-07 09:05");
        assertEquals("07/01 2027 kl. 09:05", DateUtils.formatTime(date));
        assertEquals("07/01 2027", DateUtils.formatDate(date));
        // Reading the clock before parsing lets the fallback be checked as no earlier than this
        // moment, whatever exact time it gets.
        long before = System.currentTimeMillis();
        Date unparsable = DateUtils.parseInfoObjectTime("snart");
        assertTrue("a time that can't be read is now", unparsable.getTime() >= before);

        // 1500 ms truncates to 1 second. The other way, 2147483 seconds becomes 2147483000 ms.
        assertEquals(1, DateUtils.getUnixTime(new Date(1500)));
        assertEquals(2147483000L, DateUtils.fromUnixTimeStamp(2147483).getTime());
        // A round trip keeps whole seconds only, so the result is compared with the parsed time
        // divided by 1000.
        assertEquals(date.getTime() / 1000, DateUtils.getUnixTime(DateUtils.fromUnixTimeStamp(DateUtils.getUnixTime(date))));
    }

    @Test
    public void xmlRpcResultsOfTheWrongShapeUnpackToNull() {
        // A map where an array is expected, a string where a struct is expected, and an empty
        // array in place of the result map all give null.
        assertNull(XmlRpcResultUtils.unpackArray(new HashMap<String, Object>()));
        assertNull(XmlRpcResultUtils.unpackStruct("not a struct"));
        assertNull(XmlRpcResultUtils.unpackStandardResult(new Object[0]));
        Map<String, Object> noData = new HashMap<>();
        noData.put("result", true);
        noData.put("message", "");
        // With result and message but no data key the answer is null. Once data is present, even
        // when it maps to null, the map itself comes back.
        assertNull(XmlRpcResultUtils.unpackStandardResult(noData));
        noData.put("data", null);
        assertEquals(noData, XmlRpcResultUtils.unpackStandardResult(noData));
    }

    @Test
    public void taskManagerRunsAtMostThreeTasksAtATime() throws Exception {
        // Clears the task manager singleton so that tasks left by earlier tests don't count toward
        // the limit.
        AppTestSupport.resetSingletons();
        // Every background step blocks on this latch, so the tasks that start keep their slots
        // until it is released.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger started = new AtomicInteger();
        AtomicInteger finished = new AtomicInteger();
        for (int i = 0; i < 5; i++) {
            new ManagedAsyncTask<Object, Object, Object>() {
                @Override
                protected void onPreExecute() {
                    started.incrementAndGet();
                }

                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    finished.incrementAndGet();
                }
            }.executeManaged();
        }
        // onPreExecute has run only for the three tasks allowed to start. The other two have not
        // started yet.
        assertEquals(3, started.get());

        release.countDown();
        // As tasks finish, the waiting ones start. waitFor idles the main looper so that each
        // onPostExecute runs.
        AppTestSupport.waitFor("all five", () -> finished.get() == 5);
        assertEquals(5, started.get());
        // A last idle runs any main-thread work still queued before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
