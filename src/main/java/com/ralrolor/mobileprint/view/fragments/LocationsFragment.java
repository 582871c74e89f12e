/*
 * Shows nearby locations on two pages, a list (page 0) and a map (page 1), switched by the bottom
 * navigation and fed from the same repository request. Coordinates come from LocationManager
 * callbacks in onLocationChanged and from ACTION_UPDATE_LOCATION broadcasts handled by
 * UpdateLocationReceiver. Both write mLatitude/mLongitude and then call getNearestLocations, which
 * adds the search text and hands the result to both child pages. The receiver is registered in
 * onStart and unregistered in onStop, and location updates are removed in onDestroy. A coordinate
 * of exactly 0.00 is read as no fix yet throughout.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.NearestLocationsResponse;
import com.ralrolor.mobileprint.data.network.response.models.NearestLocationItem;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.LocationsPagerAdapter;
import com.ralrolor.mobileprint.view.custom.NonSwipeableViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LocationsFragment extends BaseFragment implements LocationListener {
    /**
     * These indices must match the page order of LocationsPagerAdapter; getMapFragment and
     * getNearestFragment use the literals 1 and 0 instead of these constants.
     */
    private static final int POSITION_FRAGMENT_MAP = 1;
    private static final int POSITION_FRAGMENT_NEAREST = 0;
    /**
     * onRequestPermissionsResult acts only on this code, so results of the LOCATION_PERMISSION
     * request sent through the activity in checkPermission are not handled there.
     */
    private static final int REQUEST_LOCATION = 1110;
    public static final int LOCATION_PERMISSION = 100;

    // How often user should update their location
    public static final long UPDATE_INTERVAL = 15000; // milliseconds

    // The least distance should user move before update location
    public static final long MIN_DISTANCE = 5;

    /**
     * Senders of the map's location broadcast must use this exact action, since the receiver's
     * IntentFilter in onStart matches nothing else.
     */
    public static final String ACTION_UPDATE_LOCATION = "action_update_location";


    private BottomNavigationView navigation;
    private NonSwipeableViewPager viewPager;
    private LocationsPagerAdapter pagerAdapter;
    private ViewGroup layoutSearch;
    private SearchView searchView;
    private ImageView imgNavigationSearch;
    /**
     * The last list from the server, which is handed to both the list and the map pages.
     */
    private List<NearestLocationItem> nearestLocationItems;
    private UpdateLocationReceiver updateLocationReceiver;
    /**
     * Set by getLocation when a provider is found and never reset, so after that the settings
     * dialog is not shown again.
     */
    boolean isGPSTrackingEnabled = false;
    /**
     * Lets only the first fix after getLocation trigger a request; onResume sets it back to false
     * before calling getLocation.
     */
    boolean isfirstTimeAPICall = false;

     /**
      * Together with mLongitude, this holds the last known fix. A value of 0.00 in either
      * coordinate counts as no fix, so onResume and the receiver skip the request.
      */
     private double mLatitude = 0.00;
     private double mLongitude = 0.00;
     protected LocationManager locationManager;
     /**
      * getLocation sets this to the GPS provider when it is enabled, otherwise to the network
      * provider.
      */
     private String PROVIDER_NAME;




    /**
     * Returning true marks the tapped item as selected; unknown ids return false and leave the
     * selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_map:
                viewPager.setCurrentItem(POSITION_FRAGMENT_MAP);
                return true;
            case R.id.navigation_nearest:
                viewPager.setCurrentItem(POSITION_FRAGMENT_NEAREST);
                return true;
        }
        return false;
    };

    @Override
    protected void attachFragmentViews(View view, Bundle state) {
        navigation = view.findViewById(R.id.locations_navigation);
        viewPager = view.findViewById(R.id.locations_viewpager);
        layoutSearch = view.findViewById(R.id.layoutSearch);
        searchView = view.findViewById(R.id.searchView);
        imgNavigationSearch = view.findViewById(R.id.imgNavigationSearch);
    }

    @Override
    protected void initFragmentViews(Bundle state) {
        // Uses the child fragment manager, so the two pages belong to this fragment and are the
        // ones getRegisteredFragment returns.
        pagerAdapter = new LocationsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);
        // Toggles the search bar and swaps the icon between the plain and the active drawable.
        imgNavigationSearch.setOnClickListener(view -> {
            if (layoutSearch.getVisibility() == View.VISIBLE){
                layoutSearch.setVisibility(View.GONE);
                imgNavigationSearch.setImageDrawable(getResources().getDrawable(R.drawable.search));
            }
            else {
                layoutSearch.setVisibility(View.VISIBLE);
                imgNavigationSearch.setImageDrawable(getResources().getDrawable(R.drawable.search_active));
            }
        });

        // Created here because onStart registers this same instance and onStop unregisters it.
        updateLocationReceiver = new UpdateLocationReceiver();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searches around the last stored coordinates, which stay 0.00 until a fix
                // arrives; getNearestLocations reads the query itself from searchView.
                getNearestLocations(mLatitude, mLongitude);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text reloads the unfiltered list at once, while non-empty text
                // queries the server only on submit.
                if (newText.isEmpty()) getNearestLocations(mLatitude, mLongitude);
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // With a known fix, the list is refreshed straight away. Without one, location updates
        // start only if permission is already held, and the flag is reset so the next fix triggers
        // a request.
        if (mLatitude != 0.00 && mLongitude != 0.00) {
            updateCurrentLocation(mLatitude, mLongitude);
        } else {
            if (checkPermission()) {
                isfirstTimeAPICall = false;
                getLocation();
            }
        }
    }

    private MapFragment getMapFragment() {
        return (MapFragment) pagerAdapter.getRegisteredFragment(1);
    }

    private NearestFragment getNearestFragment() {
        return (NearestFragment) pagerAdapter.getRegisteredFragment(0);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_locations;
    }

    private void requestLocationPermissions() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Only a one-entry result for fine location counts as granted; an empty result, as
            // when the request is interrupted, falls to the else branch.
            if (permissions.length == 1 &&
                    permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getMapFragment().setLocationPermissionsGranted(true);
                getMapFragment().enableMyLocationButton();
            } else {
                getMapFragment().setLocationPermissionsGranted(false);
            }
        }
    }

    private void getNearestLocations(final double latitude, final double longitude) {
        // The query is read before the asynchronous call, so onSuccess tests the text as it was at
        // request time.
        String query = searchView.getQuery().toString();
        if (getNearestFragment() != null) {
            getNearestFragment().showProgress();
        }
        RepositoryImpl.getInstance(getContext()).getNearestLocations(latitude, longitude, query, "50", new RepositoryCallback<NearestLocationsResponse>() {

            @Override
            public void onSuccess(NearestLocationsResponse result) {
                // The answer may come after the fragment is detached. Nothing is shown then.
                if (getActivity() == null) return;
                nearestLocationItems = result.getData();
                // Passes the current mLatitude/mLongitude, which may have moved on since the
                // request was sent.
                getNearestFragment().setCurrentLocation(mLatitude,mLongitude);
                getNearestFragment().setNearestLocationItems(nearestLocationItems);
                // The map is told about a filtered search before it receives the new items.
                if (!TextUtils.isEmpty(query)) {
                    getMapFragment().setFirstFind(true);
                }
                getMapFragment().setNearestLocationItems(nearestLocationItems);
                getNearestFragment().hideProgress();

            }

            @Override
            public void onError(ErrorResult error) {
                if (getActivity() == null) return;
                getNearestFragment().hideProgress();
                // On any error the list is emptied, so stale results from an earlier search are
                // not left on screen.
                getNearestFragment().setNearestLocationItems(new ArrayList<>());
                // A failed host lookup shows a toast only when AppDataUtils reports no connection,
                // and it returns without the dialog either way.
                if (error.getCause() instanceof UnknownHostException) {
                    if (!AppDataUtils.isConnected())
                        Toast.makeText(getContext(), R.string.no_internet_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // All other errors appear in a dialog titled with the app name.
                showMessage(getString(R.string.app_name), error.getMessage());
            }

        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Without the permission the map is marked as not granted until the permission result
        // arrives.
        if (isVisibleToUser) {
            setHomeButtonEnabled(false);
            // Checks only fine location, while checkPermission accepts coarse too, so a
            // coarse-only grant still marks the map as not granted and asks again.
            int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                getMapFragment().setLocationPermissionsGranted(false);
                requestLocationPermissions();
            } else {
                getMapFragment().setLocationPermissionsGranted(true);
                getMapFragment().enableMyLocationButton();
            }
        }
    }

    private void updateCurrentLocation(double latitude, double longitude) {
        getNearestLocations(latitude, longitude);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts are handled only while the fragment
        // is started.
        requireActivity().registerReceiver(updateLocationReceiver, new IntentFilter(ACTION_UPDATE_LOCATION));
    }

    @Override
    public void onStop() {
        super.onStop();
        requireActivity().unregisterReceiver(updateLocationReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onResume requests updates again only while no fix is known, so they end only here.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    private class UpdateLocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The map's broadcast carries its last location as "lat" and "lng". Other broadcasts
            // that arrive before the first fix are ignored.
            mLatitude = intent.getDoubleExtra("lat", mLatitude);
            mLongitude = intent.getDoubleExtra("lng", mLongitude);
            // For example, a broadcast with lat 0.0 keeps the list from being requested even if
            // lng is set.
            if (mLatitude != 0.00 && mLongitude != 0.00) {
                updateCurrentLocation(mLatitude, mLongitude);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    mLatitude = location.getLatitude();
    mLongitude = location.getLongitude();

        // For example, after onResume resets the flag, the first fix (48.85, 2.35) sets it and
        // sends one request. Later updates, at most every 15000 ms and 5 m, only refresh the
        // fields that the search and the next onResume use.
        if (mLatitude != 0.00 && mLongitude != 0.00 && !isfirstTimeAPICall) {
            isfirstTimeAPICall = true;
            updateCurrentLocation(mLatitude, mLongitude);
        }

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returns true if either fine or coarse location is granted. Otherwise it asks for both
     * through the activity and returns false, so callers do nothing until a later call, such as
     * the next onResume.
     */
    public boolean checkPermission() {

        int fine = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!(fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            return false;
        } else {
            return true;
        }
    }


    public void getLocation() {
        try {
            // GPS is preferred; the network provider is used only when GPS is off.
            locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                isGPSTrackingEnabled = true;
                PROVIDER_NAME = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isGPSTrackingEnabled = true;
                PROVIDER_NAME = LocationManager.NETWORK_PROVIDER;
            }
            if (!PROVIDER_NAME.isEmpty() && locationManager != null) {
                // Permission is checked again before requestLocationUpdates, which throws
                // SecurityException without it.
                if (checkPermission())
                    locationManager.requestLocationUpdates(PROVIDER_NAME, UPDATE_INTERVAL, MIN_DISTANCE, this);

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Shown when neither provider is enabled.
        if (!isGPSTrackingEnabled) {
           dialogSettings();
        }
    }




    /**
     * Offers a button that opens the system location-source settings screen; Cancel just dismisses
     * the dialog.
     */
    public void dialogSettings() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("GPS Error");
        builder.setMessage("Allow GPS permission from settings.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

               Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
               startActivity(intent);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
