/*
 * Robolectric tests that drive the signed-in main activity's Me tab against a portal server and a
 * document server, both started in setUp and stopped in tearDown. Each test first calls openMeTab,
 * directly or through openServerSettings. That call sets the field main, which the helpers shown,
 * text and tap read. shown looks up the fragment that currently fills the tab's container, so text
 * and tap always act on whichever screen the last tap or back press left there. The
 * server-settings tests type addresses into that screen and then check what StorageImpl and the
 * shared preferences hold afterwards.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.view.activity.OrganizationActivity;
import com.ralrolor.mobileprint.view.activity.UserMainActivity;
import com.ralrolor.mobileprint.view.adapter.MainPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hosts.docserver.DocServer;
import hosts.portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab: profile, about and legal texts, support mail, log out, server settings. */
@RunWith(AppTestRunner.class)
public class MeTabJobsTest {

    private PortalServer portal;
    private DocServer docServer;
    /**
     * Set only by openMeTab; shown, text and tap dereference it, so they must not run before it.
     */
    private UserMainActivity main;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        docServer = AppStart.documentCloud();
        // Stores a session for alice of organization acme before anything is launched, which the
        // cast to UserMainActivity in openMeTab relies on.
        AppStart.signedIn("alice", "alice-secret", "acme");
    }

    private void openMeTab() throws Exception {
        main = (UserMainActivity) AppStart.fromLauncher();
        // The Me item is reached through the bottom navigation view, and clicking it switches the
        // pager to the Me tab.
        main.<BottomNavigationView>findViewById(R.id.navigation).findViewById(R.id.navigation_me).performClick();
        // The header gets its greeting only once the Me screen has its user, so an empty header
        // means the screen is not ready yet.
        AppStart.waitFor(() -> text(R.id.tvHeader).length() > 0);
        // what the other tabs started (the location permission request)
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        docServer.stop();
        portal.stop();
    }

    /** The screen the Me tab shows now. */
    private View shown() {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The adapter keeps the fragment registered for each pager position; the current position
        // gives the tab's container fragment, whose child manager holds whatever screen last
        // replaced flMeContainer.
        Fragment container = ((MainPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
        return container.getChildFragmentManager().findFragmentById(R.id.flMeContainer).getView();
    }

    private String text(int id) {
        // The view is cast to TextView, so the id must name a TextView or a subclass such as
        // EditText.
        return ((TextView) shown().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        shown().findViewById(id).performClick();
        // The condition is true at once, so this waits for nothing beyond whatever waitFor runs
        // before its first check.
        AppStart.waitFor(() -> true);
    }

    @Test
    public void theMeTabShowsProfileAboutLegalTextsAndSupport() throws Exception {
        openMeTab();
        assertEquals("Hello, alice", text(R.id.tvHeader));
        assertEquals("acme", text(R.id.tv_organization));
        assertEquals("Main Campus", text(R.id.tv_suborganization));
        tap(R.id.blockProfile);
        assertEquals("Archer", text(R.id.tvLastName));
        assertEquals("alice@acme.example", text(R.id.tvEmail));
        // Back leaves the profile screen and returns to the Me screen, whose buttons the next taps
        // use.
        main.onBackPressed();
        AppStart.waitFor(() -> true);
        tap(R.id.btnAbout);
        // Legal information is opened from the About screen, so the two screens stack up.
        tap(R.id.btnLegalInfo);
        assertTrue(text(R.id.tvLicense).startsWith("MOBILE PRINT - LICENCE"));
        assertTrue(text(R.id.tvLicense).contains("PRIVACY"));
        assertTrue(text(R.id.tvLicense).contains("APACHE LICENSE"));
        main.onBackPressed();
        AppStart.waitFor(() -> true);
        tap(R.id.btnTermsUse);
        assertTrue(text(R.id.tvTermsOfUse).startsWith("MOBILE PRINT - TERMS OF USE"));
        // Two back presses: terms of use to About, then About to the Me screen where the support
        // button lives.
        main.onBackPressed();
        main.onBackPressed();
        AppStart.waitFor(() -> true);
        tap(R.id.btnSupport);
        // The shadow records the started e-mail intent instead of launching it, so its action and
        // extras can be read here.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("alice@acme.example"));
    }

    @Test
    public void loggingOutClearsTheUserAndReturnsToTheOrganizationScreen() throws Exception {
        openMeTab();
        tap(R.id.blockLogout);
        AppStart.waitFor(() -> main.isFinishing());
        // Logging out finishes the main activity and starts the organization screen.
        assertEquals(OrganizationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(StorageImpl.getInstance(main).getAuthToken());
    }

    @Test
    public void revokingConsentLogsOut() throws Exception {
        openMeTab();
        tap(R.id.blockProfile);
        tap(R.id.revokeConsentBtn);
        // In this dialog the cancel button is the one that confirms the revocation, as the checks
        // that follow show.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // peek leaves the intent in place, so the next line can still take it.
        AppStart.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(OrganizationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(StorageImpl.getInstance(main).getAuthToken());
        // The default is true, so the check passes only when false was actually stored under that
        // key.
        assertFalse(main.getSharedPreferences("mobileprint_storage", 0).getBoolean("account_consent_accepted", true));
    }

    /** The hidden way in: three quick taps on the header show the button, which opens the screen. */
    private void openServerSettings() throws Exception {
        openMeTab();
        View header = shown().findViewById(R.id.tvHeader);
        for (int i = 0; i < 3; i++) {
            // Checked before each of the three taps, so the button must still be hidden after the
            // first and the second.
            assertEquals(View.GONE, shown().findViewById(R.id.btnServerSettings).getVisibility());
            // Each tap is a DOWN then UP event with zero time and coordinates, sent straight to
            // the header's touch handling.
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        tap(R.id.btnServerSettings);
    }

    /**
     * Only the campus address varies; the document address is always this test's document server.
     */
    private void apply(String campusUrl) {
        ((EditText) shown().findViewById(R.id.urlCampusServerEditText)).setText(campusUrl);
        ((EditText) shown().findViewById(R.id.urlUnifileServerEditText)).setText(docServer.baseUrl());
        tap(R.id.applyBtn);
    }

    @Test
    public void aCustomServerIsCheckedAndBecomesThePortalAfterLoggingOut() throws Exception {
        // the organization code of a portal address is its first part: "127" for 127.0.0.1
        portal.addOrganization("127", "Local Campus");
        openServerSettings();
        // The portal's own address carries the code added above, so the check finds the
        // organization.
        apply(portal.baseUrl());
        AppStart.waitFor(() -> AppStart.shownMessage() != null);
        assertEquals(main.getString(R.string.dialog_message), AppStart.shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.waitFor(() -> main.isFinishing());
        assertEquals(OrganizationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(portal.baseUrl(), StorageImpl.getInstance(main).getBaseUrl());
        // The document server address is kept in a separate preferences file from the portal
        // address.
        assertEquals(docServer.baseUrl(), main.getSharedPreferences("PrimadeskCore", 0).getString("PREFS_SERVERURL", null));
        assertNull(StorageImpl.getInstance(main).getAuthToken());
    }

    @Test
    public void anUnknownOrganizationCodeRestoresTheDefaultServer() throws Exception {
        openServerSettings();
        // No organization was added for the portal's code here, so the check fails.
        apply(portal.baseUrl());
        // The Me tab's document cloud may toast its own refusal first.
        AppStart.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.error_msg_server_not_found)));
        // After that failure the stored portal address is the default one, not the one typed.
        assertEquals("https://printservice.example/portal", StorageImpl.getInstance(main).getBaseUrl());
    }

    @Test
    public void aCampusAddressWithoutItsSchemeIsRefusedAndTheServerKept() throws Exception {
        openServerSettings();
        apply(portal.baseUrl().substring("http://".length()));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_msg_server_not_found)));
        // The stored address is still the portal's, which means the refused address was never
        // saved.
        assertEquals(portal.baseUrl(), StorageImpl.getInstance(main).getBaseUrl());
    }

    @Test
    public void thePresetsComeFromTheStringsAndApplyWithoutACheck() throws Exception {
        openServerSettings();
        ((Switch) shown().findViewById(R.id.productionSwitchBtn)).setChecked(true);
        // Turning the switch on fills both fields from string resources.
        assertEquals(main.getString(R.string.edit_text_url_campus_server_prod), text(R.id.urlCampusServerEditText));
        assertEquals(main.getString(R.string.edit_text_url_unifile_server_prod), text(R.id.urlUnifileServerEditText));
        tap(R.id.applyBtn);
        // Read without waitFor: the preset is applied without a server check, so the message is
        // already showing.
        assertEquals(main.getString(R.string.dialog_message), AppStart.shownMessage());
        assertEquals(main.getString(R.string.edit_text_url_campus_server_prod), StorageImpl.getInstance(main).getBaseUrl());
    }
}
