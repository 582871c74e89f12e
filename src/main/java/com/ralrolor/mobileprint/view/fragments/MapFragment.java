/*
 * Hosts a Google MapView, passes each fragment lifecycle step on to it, and once the map is ready
 * turns on the my-location layer and moves the camera to the device's last known location.
 * attachFragmentViews starts the asynchronous map load. onMapReady stores the GoogleMap and calls
 * enableMyLocationButton, which runs moveToMe only when a location permission is granted. moveToMe
 * also needs setLocationPermissionsGranted(true) from the caller. It then broadcasts
 * "action_update_location" inside the app, with lat/lng extras when a location is known.
 * setNearestLocationItems redraws the markers, and it fits the camera to them only while firstFind
 * is set.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.NearestLocationItem;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Objects;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener {

    /**
     * Request code for the system dialog that buildAlertMessageNoGps opens to turn on location
     * settings.
     */
    private static final int LOCATION_SETTINGS_REQUEST = 1001;
    private MapView mapView;
    private GoogleMap googleMap;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Stays true until the first non-empty item list has been framed by moveToBounds;
     * setFirstFind(true) makes the next list reframe the camera.
     */
    private boolean firstFind = true;
    /**
     * Set only through setLocationPermissionsGranted; while false, moveToMe does nothing, even if
     * the runtime permission is in fact granted.
     */
    private boolean isLocationPermissionsGranted = false;

    @Override
    protected int getContentView() {
        return R.layout.fragment_map;
    }

    @Override
    protected void attachFragmentViews(View view, @Nullable Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);
        mapView = view.findViewById(R.id.mapView);
        // MapView does not follow the fragment lifecycle by itself, so each step is passed on:
        // onCreate here, then onResume, onPause, onDestroy and onLowMemory in the overrides below.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // onMapReady arrives later; until then googleMap is null, and moveToMe, moveToBounds and
        // setNearestLocationItems skip their work.
        mapView.getMapAsync(this);

        if(getActivity() != null) {
            MapsInitializer.initialize(getActivity());
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        enableMyLocationButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    public void setLocationPermissionsGranted(boolean isLocationPermissionsGranted) {
        this.isLocationPermissionsGranted = isLocationPermissionsGranted;
    }

    public void moveToMe(){
        if(googleMap != null && isLocationPermissionsGranted) {
            try {
                // getLastLocation completes asynchronously, and the listener may run after the
                // fragment has been detached, so the activity is checked before anything else.
                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(locationTask -> {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Location lastLocation = locationTask.getResult();
                    Intent intent = new Intent();
                    intent.setAction("action_update_location");
                    // The location is null when none is cached, for example while location was
                    // off; statusCheck then asks the user to enable GPS, and the broadcast below
                    // is still sent, but without lat/lng extras.
                    if (lastLocation != null) {
                        // Centers on the device at zoom level 12.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 12f));
                        intent.putExtra("lat", lastLocation.getLatitude());
                        intent.putExtra("lng", lastLocation.getLongitude());
                    } else {
                        statusCheck();
                    }
                    // setPackage limits delivery to receivers inside this app.
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                });
            } catch (SecurityException e) {
            }
        }
    }

    private void statusCheck() {
        LocationManager manager = (LocationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; if GPS is on, no prompt appears even though no
        // location was found.
        if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        // Describes high-accuracy updates every 10 s (fastest 1 s). It is used only to ask the
        // settings client whether the device settings satisfy it; no updates are requested.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        if(getActivity() != null) {
            Task<LocationSettingsResponse> task =
                    LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());
            task.addOnCompleteListener(task1 -> {
                try {
                    // getResult(ApiException.class) returns normally when the settings already
                    // satisfy the request and rethrows the failure as ApiException otherwise.
                    task1.getResult(ApiException.class);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // Only RESOLUTION_REQUIRED is handled, by showing the system dialog; every
                        // other status code is ignored without feedback.
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(
                                        getActivity(),
                                        LOCATION_SETTINGS_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            });
        }
    }

    private void moveToBounds(LatLngBounds bounds){
        if(googleMap!=null) {
            // Leaves 100 px of padding between the marker bounds and the map edges.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }
    }

    private void moveTo(Location location){
        // Pans without changing the zoom.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    /**
     * Does nothing before onMapReady: the map asks for the locations again once it is ready
     * (moveToMe). Clears every previous marker first. getLatlng()[0] is the latitude and [1] the
     * longitude.
     */
    public void setNearestLocationItems(List<NearestLocationItem> nearestLocationItems){
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (NearestLocationItem item : nearestLocationItems) {
            double lat = item.getLatlng()[0];
            double lng = item.getLatlng()[1];
            LatLng latLng = new LatLng(lat, lng);
            boundsBuilder.include(latLng);
            googleMap.addMarker(new MarkerOptions().position(latLng).title(item.getName()));
        }

        // LatLngBounds.Builder.build throws when no point was included, so an empty list must
        // never reach moveToBounds.
        if(firstFind && nearestLocationItems.size()>0) {
            moveToBounds(boundsBuilder.build());
            firstFind = false;
        }
    }

    public void setFirstFind(boolean firstFind){
        this.firstFind = firstFind;
    }

    @SuppressLint("MissingPermission")
    public void enableMyLocationButton() {
        FragmentActivity activity = getActivity();

        if (googleMap != null && activity != null) {
            // Either the fine or the coarse permission is enough. With neither, the my-location
            // layer stays off and moveToMe is not called from here.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
            googleMap.setOnMyLocationClickListener(this);

            moveToMe();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        moveToMe();
        // Returning false leaves the event unconsumed, so the map's default centering on the user
        // also runs after moveToMe.
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {
        moveTo(location);
    }
}
