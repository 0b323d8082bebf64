package dk.melnetix.libraryapp;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoder for the tests: it knows the stand-in's main library and no other address. */
@Implements(Geocoder.class)
public class ShadowAddressGeocoder {
    public static final double LATITUDE = 56.4512;
    public static final double LONGITUDE = 9.4021;

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (locationName.equals("Torvet 1 Bøgeby")) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(LATITUDE);
            address.setLongitude(LONGITUDE);
            found.add(address);
        }
        return found;
    }
}
