/*
 * Base screen for the app's activities. onCreate sets the layout a subclass names, hands it the
 * intent extras or saved state, and builds a custom action bar with a back view and a submit view.
 * onPostCreate then calls the attach and init hooks, after the subclass's onCreate has run. It
 * also offers shared progress and message dialogs, a location permission request, a
 * last-known-location lookup, and a paused flag kept by onPause and onResume. A group of
 * DownloadManager downloads can be awaited: a receiver, registered while any id is outstanding,
 * removes finished ids and, when the set empties, unregisters itself and runs the latest callback
 * with downloadsDone raised so no new download can start.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrolor.mobileprint.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity {
    private ActionBar actionBar;
    private View backButtonImageView;
    private View submitTextView;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private AlertDialog alertDialogWithListener;
    /**
     * Starts as whether fine location was granted at creation, and changes only with the answer to
     * requestLocationPermissions.
     */
    protected boolean locationPermissionsGranted;
    /**
     * Request code that ties onRequestPermissionsResult to requestLocationPermissions.
     */
    private static final int REQUEST_LOCATION = 1111;
    /**
     * When set, the back view calls this instead of onClickListenerHomeButton.
     */
    private View.OnClickListener fragmentListenerBackButton;
    private boolean isPaused;
    /**
     * The DownloadManager downloads the screen waits for, and what runs once the last of them has
     * finished, successfully or not; while it runs, downloadsDone is true.
     */
    private final Set<Long> downloads = new HashSet<>();
    /**
     * Each enqueueDownload call replaces it, so only the callback from the most recent call runs.
     */
    private Runnable afterDownloads;
    private boolean downloadsDone;
    /**
     * enqueueDownload registers it when the first id goes in, and it unregisters itself when the
     * last comes out, so onDestroy only needs to unregister while ids remain.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // remove is true only for an id held in the set, so broadcasts for other downloads are
            // ignored; the callback runs once, for the last id of the group.
            if (downloads.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) && downloads.isEmpty()) {
                unregisterReceiver(this);
                downloadsDone = true;
                // downloadsDone stays true for the whole run, so enqueueDownload calls made by the
                // callback return without enqueuing; it is lowered afterwards.
                afterDownloads.run();
                downloadsDone = false;
            }
        }
    };

    @CallSuper
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has set its content view, so the hooks can find its
        // views.
        attachActivityViews();
        initActivityViews();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero, the default, means the subclass sets its own content view.
        final int layoutResId = contentViewId();
        if (layoutResId > 0) {
            setContentView(layoutResId);
        }
        // On recreation the saved state is passed instead of the intent's extras; the bundle is
        // null when the intent carries no extras.
        onGetExtras(getExtras(savedInstanceState));
        initActionBar();

        // Built once here and reused by showProgressDialog and hideProgressDialog.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        locationPermissionsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private Bundle getExtras(final Bundle savedInstanceState) {
        return savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
    }

    /**
     * Hook for reading the bundle chosen by getExtras; overrides must call super.
     */
    @CallSuper
    protected void onGetExtras(final Bundle extras) {

    }

    @LayoutRes
    protected int contentViewId() {
        return 0;
    }

    /**
     * Replaces the title with the action_bar layout filling the bar; when the theme gives no
     * action bar, the back and submit views stay null, and setHomeButtonEnabled and
     * getSubmitButton need them.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT
            );

            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);

            backButtonImageView = customView.findViewById(R.id.back_button_image_view);
            submitTextView = customView.findViewById(R.id.submit_text_view);

            actionBar.setCustomView(customView, actionBarLayoutParams);
        }
    }

    protected void hideActionBar() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected void attachActivityViews() {
    }

    protected void initActivityViews() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed on every pause.
        hideProgressDialog();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ids left in the set mean the receiver is still registered; otherwise it has already
        // unregistered itself or was never registered.
        if (!downloads.isEmpty()) {
            unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Enqueues a download and runs whenDone once it and the others the screen waits for are
     * finished. A download asked for while whenDone runs is not enqueued, so a file whose download
     * failed stays missing instead of being fetched again and again.
     */
    protected void enqueueDownload(DownloadManager downloadManager, DownloadManager.Request request, Runnable whenDone) {
        if (downloadsDone) {
            return;
        }
        // First id of a new group: listening for completions starts before anything is enqueued.
        if (downloads.isEmpty()) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // enqueue returns the download id that the completion broadcast carries.
        downloads.add(downloadManager.enqueue(request));
        afterDownloads = whenDone;
    }

    /**
     * True from the first enqueue of a group until its last download completes.
     */
    protected boolean isWaitingForDownloads() {
        return !downloads.isEmpty();
    }

    protected void showProgressDialog(String message) {
        // Exceptions from show or dismiss are printed and swallowed, so the caller continues
        // without a dialog.
        try {
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showMessage(String title, String message) {
        // Built on first use and reused; only title and message change per call, and the OK button
        // just closes it.
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setPositiveButton(R.string.ok, null);
            alertDialog = builder.create();
        }

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    protected void showMessage(String title, String message, DialogInterface.OnClickListener onClickListener) {
        // Built on the first call with that call's listener and reused afterwards, so the OK
        // button keeps that first listener.
        if (alertDialogWithListener == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setPositiveButton(R.string.ok, onClickListener);
            alertDialogWithListener = builder.create();
        }

        alertDialogWithListener.setTitle(title);
        alertDialogWithListener.setMessage(message);
        if (!isFinishing()) {
            alertDialogWithListener.show();
        }
    }

    /**
     * Hiding the back view leaves its click listener in place; showing it binds the listener
     * again.
     */
    public void setHomeButtonEnabled(boolean enabled) {
        backButtonImageView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            setOnClickListenerHomeButton();
        }
    }

    /**
     * Each call makes the submit view visible; callers attach their own listener.
     */
    public View getSubmitButton() {
        submitTextView.setVisibility(View.VISIBLE);
        return submitTextView;
    }

    protected void setOnClickListenerHomeButton() {
        // The fragment listener is checked on each click, so setting or clearing it later takes
        // effect without rebinding.
        backButtonImageView.setOnClickListener(view -> {
            if (fragmentListenerBackButton != null) {
                fragmentListenerBackButton.onClick(backButtonImageView);
            } else {
                onClickListenerHomeButton();
            }

        });
    }

    /**
     * Passing null falls back to onClickListenerHomeButton.
     */
    public void setOnClickListenerHomeButtonForFragment(View.OnClickListener fragmentListenerBackButton) {
        this.fragmentListenerBackButton = fragmentListenerBackButton;
    }

    protected void onClickListenerHomeButton() {
        onBackPressed();
    }

    protected void requestLocationPermissions() {
        // Asks only when neither fine nor coarse location is held, and only on API 23 and up; the
        // request is for fine location alone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // True only if the single permission answered is fine location and it was granted; a
            // denial or an empty answer sets it false.
            locationPermissionsGranted = (permissions.length == 1 &&
                    permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Returns the most accurate last known location over all enabled providers.
     */
    @SuppressWarnings("MissingPermission")
    @Nullable
    protected Location getCurrentLocation() {
        // Returns null without fine location, even if coarse location is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location result = null;
        final LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The true argument limits the list to enabled providers.
        final List<String> providers = locationManager.getProviders(true);
        for (final String provider : providers) {
            final Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                // getAccuracy is a radius in meters, so the smaller value wins: a 15 m fix is
                // replaced by a 5 m fix. Null is returned when no provider has a last location.
                if (result == null || location.getAccuracy() < result.getAccuracy()) {
                    result = location;
                }
            }
        }
        return result;
    }

    /**
     * Set false in onResume and true in onPause.
     */
    public boolean isPaused() {
        return isPaused;
    }
}
