/*
 * Drives the legacy client's dashboard against a local PrintServer. It checks the tile order, that
 * Home on a source screen returns to the dashboard, the storage permission asked for by the File
 * tile, the terms-of-use screen that stands before the dashboard, and the About screens. setUp
 * installs the device key store, starts the server on a free port, and points the "PPL" server
 * entry at it. tearDown stops the app's services before the server. Each test that needs a
 * signed-in user registers one through AppStart.printServiceUser before it opens the dashboard.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.DeviceKeyStore;
import hosts.printservice.PrintServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The legacy client's dashboard with Home on the legacy screens; its terms of use gate; About. */
@RunWith(AppTestRunner.class)
public class LegacyDashboardJobsTest {

    /**
     * The four permissions that accepting the terms asks for, in the order the request must list
     * them. Index 3 is READ_PHONE_STATE, which the partly denied result below relies on.
     */
    private static final String[] TERMS_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};

    /**
     * Each test gets its own server, started on port 0 so the system picks a free port; its URL is
     * read back through baseUrl().
     */
    private PrintServer print;
    /**
     * The live settings object from ApplicationData, so changes made by the screens are visible
     * here without reloading.
     */
    private ApplicationSettings settings;

    @Before
    public void setUp() throws Exception {
        DeviceKeyStore.install();
        print = new PrintServer(0);
        print.start();
        settings = ApplicationData.getInstance().getApplicationSettings();
        // Points the "PPL" entry at the local server; without this the client would call the
        // configured address instead.
        settings.getServerInfoByType("PPL").setBaseURL(print.baseUrl());
    }

    @After
    public void tearDown() {
        // Services are stopped before the server so that none of them is still calling it when it
        // goes away.
        AppStart.stopServices();
        print.stop();
    }

    @Test
    public void theDashboardShowsItsTilesAndHomeOnALegacyScreenReturnsToIt() throws Exception {
        AppStart.printServiceUser(print, "PPL", "ann@example.com");
        Dashboard dashboard = PrintStart.dashboard();
        GridView tiles = dashboard.findViewById(R.id.dashboard_grid);
        List<String> titles = new ArrayList<>();
        // Collects the title of each Plugin the grid adapter holds, in adapter order, which is the
        // order the list below must match exactly.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            titles.add(((Plugin) tiles.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(Arrays.asList("File", "Pictures", "E-mail", "Web", "Jobs", "Dropbox", "Box", "Google Drive", "OneDrive",
                "Office 365"), titles);

        AppStart.tap(tiles, "Web");
        Activity web = AppStart.next(dashboard);
        // On a legacy source screen, Home starts the dashboard with FLAG_ACTIVITY_CLEAR_TOP, so
        // the existing dashboard is reused instead of stacked.
        web.findViewById(R.id.TitleBarButtonHome).performClick();
        Intent home = shadowOf(web).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aFilesTileAsksForStorageFirstAndOpensOnceItIsGranted() throws Exception {
        AppStart.printServiceUser(print, "PPL", "ann@example.com");
        Dashboard dashboard = PrintStart.dashboard();
        AppStart.tap((GridView) dashboard.findViewById(R.id.dashboard_grid), "File");
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        // The result is fed in by hand with the first permission denied, so one denial is enough
        // for the permission-denied toast and no browser opens.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0});
        assertEquals(dashboard.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        // A new int[2] holds zeros, which equal PERMISSION_GRANTED, so both permissions count as
        // granted and FileBrowser is started.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        assertEquals(FileBrowser.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTermsOfUseStandBeforeTheDashboardUntilAccepted() throws Exception {
        // The terms permissions are granted up front, so accepting finishes at once without a
        // permission request.
        shadowOf((Application) AppStart.context()).grantPermissions(TERMS_PERMISSIONS);
        Dashboard dashboard = AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        ShowPrivacyTerms terms = AppStart.next(dashboard);

        terms.findViewById(R.id.TermsOfUseDenyButton).performClick();
        // Denying shows a message; confirming it with the positive button leaves the terms screen
        // open and the terms not accepted.
        assertEquals(terms.getString(R.string.authentication_terms_of_use_deny), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        assertFalse(terms.isFinishing());
        assertFalse(settings.isTermsOfUserAccepted());

        terms.findViewById(R.id.TermsOfUseAcceptButton).performClick();
        assertTrue(settings.isTermsOfUserAccepted());
        // Accepting also turns notifications on, in addition to marking the terms accepted.
        assertTrue(settings.getEnableNotifications());
        assertTrue(terms.isFinishing());
        // The terms screen's result is delivered to the dashboard by hand, and the dashboard
        // answers by starting itself again.
        shadowOf(dashboard).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        assertEquals(Dashboard.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingTheTermsAsksForThePermissionsTheyNeed() throws Exception {
        ShowPrivacyTerms terms = AppStart.next(AppStart.start(new Intent(AppStart.context(), Dashboard.class)));
        terms.findViewById(R.id.TermsOfUseAcceptButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(terms).getLastRequestedPermission();
        assertEquals(Arrays.asList(TERMS_PERMISSIONS), Arrays.asList(request.requestedPermissions));

        // Only the fourth result, READ_PHONE_STATE, is denied; that single denial keeps the terms
        // unaccepted and shows the toast.
        int[] phoneDenied = {0, 0, 0, PackageManager.PERMISSION_DENIED};
        terms.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, phoneDenied);
        assertEquals(terms.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isTermsOfUserAccepted());

        // All four results are zero, which means granted, so the terms are accepted and the screen
        // finishes.
        terms.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);
        assertTrue(settings.isTermsOfUserAccepted());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionTheLicencesAndTheTermsOfUse() throws Exception {
        AppStart.printServiceUser(print, "PPL", "ann@example.com");
        Dashboard dashboard = PrintStart.dashboard();
        dashboard.findViewById(R.id.TitleBarButtonSettings).performClick();
        Settings settingsScreen = AppStart.next(dashboard);
        settingsScreen.findViewById(R.id.settings_about).performClick();
        About about = AppStart.next(settingsScreen);
        // The version text must match exactly.
        assertEquals("Version 1.1.46.0", text(about, R.id.about_version));

        // The licence and terms-of-use screens open from About. Each one's back button finishes
        // only that screen.
        about.findViewById(R.id.legal_information).performClick();
        License license = AppStart.next(about);
        assertTrue(text(license, R.id.LicenseText).contains("Apache License"));
        license.findViewById(R.id.LicenseBack).performClick();
        assertTrue(license.isFinishing());

        about.findViewById(R.id.terms_of_use).performClick();
        TermsOfUseAbout termsOfUse = AppStart.next(about);
        assertTrue(text(termsOfUse, R.id.TermsOfUseTextAbout).startsWith("MOBILE PRINT - TERMS OF USE"));
        termsOfUse.findViewById(R.id.TermsOfUseAboutBack).performClick();
        assertTrue(termsOfUse.isFinishing());
    }

    /** The text a view shows, or the first text inside it (a DisclaimerView's). */
    private static String text(Activity activity, int id) {
        // Follows the first child at each level until it reaches a TextView. Every level on the
        // way must be a ViewGroup with at least one child, or the cast or the call fails.
        View view = activity.findViewById(id);
        while (!(view instanceof TextView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return ((TextView) view).getText().toString();
    }
}
