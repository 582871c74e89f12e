package com.ralrolor.eprint.ppl.client.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Observable;

/**
 * Keeps the last location that one provider reported, and tells its observers of each new one.
 */
public class GeoLocationListener extends Observable implements LocationListener {

	private Location mLocation;

	/**
	 * Returns null until the provider has reported a location.
	 */
	public Location getLocation() {
		return mLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(Constants.LOG_TAG, "GeoLocationListener::onLocationChanged " + location);
		mLocation = location;
		setChanged();
		notifyObservers(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
