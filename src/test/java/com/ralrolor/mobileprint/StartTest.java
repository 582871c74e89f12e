/*
 * Checks which screen the app's start leads to: each test starts the portal replacement, runs the
 * launcher past the splash delay through AppStart.fromLauncher, and asserts the class of the
 * screen that opens. One test launches with nothing stored; the other first signs in through the
 * app's own login call, which stores a token.
 */
package com.ralrolor.mobileprint;

import android.app.Activity;

import com.ralrolor.mobileprint.view.activity.OrganizationActivity;
import com.ralrolor.mobileprint.view.activity.UserMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertTrue;

/** The start: the splash screen opens the organization screen, or the main screen when signed in. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void withoutTokenTheOrganizationScreenOpens() throws Exception {
        Activity shown = AppStart.fromLauncher();
        assertTrue(shown.getClass().getName(), shown instanceof OrganizationActivity);
    }

    @Test
    public void withStoredTokenTheMainScreenOpens() throws Exception {
        // The sign-in comes before the launch, so the token is already stored when the splash
        // screen picks the next screen.
        AppStart.signedIn("alice", "alice-secret", "acme");
        Activity shown = AppStart.fromLauncher();
        assertTrue(shown.getClass().getName(), shown instanceof UserMainActivity);
    }
}
