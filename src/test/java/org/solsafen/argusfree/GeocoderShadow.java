package org.solsafen.argusfree;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Test geocoder: Robolectric's own answers only the listener forms, which the app's blocking
 * calls bypass on SDK 35. Both directions answer with the addresses a test sets.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
	static List<Address> addresses = new ArrayList<>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return addresses;
	}

	@Implementation
	protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
			double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
		listener.onGeocode(addresses);
	}

	@Resetter
	public static void reset() {
		addresses = new ArrayList<>();
	}
}
