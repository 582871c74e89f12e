/*
 * Base dashboard activity that opens plugin screens and sends users without a login to the
 * Authentication screen. A click goes through startPlugin, which may first ask for storage
 * permissions, and then to the private startActivity. That method records the plugin's print
 * source in the application settings, checks the login for provider plugins and builds the launch
 * intent. currentPlagin and curentId carry the waiting plugin from the permission request to
 * onRequestPermissionsResult. GeoLocationService runs only between onResume and onPause, and the
 * print settings receiver lives from onCreate to onDestroy.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolor.eprint.ppl.client.activities.directory.PrintSettingsReceiver;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.services.GeoLocationService;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;

public abstract class AbstractDashboard extends AbstractNfcActivityBase {

    /**
     * Compared with Plugin.getTag() in startPlugin to pick out the plugins that need storage
     * permissions.
     */
    protected static final String TAG_FILES = "files";
    protected static final String TAG_IMAGES = "images";

    protected Dialog mSplashDialog;
    protected HPACIntro mHPACIntroDialog;
    /**
     * Page of the intro dialog, saved when the dialog is removed so that a new HPACIntro opens at
     * the same page. It starts at 0.
     */
    protected int mHPACIntroDialogStartPageNum = 0;
    /**
     * While true, showAuthenticationDashboard does nothing.
     */
    private boolean splashShown;

    /**
     * Registered for the print settings broadcast in onCreate and unregistered in onDestroy.
     */
    private PrintSettingsReceiver onPrintSettingsReceived = new PrintSettingsReceiver();

    /**
     * Also called from onConfigurationChanged, so the plugin list is rebuilt for the new
     * configuration.
     */
    protected abstract void fillPlugins();

    public AbstractDashboard()
    {
        super(R.layout.dashboard, false);
    }

    /**
     * Returns null when ApplicationData or its settings is null, but only a missing settings
     * object is logged.
     */
    public ApplicationSettings getMAppSettings()
    {
        ApplicationData applicationData = ApplicationData.getInstance();
        ApplicationSettings applicationSettings = null;
        if (applicationData != null)
        {
            applicationSettings = applicationData.getApplicationSettings();

            if(applicationSettings == null)
            {
                Log.e(Constants.LOG_TAG, "AbstractDashboard:getMAppSettings is NULL");
            }
        }
        return applicationSettings;
    }

    /** ********************************************************************************************
     * logs the result of the HPAC credential storage prompt, other results go to the base class
     *
     * @param requestCode code assigned to the prompt
     * @param resultCode successful or not
     * @param data data returned by the prompt
     ** *******************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9 ends here without reaching the base class, and its result code and data
        // are ignored.
        if (requestCode == 9)
        {
            Log.d(Constants.LOG_TAG, getLocalClassName() + "HPAC::onActivityResult for CredentialStorage Prompt");
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the service started in onResume, so location is only tracked while the dashboard
        // is in the foreground.
        Intent serviceIntent = new Intent(getApplicationContext(), GeoLocationService.class);
        stopService(serviceIntent);
        if (mHPACIntroDialog != null) {
            if (mHPACIntroDialog.isVisible()) {
                mHPACIntroDialogStartPageNum = mHPACIntroDialog.getCurrentPage();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(mHPACIntroDialog);
                // A plain commit would throw once the activity state has been saved, so the
                // removal allows state loss.
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(Constants.LOG_TAG, "AbstractDashboard::onConfigurationChanged");

        fillPlugins();

        if (mHPACIntroDialog != null) {
            if (mHPACIntroDialog.isVisible()) {
                mHPACIntroDialogStartPageNum = mHPACIntroDialog.getCurrentPage();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(mHPACIntroDialog);
                ft.commitAllowingStateLoss();

                // The visible dialog is removed and replaced by a fresh HPACIntro at the saved
                // page, so it is laid out again for the new configuration under the tag
                // "hpac_intro".
                mHPACIntroDialog = new HPACIntro(mHPACIntroDialogStartPageNum);
                ft = getSupportFragmentManager().beginTransaction();
                ft.add(mHPACIntroDialog, "hpac_intro");
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * The pending plugin and its provider id, set only when a storage permission request is sent.
     */
    private Plugin currentPlagin;
    private int curentId;

    /**
     * Starts the screen of a plugin. The files and pictures screens first ask for the storage
     * permissions; their plugin is kept here until onRequestPermissionsResult starts it.
     */
    protected void startPlugin(Plugin pl, int uniqueProviderId) {
        // Both permissions are requested when either one is missing. For example, a pictures
        // plugin with read granted but write denied still asks for both.
        if ((TAG_FILES.equals(pl.getTag()) || TAG_IMAGES.equals(pl.getTag()))
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            currentPlagin = pl;
            curentId = uniqueProviderId;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ACCESS_CAMERA_STORAGE_REQUEST_CODE);
        } else {
            // Other plugins, or files and pictures with both permissions granted, open at once.
            startActivity(pl, uniqueProviderId);
        }
    }

    private void startActivity(Plugin pl, int uniqueProviderId) {
        // The print source is set before the login check, so it changes even when the user is sent
        // to authentication instead.
        getMAppSettings().setPrintSource(pl.getSource());

        Intent intent = new Intent();
        if (pl instanceof ProviderPlugin) {

            // A provider plugin without a logged-in user opens the authentication screen and is
            // not started.
            if (!isInitedPrimadeskUser()) {
                showAuthenticationDashboard();
                return;
            }

            ProviderPlugin providerPlugin = (ProviderPlugin) pl;
            if (providerPlugin.getProvider() != null) {
                // The provider extra is only added when non-null, while the id extra is always
                // set.
                intent.putExtra("PROVIDER_PLUGIN_KEY", providerPlugin.getProvider());
            }
        }
        intent.putExtra("UNIQUE_PROVIDER_ID_KEY", uniqueProviderId);
        intent.setClass(getApplicationContext(), pl.getActivity());

        startActivity(intent);
    }

    //---- permission handling ---------------------------------------------------------------------

    public final static int PERMISSION_ACCESS_MULTIPLE_REQUEST_CODE = 1;
    /**
     * Used by startPlugin for the storage request and checked in onRequestPermissionsResult.
     */
    public final static int PERMISSION_ACCESS_CAMERA_STORAGE_REQUEST_CODE = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {

        // Results are read in the order of the array sent in startPlugin, so index 0 is read and
        // index 1 is write. Any other request code, or a denial, shows the toast.
        if (requestCode == PERMISSION_ACCESS_CAMERA_STORAGE_REQUEST_CODE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Resumes the plugin kept by startPlugin.
            startActivity(currentPlagin, curentId);
        } else {
            //explain to the user that the feature is not available because the features requires a permission that the user has denied.
            Toast.makeText(this, R.string.permission_denied,
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected boolean isInitedPrimadeskUser() {

        // Uses the account data stored from the last login under type "PPL".
        ServerInfo si = ApplicationData.getInstance().getServerInfoByType("PPL");

        // get credentials for the authentication server
        final Credentials energyMonitorCredentials = Credentials.makeUserCredentials(
                si.getUserEmail(), si.getUserTag(),
                ApplicationData.getInstance().getUserAgent());

        boolean isPrimadeskUser = false;

        // using information from the last login
        int status = si.getActivationStatus();
        // Only activation status 1 can give true. Any other status returns false without touching
        // the user manager.
        switch (status) {

            // activation tag is available and the primadesk credentials
            // have been received
            case 1:
                // store user credentials for communication with the primadesk server
                UserMgr.getInstance().setCredentials(energyMonitorCredentials);

                // Credentials are handed to UserMgr before this check, so even empty ones are
                // stored. The result is true only when both user name and password are non-empty.
                if (!energyMonitorCredentials.getUserName().isEmpty() && !energyMonitorCredentials.getPassword().isEmpty()) {
                    isPrimadeskUser = true;
                }
        }

        return isPrimadeskUser;
    }

    protected void showAuthenticationDashboard() {
        if (!splashShown) {
            // Enables the PPL button setting, then opens Authentication with the extra "PPL" set
            // to true.
            ApplicationData.getInstance().getApplicationSettings().setButtonEnablePPL(true);
            Intent intent = new Intent();
            intent.putExtra("PPL", true);
            intent.setClass(getApplicationContext(), Authentication.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Users who have not accepted the terms of use are not redirected here.
        if (!ApplicationData.getInstance().isAuthenticatedAny() && ApplicationData.getInstance().getApplicationSettings().isTermsOfUserAccepted()) {
            showAuthenticationDashboard();
        }
        // The sync takes its position from this service, which onPause stops.
        startService(new Intent(getApplicationContext(), GeoLocationService.class));
        ApplicationData.getInstance().checkSync();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered here rather than in onResume, so broadcasts are received while the dashboard
        // is paused too.
        registerReceiver(onPrintSettingsReceived,
                new IntentFilter("com.ralrolor.eprint.ppl.client.ACTION_PRINT_SETTINGS_RECEIVED"));
    }



    @Override
    public void onBackPressed() {
        // Back always finishes the dashboard.
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the splash dialog reference so it is not held after the activity is destroyed.
        mSplashDialog = null;
        if(onPrintSettingsReceived != null) {
            // Pairs with the registration in onCreate.
            unregisterReceiver(onPrintSettingsReceived);
        }
    }
}
