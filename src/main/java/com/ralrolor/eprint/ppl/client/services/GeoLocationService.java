/*
 * Keeps the current device location available to code running outside the service. When started,
 * it registers one GeoLocationListener for the network provider and one for GPS and observes both;
 * any notification from either sets the static hasFreshLocation flag. Static helpers let a
 * background thread wait up to 15 seconds for that flag and then pick the best location. All state
 * is static and shared with those helpers: onStart resets it and onDestroy unregisters and clears
 * it.
 */
package com.ralrolor.eprint.ppl.client.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.GeoLocationListener;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.util.Observable;
import java.util.Observer;

public class GeoLocationService extends Service implements Observer {

    /**
     * These fields stay null until onStart runs and are nulled again by onDestroy. The static
     * readers check each one for null.
     */
    private static LocationManager locationManager;
    private static GeoLocationListener networkListener;
    private static GeoLocationListener gpsListener;

    /**
     * Set by update whenever either listener notifies observers, and reset to false by onStart and
     * onDestroy.
     */
    private static boolean hasFreshLocation;

    /**
     * Picks the first match in this order: the GPS listener's location, the network listener's
     * location, the last known GPS fix, then the last known network fix. Returns null when none
     * exists, including when the service is not running.
     */
    private static Location getLocation() {
        Log.d(Constants.LOG_TAG, "GeoLocationService::getLocation ");
        Location lLocation = null;

        GeoLocationListener gps = gpsListener;
        GeoLocationListener network = networkListener;
        if (gps != null && gps.getLocation() != null) {
            lLocation = gps.getLocation();
        } else if (network != null && network.getLocation() != null) {
            lLocation = network.getLocation();
        } else if (locationManager != null && (locationManager.getProvider(LocationManager.GPS_PROVIDER)) != null
                && locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {

            lLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (locationManager != null && (locationManager.getProvider(LocationManager.NETWORK_PROVIDER)) != null
                && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {

            lLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
            Log.d(Constants.LOG_TAG, "GeoLocationService::getLocation not found location");

        }

        return lLocation;

    }

    public static boolean hasFreshLocation() {
        return hasFreshLocation;
    }


    /**
     * Returns if any location provider is available.
     * <p>
     * *Note: does not request location updates.
     *
     * @return true if exist any kind of Location Providers to use.
     */
    public static boolean isLocationAvailable() {

        // Uses the application context, so it works without this service running. The checks stop
        // at the first hit: last known GPS, last known network, enabled GPS, then enabled network.
        LocationManager locationManagerTmp = (LocationManager) ApplicationData.getInstance()
                .getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        boolean existsLocationSourceAvailable = false;
        if (locationManagerTmp != null) {
            //last known locations

            if (locationManagerTmp.getProvider(LocationManager.GPS_PROVIDER) != null && locationManagerTmp.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null

            ) {
                existsLocationSourceAvailable = true;
            } else if (locationManagerTmp.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManagerTmp.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null

            ) {

                existsLocationSourceAvailable = true;
            }

            //The provider exists and is enabled.
            else if (locationManagerTmp.getProvider(LocationManager.GPS_PROVIDER) != null && locationManagerTmp.isProviderEnabled(LocationManager.GPS_PROVIDER)

            ) {

                existsLocationSourceAvailable = true;
            } else if (locationManagerTmp.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManagerTmp.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            ) {
                existsLocationSourceAvailable = true;
            }
        }

        return existsLocationSourceAvailable;
    }

    /**
     * Waits up to 15 seconds for a fresh location, then returns the best known one.
     * Run in a non main thread.
     *
     * @return Location
     */
    public static Location getFreshLocation() {
        Log.d(Constants.LOG_TAG, "GeoLocationService:getFreshLocation ");
        // If no source is found, the method does not wait at all.
        if (isLocationAvailable()) {
            // wait for GPS to update location, no more then 15 seconds.
            for (int i = 0; i < 15 && !hasFreshLocation(); i++)
                try {

                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                    Log.e(Constants.LOG_TAG,
                            "GeoLocationService::getFreshLocation " + e.getMessage());
                    // Restores the interrupted status so the caller still sees the interruption,
                    // then stops waiting early.
                    Thread.currentThread().interrupt();
                    break;
                }

            // Runs whether or not a fresh fix arrived. If a fix arrives after 3.5 seconds, the
            // loop stops at the check after the fourth sleep. After 15 seconds without one, the
            // result may be a stale last known location or null.
            return getLocation();
        } else if (Log.isLogging()) {
            Log.e(Constants.LOG_TAG,
                    "GeoLocationService:getFreshLocation DID NOT FIND GPS - USING MOCKED - FOR TESTS ONLY");
            return Util.getSomeLocation(null);
        } else {
            return null;
        }
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes this a started-only service that cannot be bound.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(Constants.LOG_TAG, "GeoLocationService::onStart");
        super.onStart(intent, startId);

        // Drops any listeners from an earlier start so a restart does not leave duplicate
        // registrations or observers.
        if (locationManager != null && networkListener != null) {
            networkListener.deleteObservers();
            locationManager.removeUpdates(networkListener);
        }
        if (locationManager != null && gpsListener != null) {
            gpsListener.deleteObservers();
            locationManager.removeUpdates(gpsListener);
        }

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        networkListener = new GeoLocationListener();
        gpsListener = new GeoLocationListener();

        // The flag is reset before observers are attached so that only fixes from this start count
        // as fresh.
        hasFreshLocation = false;
        gpsListener.addObserver(this);
        networkListener.addObserver(this);

        if (locationManager != null && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {

            // Requests updates at least 1000 ms apart and at least 1 metre apart, and only for a
            // provider that exists on the device.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 1, networkListener);
        }

        if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {

            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 1, gpsListener);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Observers are removed before unregistering, so late callbacks no longer set the flag.
        networkListener.deleteObservers();
        gpsListener.deleteObservers();

        if (locationManager != null && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {

            locationManager.removeUpdates(networkListener);
        }

        if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {

            locationManager.removeUpdates(gpsListener);
        }

        // With these nulled, getLocation skips the listeners and the manager and returns null.
        locationManager = null;
        networkListener = null;
        gpsListener = null;
        hasFreshLocation = false;
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // The arguments are ignored: any notification from either listener counts as a fresh
        // location.
        hasFreshLocation = true;
    }
}
