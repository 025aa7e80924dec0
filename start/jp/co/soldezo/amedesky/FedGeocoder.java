/*
 * The host's geocoder for the start and the tests: every Geocoder that the app makes answers with the
 * addresses that the run fed it (Robolectric's own shadow keeps an answer for each instance).
 */
package jp.co.soldezo.amedesky;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class FedGeocoder {
    /**
     * Every Geocoder shares this list. Until an address step replaces it, every lookup returns an
     * empty list.
     */
    public static List<Address> addresses = new ArrayList<>();

    /**
     * Always true, so app code that checks Geocoder.isPresent goes on to look addresses up.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Coordinates and maxResults are ignored: every call returns this same list object, whatever
     * the place.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses;
    }
}
