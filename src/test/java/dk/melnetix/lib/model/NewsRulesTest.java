/*
 * Checks the news model in three ways: parsing one info object from XML and round-tripping it
 * through a Parcel, parsing and comparing absolute ids, and how a refresh of the gallery channels
 * replaces the model's contents. The refresh test first starts the server and the app. It then
 * drives the model's private result listeners directly; inner() builds them by reflection, and
 * channel() makes the channel maps they read.
 */
package dk.melnetix.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.libraryapp.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

    @Test
    public void infoObjectFromXmlReadsFieldsMediaAndMetadata() throws Exception {
        // The calendarelement tag gives an arrangement. The padded headline, the audio item and
        // the repeated media id exercise trimming and skipping.
        InfoObject io = InfoObject.fromXml("<calendarelement language=\"da\">"
                + "<id>bob::a9</id><category>Arrangement</category>"
                + "<headline>  Koncert  </headline><subheadline>Sub</subheadline><body>Krop</body>"
                + "<begin>2027-02-03 19:30</begin><end>2027-02-03 21:00</end>"
                + "<location><name>Salen</name></location>"
                + "<media><type>audio</type><id>bob::m0</id><title>Ignored</title></media>"
                + "<media><type>video</type><id>bob::m1</id><urls><source>http://host/v.mp4</source></urls></media>"
                + "<media><type>image</type><id>bob::m2</id><urls><source>http://host/i.png</source></urls><title>Billede</title></media>"
                + "<media><type>image</type><id>bob::m2</id><urls><source>http://host/duplicate.png</source></urls></media>"
                + "<metadata><key>reserver</key><value>res-1</value></metadata>"
                + "</calendarelement>");

        assertEquals(InfoObject.TYPE_ARRANGEMENT, io.getType());
        assertEquals(new AbsoluteId("bob", "a9"), io.getAbsoluteId());
        assertEquals("Koncert", io.getHeadline("da"));
        // Texts are stored under the element's language attribute, so another language finds
        // nothing.
        assertNull(io.getHeadline("en"));
        assertEquals("Sub", io.getSubHeadline("da"));
        assertEquals("Krop", io.getBody("da"));
        // The category is matched regardless of case: Arrangement is found as arrangement.
        assertTrue(io.hasCategory("arrangement"));
        assertEquals("Salen", io.getLocation());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-02-03 19:30"), io.getArrangementStartTime());
        assertEquals("res-1", io.getMetaData("reserver"));
        // The audio item is skipped, and the second item with the image's id is ignored.
        assertEquals(2, io.getMedia(Media.TYPE_IMAGE | Media.TYPE_VIDEO).size());
        assertEquals("http://host/i.png", io.getFirstImageMedia().getUrl().toString());
        assertEquals("Billede", io.getFirstImageMedia().getTitle());
        assertEquals("http://host/v.mp4", io.getFirstVideoMedia().getUrl().toString());

        // The write position has to be rewound to 0 before the creator can read the same bytes
        // back.
        Parcel parcel = Parcel.obtain();
        io.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InfoObject copy = InfoObject.CREATOR.createFromParcel(parcel);
        assertEquals("Salen", copy.getLocation());
        assertEquals("http://host/i.png", copy.getFirstImageMedia().getUrl().toString());
        assertEquals("Billede", copy.getFirstImageMedia().getTitle());
        // The copy keeps the media id, not only the media's URL and title.
        assertEquals(new AbsoluteId("bob", "m2"), copy.getFirstImageMedia().getId());

        // A plain element tag gives the standard type. With no language attribute, the texts are
        // read back under a null language.
        assertEquals(InfoObject.TYPE_STANDARD, InfoObject.fromXml("<element language=\"da\"><id>bob::n9</id></element>").getType());
        assertEquals("Uden sprog", InfoObject.fromXml("<element><headline>Uden sprog</headline></element>").getHeadline(null));
    }

    @Test
    public void absoluteIdNeedsExactlyOneSeparatorAndTwoParts() throws Exception {
        // The string splits at the double colon into the customer id and the id.
        AbsoluteId id = AbsoluteId.fromString("bob::n1");
        assertEquals("bob", id.getCustomerId());
        assertEquals("n1", id.getId());
        assertEquals(new AbsoluteId("bob", "n1"), id);
        // Building from the combined string or from the two parts gives equal objects with equal
        // hash codes.
        assertEquals(new AbsoluteId("bob::n1").hashCode(), id.hashCode());

        // Each of these is rejected: a second separator, no separator, and an empty part on either
        // side.
        for (String bad : new String[] {"bob::n1::x", "bob", "::n1", "bob::"}) {
            try {
                AbsoluteId.fromString(bad);
                fail(bad + " parsed");
            } catch (ParseException expected) {
            }
        }
        // The two-part constructor throws an unchecked exception on an empty id, while fromString
        // throws the checked ParseException.
        try {
            new AbsoluteId("bob", "");
            fail("empty id accepted");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void refreshSwapsInOnlyTheChannelsThatAnswered() throws Exception {
        // The server must be running and the singletons cleared before launching, so the model
        // loads fresh from the served data.
        AppTestSupport.startServer();
        AppTestSupport.resetSingletons();
        AppTestSupport.launchToFrontPage();
        InfoGalleriModel model = InfoGalleriModel.getInstance();
        // The served data gives 3 arrangements and 6 standard items, 9 in all.
        AppTestSupport.waitFor("both channels", () -> model.getInfoObjects(InfoObject.TYPE_ARRANGEMENT).size() == 3
                && model.getInfoObjects(InfoObject.TYPE_STANDARD).size() == 6);
        assertEquals(9, model.getInfoObjects().size());

        // A refresh finds the news channel and a channel the gallery service doesn't know.
        XmlRpcClientResultListener galleryChannels = inner(model, "GetGalleryChannelsResultListener");
        galleryChannels.callCompleted(new Object[] {channel("nyheder"), channel("ukendt")});
        assertEquals("the model stays as it was until every channel has answered",
                3, model.getInfoObjects(InfoObject.TYPE_ARRANGEMENT).size());

        // After both requests end, the model holds only what nyheder returned: no arrangements and
        // the 6 standard items.
        AppTestSupport.waitFor("the swap", () -> model.getInfoObjects(InfoObject.TYPE_ARRANGEMENT).isEmpty());
        assertEquals(6, model.getInfoObjects(InfoObject.TYPE_STANDARD).size());

        // A reply that can't be read uses up its request too, so the last one still ends the refresh.
        galleryChannels.callCompleted(new Object[] {channel("nyheder")});
        // Channel.fromMap turns the same map into the Channel this listener is built for.
        inner(model, "GetChannelInfoObjectsResultListener", Channel.fromMap(channel("nyheder"))).callCompleted("unreadable");
        // With its only request used up, the refresh swaps in an empty set of standard items.
        assertTrue(model.getInfoObjects(InfoObject.TYPE_STANDARD).isEmpty());
    }

    /**
     * Builds a channel map in the shape the listeners read: channel id, customer id, names by
     * language and an empty infoObjects array.
     */
    private static Map<String, Object> channel(String id) {
        Map<String, Object> names = new HashMap<>();
        names.put("da", id);
        Map<String, Object> channel = new HashMap<>();
        channel.put("channelId", id);
        channel.put("customerId", "bob");
        channel.put("channelNames", names);
        channel.put("infoObjects", new Object[0]);
        return channel;
    }

    private static XmlRpcClientResultListener inner(InfoGalleriModel model, String name, Channel... channel) throws Exception {
        // Inner classes are looked up by their binary name: the outer class name, a dollar sign,
        // then the inner name.
        Class<?> c = Class.forName(InfoGalleriModel.class.getName() + "$" + name);
        // Non-static inner classes take the outer instance as their first constructor argument.
        // The channel variant also takes a Channel.
        Constructor<?> constructor = channel.length == 0 ? c.getDeclaredConstructor(InfoGalleriModel.class)
                : c.getDeclaredConstructor(InfoGalleriModel.class, Channel.class);
        // The listener classes are private, so access has to be opened before they can be
        // constructed.
        constructor.setAccessible(true);
        return (XmlRpcClientResultListener) (channel.length == 0 ? constructor.newInstance(model) : constructor.newInstance(model, channel[0]));
    }
}
