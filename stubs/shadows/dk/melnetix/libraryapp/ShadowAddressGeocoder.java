/*
 * Stand-in for the phone's geocoder, which the host can't have: a Robolectric shadow of Geocoder
 * for the tests and the start. It looks the address up in places.xml in the stand-in's data folder
 * (the standin.data system property, default stubs/data), one place for each library address as
 * LibraryDetailsActivity sends it ("street city"). Any other address has no match.
 */
package dk.melnetix.libraryapp;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers Geocoder name lookups from places.xml by exact address match, filling only latitude and
 * longitude; unlike Android's Geocoder, which throws IllegalArgumentException for a null name,
 * this stub returns an empty list.
 */
@Implements(Geocoder.class)
public class ShadowAddressGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        File places = new File(System.getProperty("standin.data", "stubs/data"), "places.xml");
        List<Address> found = new ArrayList<>();
        try {
            for (Element place : XMLRPCSerializer.children(XMLRPCSerializer.parse(Files.readAllBytes(places.toPath())), "place")) {
                if (found.size() < maxResults && place.getAttribute("address").equals(locationName)) {
                    Address address = new Address(Locale.getDefault());
                    address.setLatitude(Double.parseDouble(place.getAttribute("latitude")));
                    address.setLongitude(Double.parseDouble(place.getAttribute("longitude")));
                    found.add(address);
                }
            }
        } catch (XMLRPCException e) {
            throw new IOException(e);
        }
        return found;
    }
}
