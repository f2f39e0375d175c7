/*
 * Finds the device's most recent location from the last known fixes of the enabled providers. When
 * there is no fix yet, it checks again until one appears or the time limit passes.
 */
package com.obrovio.core.globals;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GeoLocationHelper {
	private final LocationManager locationManager;

	private GeoLocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static GeoLocationHelper getLocationManager(Context context) {
		return new GeoLocationHelper(context);
	}

	/**
	 * The newest known fix of the enabled providers, asked again every half second for up to the
	 * given seconds. Null when there is none.
	 */
	public Location getLocation(int seconds) {
		// This is the deadline in milliseconds; 1000L keeps the product in long arithmetic, so 5
		// seconds gives now plus 5000.
		long end = System.currentTimeMillis() + seconds * 1000L;
		Location newest = getNewestLocation();

		while (newest == null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting, so the method returns null at
				// once.
				Thread.currentThread().interrupt();
				break;
			}

			newest = getNewestLocation();
		}

		return newest;
	}

	private Location getNewestLocation() {
		Location newest = null;

		// With true, only the providers that are enabled are listed.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);

			// Keeps the fix with the largest getTime, so with fixes at 1000 and 2000 ms the one at
			// 2000 wins.
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}

		return newest;
	}
}
