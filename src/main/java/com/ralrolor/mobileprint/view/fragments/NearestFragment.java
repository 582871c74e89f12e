/*
 * Lists the nearest locations and offers a route to each of them in an external map app. The
 * fragment does not fetch anything itself: loadLocations broadcasts "action_update_location", and
 * callers deliver the results through setNearestLocationItems and setCurrentLocation, and drive
 * showProgress and hideProgress. Both the first attach and swipe-to-refresh trigger loadLocations.
 * The position set by setCurrentLocation becomes the start of the route and is also given to the
 * adapter.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.NearestLocationItem;
import com.ralrolor.mobileprint.view.adapter.NearestLocationsAdapter;

import java.util.List;

public class NearestFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private NearestLocationsAdapter adapter;
    private TextView tvNoNearestItems;
    private SwipeRefreshLayout swipeLayout;
    private double mLatitude = 0;
    private double mLongitude = 0;

    @Override
    protected int getContentView() {
        return R.layout.fragment_nearest;
    }

    @Override
    protected void attachFragmentViews(View view, @Nullable Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerLocations);
        // Tapping an item opens showRouteDialog; the adapter is bound to the RecyclerView later,
        // in initFragmentViews.
        adapter = new NearestLocationsAdapter(getContext(), this::showRouteDialog);
        tvNoNearestItems = view.findViewById(R.id.tvNoNearestItems);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        progressBar = view.findViewById(R.id.progressBar);
        // The broadcast carries no extras; the answer comes back through setNearestLocationItems
        // and setCurrentLocation.
        loadLocations();
    }

    private void showRouteDialog(NearestLocationItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.show_route));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The route runs from the current location to the item: for an item at [40.5, -3.7]
            // before any current location is set, this builds "?saddr=0.0,0.0&daddr=40.5,-3.7".
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps" +
                            "?saddr=" + mLatitude + "," + mLongitude +
                            "&daddr=" + item.getLatlng()[0] + "," + item.getLatlng()[1]));
            // ACTION_VIEW with an http URL opens in whichever installed app handles that link.
            startActivity(intent);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        swipeLayout.setRefreshing(false);
        swipeLayout.setOnRefreshListener(() -> {
            // The swipe spinner is cleared at once; loading is shown only if a caller uses
            // showProgress.
            swipeLayout.setRefreshing(false);
            loadLocations();
        });
    }

    private void loadLocations() {
        Intent intent = new Intent();
        intent.setAction("action_update_location");
        requireActivity().sendBroadcast(intent);
    }

    public void showProgress(){
        // Hides the empty-list message so it does not show under the progress bar; hideProgress
        // does not bring it back.
        tvNoNearestItems.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }

    public void setNearestLocationItems(List<NearestLocationItem> nearestLocationItems){
        adapter.setItems(nearestLocationItems);
        // An empty list shows the "no nearest items" message instead.
        tvNoNearestItems.setVisibility(nearestLocationItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setCurrentLocation(double latitude, double longitude) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        // The adapter receives the same coordinates as the route dialog.
        adapter.setCurrentLocation(latitude, longitude);
    }
}
