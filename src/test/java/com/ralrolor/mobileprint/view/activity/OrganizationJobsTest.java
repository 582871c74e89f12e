/*
 * Drives the first screen against a portal server that setUp starts and tearDown stops for each
 * test, so no server state carries from one test to the next. A name typed and submitted must
 * either start the matching sign-in screen or show a refusal, and the field must be prefilled from
 * storage or from the device's location. The static find helper is also used by the registration,
 * identity-server and sign-in tests to reach the screens that follow the organization lookup.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Finding the organization: the name typed on the first screen leads to its sign-in screen. */
@RunWith(AppTestRunner.class)
public class OrganizationJobsTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** Types the name, taps Next and waits for the domain lookup's answer. */
    static OrganizationActivity find(String name) throws Exception {
        // The cast fails with ClassCastException if the launcher opens any screen other than
        // OrganizationActivity.
        OrganizationActivity screen = (OrganizationActivity) AppStart.fromLauncher();
        ((EditText) screen.findViewById(R.id.organizationEditText)).setText(name);
        screen.findViewById(R.id.nextBtn).performClick();
        // The lookup answers asynchronously, so the wait ends on whichever outcome comes first: a
        // started activity for a known name, or a shown message for a refused one. Peek leaves the
        // intent in place for the caller to take.
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || AppStart.shownMessage() != null);
        return screen;
    }

    @Test
    public void theOrganizationNameLeadsToItsSignInScreen() throws Exception {
        OrganizationActivity screen = find("acme");
        LoginActivity login = AppStart.next(screen);
        // The name is stored once the lookup has succeeded; the refusal test checks that nothing
        // is stored otherwise.
        assertEquals("acme", StorageImpl.getInstance(login).getUserOrganization());
        // This organization shows the registration button; the sign-in tests show an organization
        // where it is hidden.
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.registrationBtnLayout).getVisibility());
    }

    @Test
    public void anIdentityServerOrganizationLeadsToTheIdentityServerSignIn() throws Exception {
        OrganizationActivity screen = find("northgate");
        // For northgate the lookup starts the identity-server screen instead of LoginActivity, so
        // only the started intent's class is compared.
        assertEquals(SSOLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownOrWhitespaceNameIsRefusedAndNotStored() throws Exception {
        OrganizationActivity screen = find("nowhere");
        assertEquals(screen.getString(R.string.wrong_organization), AppStart.shownMessage());
        // A refused lookup leaves neither a next screen nor a stored name behind.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(StorageImpl.getInstance(screen).getUserOrganization());
        ((EditText) screen.findViewById(R.id.organizationEditText)).setText("ac me");
        screen.findViewById(R.id.nextBtn).performClick();
        // This message is asserted right after the click, without a wait, so the whitespace
        // refusal happens on the device before any request.
        assertEquals(screen.getString(R.string.organization_with_whitespaces), AppStart.shownMessage());
    }

    @Test
    public void withoutAStoredNameTheNearestOrganizationFillsTheField() throws Exception {
        // Location access is granted before launch, so the screen can read the simulated GPS fix
        // when it starts.
        shadowOf((Application) AppStart.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) AppStart.context().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.515);
        here.setLongitude(-122.68);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        OrganizationActivity screen = (OrganizationActivity) AppStart.fromLauncher();
        EditText name = screen.findViewById(R.id.organizationEditText);
        // Finding the nearest organization is asynchronous, so the test waits for the field to
        // become non-empty.
        AppStart.waitFor(() -> name.length() > 0);
        assertEquals("acme", name.getText().toString());
    }

    @Test
    public void theStoredNameFillsTheField() throws Exception {
        StorageImpl.getInstance(AppStart.context()).setUserOrganization("FHDA");
        OrganizationActivity screen = (OrganizationActivity) AppStart.fromLauncher();
        // No location permission is granted here, so only the stored name can fill the field, and
        // it is present right after launch without a wait.
        assertEquals("FHDA", ((EditText) screen.findViewById(R.id.organizationEditText)).getText().toString());
    }
}
