/*
 * Drives the Locations tab against a per-test portal server, signing in during setUp so every
 * launch starts signed in. openLocations grants location access or withholds it, opens the main
 * screen, switches to the tab and keeps the LocationsFragment's root view, so lookups reach only
 * this tab's views. deviceAt feeds a position through Robolectric's location manager shadow; the
 * rows then come from the portal's locations nearest it. waitForRows, titles and distance read the
 * list only after it has settled. The tests cover the nearest list, search, the route intent, the
 * map's location broadcast, permissions, ending updates, late answers, location settings, distance
 * units and failed answers.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.data.RepositoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Locations tab, signed in from the app's start: the portal replacement's print locations
 * nearest the device's position (from the location manager, as Robolectric plays it), the
 * search, the route and the map's part.
 */
@RunWith(AppTestRunner.class)
public class LocationsJobsTest {

    /**
     * Both are granted together, though the app's own request asks only for fine location.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * main and tab are set only by openLocations, so every test calls it before touching them.
     */
    private PortalServer portal;
    private Activity main;
    /** The Locations tab's views: other tabs hold views of the same ids. */
    private View tab;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        AppStart.signedIn("alice", "alice-secret", "acme");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** The main screen from the launcher, on the Locations tab. */
    private void openLocations(boolean permitted) throws Exception {
        // Granted before launch so the tab finds permission at start; otherwise it has to ask,
        // which is what one test checks.
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        main = AppStart.fromLauncher();
        main.findViewById(R.id.navigation_locations).performClick();
        // If several LocationsFragment instances were attached the last would win; if none were,
        // tab would stay null.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocationsFragment) {
                tab = fragment.getView();
            }
        }
    }

    /** A fix from the device's location provider. */
    private void deviceAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow, which is how
        // the tab learns the position.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private RecyclerView list() {
        return tab.findViewById(R.id.recyclerLocations);
    }

    private void waitForRows(int count) {
        // Also requires a laid-out child, so the adapter having its items is not enough; the rows
        // must be on screen.
        AppStart.waitFor(() -> list().getAdapter().getItemCount() == count && list().getChildCount() > 0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(text(list().getChildAt(i), R.id.directorySearchListTitle));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void search(String query) {
        ((SearchView) tab.findViewById(R.id.searchView)).setQuery(query, true);
    }

    /** Job 1: the locations nearest the device, nearest first, with distance and logo; the search narrows them. */
    @Test
    public void nearestLocationsShowWithDistanceAndLogoAndTheSearchNarrowsThem() throws Exception {
        openLocations(true);
        deviceAt(45.5152, -122.6784);
        // Six locations come back for this position.
        waitForRows(6);
        assertEquals(Arrays.asList("Acme Library Print Hub", "Acme Downtown Kiosk", "Acme Engineering Lab"),
                titles().subList(0, 3));
        View first = list().getChildAt(0);
        assertEquals("1000 SW Broadway, Portland", text(first, R.id.directorySearchListDesc));
        // A distance shown in feet; distancesFollowTheUnitSetting shows the same row as 250.62 m,
        // and 250.62 / 0.3048 ≈ 822.2, the difference coming from rounding the unrounded distance.
        assertEquals("822.25 ft", text(first, R.id.directorySearchListDistance));
        ImageView logo = first.findViewById(R.id.directorySearchListImage);
        // The logo arrives after the row, so the wait lasts until a bitmap is decoded and one of
        // its pixels is the blue the portal serves.
        AppStart.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(1, 1) == Color.BLUE);

        tab.findViewById(R.id.imgNavigationSearch).performClick();
        search("engineering");
        waitForRows(1);
        assertEquals(Arrays.asList("Acme Engineering Lab"), titles());
        search("");
        // An empty query brings back all six.
        waitForRows(6);
    }

    /** Job 2: "show route" opens the maps VIEW intent from the device's position to the location. */
    @Test
    public void showRouteOpensMapsFromTheDeviceToTheLocation() throws Exception {
        openLocations(true);
        deviceAt(45.5152, -122.6784);
        waitForRows(6);
        // A row click asks first, through a dialog whose message is the show_route string.
        list().getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.show_route), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.waitFor(() -> true);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The start point is the device's simulated fix and the destination is the first
        // location's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=45.5152,-122.6784&daddr=45.5163,-122.6812", route.getDataString());
    }

    /**
     * Job 3, the part that runs without a Play services app: the map's broadcast of its last
     * location (MapFragment.moveToMe, which needs a ready map) brings the locations nearest it.
     */
    @Test
    public void theMapsLastLocationBringsTheLocationsNearestIt() throws Exception {
        openLocations(true);
        // The map button moves the tab's inner pager to page 1.
        tab.findViewById(R.id.navigation_map).performClick();
        assertEquals(1, ((ViewPager) tab.findViewById(R.id.locations_viewpager)).getCurrentItem());
        // setPackage keeps the broadcast inside the app; the lat and lng extras stand for the
        // map's last location, far from the device fix used elsewhere.
        main.sendBroadcast(new Intent(LocationsFragment.ACTION_UPDATE_LOCATION).setPackage(main.getPackageName())
                .putExtra("lat", 47.6101).putExtra("lng", -122.3421));
        // Back on the nearest page, where the list is read; one location lies near the broadcast
        // position.
        tab.findViewById(R.id.navigation_nearest).performClick();
        waitForRows(1);
        assertEquals(Arrays.asList("Northgate Seattle Office"), titles());
    }

    /** Without the permission the app asks for it; granted in the system's dialog, the list fills. */
    @Test
    public void withoutPermissionTheAppAsksAndOnceGrantedListsTheLocations() throws Exception {
        openLocations(false);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Only fine location is requested.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // No updates are requested before permission is given.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The grant is recorded in the shadow first, then the result is delivered, as the system
        // would do it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.coveredAndUncovered(main);
        deviceAt(45.5152, -122.6784);
        waitForRows(6);
    }

    /** Leaving the app ends the location updates the Locations tab asked for. */
    @Test
    public void leavingTheAppEndsTheLocationUpdates() throws Exception {
        openLocations(true);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Opening the tab with permission registers at least one update listener.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        AppStart.stopServices();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** An answer that comes after the user left the app, here a refused request, is passed over. */
    @Test
    public void anAnswerAfterLeavingTheAppIsPassedOver() throws Exception {
        openLocations(true);
        // With the portal gone, the next search gets a refused connection; idling first clears the
        // startup work from the queue.
        portal.stop();
        shadowOf(Looper.getMainLooper()).idle();
        search("acme");
        // Spins for up to 60 seconds until the main looper has work queued, meaning the refused
        // answer was posted; services are stopped before that work runs, and the test passes if
        // handling it afterwards throws nothing.
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("no answer", shadowOf(Looper.getMainLooper()).isIdle());
        AppStart.stopServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With the location providers off, the app's dialog sends the user to the location settings. */
    @Test
    public void withLocationOffTheDialogOpensTheLocationSettings() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off before launch, so the tab finds location off at start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openLocations(true);
        android.app.AlertDialog gpsError = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The dialog is the framework AlertDialog, not the appcompat one, and is picked by its
            // title; if none matches, the click below throws.
            if (dialog instanceof android.app.AlertDialog && "GPS Error".equals(shadowOf((android.app.AlertDialog) dialog).getTitle())) {
                gpsError = (android.app.AlertDialog) dialog;
            }
        }
        gpsError.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** Distances in metres and kilometres, or feet and miles, as the settings say. */
    @Test
    public void distancesFollowTheUnitSetting() throws Exception {
        // Unit 1 gives metres and kilometres; unit 2, set below, gives miles.
        RalrolorApplication.getInstance().getApplicationSettings().setDistanceUnit(1);
        openLocations(true);
        deviceAt(45.5152, -122.6784);
        waitForRows(6);
        assertEquals("250.62 m", distance(0));
        // Row 5 is the farthest of the six; 19.43 km / 1.609344 ≈ 12.07, the mile figure expected
        // below.
        assertEquals("19.43 km", distance(5));
        RalrolorApplication.getInstance().getApplicationSettings().setDistanceUnit(2);
        // The list is rebuilt after the setting changes, so the wait lasts until the unit suffix
        // has switched.
        AppStart.coveredAndUncovered(main);
        AppStart.waitFor(() -> distance(5).endsWith("mi"));
        assertEquals("12.07 mi", distance(5));
    }

    private String distance(int position) {
        // Scrolls first, because a row off screen has no view holder to read.
        list().scrollToPosition(position);
        AppStart.waitFor(() -> list().findViewHolderForAdapterPosition(position) != null);
        return text(list().findViewHolderForAdapterPosition(position).itemView, R.id.directorySearchListDistance);
    }

    /**
     * A failed answer empties the list with its message: a portal that can't be reached shows
     * the failure in a dialog; an unknown host while offline shows only the no-connection toast.
     */
    @Test
    public void failedAnswersEmptyTheListAndSayWhy() throws Exception {
        openLocations(true);
        deviceAt(45.5152, -122.6784);
        waitForRows(6);
        tab.findViewById(R.id.imgNavigationSearch).performClick();

        // An unreachable host plus no active network must produce only the no-connection toast,
        // with no AlertDialog.
        RepositoryImpl.getInstance(main).setBaseUrl("http://portal.invalid/portal/");
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search("acme");
        AppStart.waitFor(() -> list().getAdapter().getItemCount() == 0);
        assertEquals(main.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvNoNearestItems).getVisibility());

        // The base URL is restored and the portal then stopped, so the connection is refused; that
        // failure shows in a dialog titled with the app name whose message names the loopback
        // address.
        RepositoryImpl.getInstance(main).setBaseUrl(portal.baseUrl());
        portal.stop();
        search("kiosk");
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_name), text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains("127.0.0.1"));
    }
}
