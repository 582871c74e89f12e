/*
 * Exercises user-name and password sign-in and the forgotten-password request against a portal
 * server started and stopped around each test. Each test reaches the sign-in screen through the
 * shared organization lookup and the choice screen. signIn fills and submits the form, and
 * signInAnswered also waits for the portal's answer. The tests check the main screen after a good
 * sign-in, the error after a wrong password, the checks made on the device for consent and empty
 * fields, the hidden options of an LDAP organization, and both answers to a reset request.
 */
package com.ralrolor.mobileprint.view.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in with user name and password, and the forgotten password. */
@RunWith(AppTestRunner.class)
public class SignInJobsTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** The organization's sign-in screen, reached from the start. */
    private static SignInActivity signInScreen(String organization) throws Exception {
        LoginActivity login = AppStart.next(OrganizationJobsTest.find(organization));
        login.findViewById(R.id.signInBtnLayout).performClick();
        return AppStart.next(login);
    }

    private static void signIn(SignInActivity screen, String user, String password, boolean consent) {
        ((EditText) screen.findViewById(R.id.userNameEditText)).setText(user);
        ((EditText) screen.findViewById(R.id.userPasswordEditText)).setText(password);
        // Consent is set either way, so a test can also submit without it.
        screen.<CheckBox>findViewById(R.id.consentCheckBox).setChecked(consent);
        screen.findViewById(R.id.loginBtn).performClick();
    }

    private static void signInAnswered(SignInActivity screen, String user, String password) {
        signIn(screen, user, password, true);
        // Either outcome ends the wait; the caller then checks which one came.
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || AppStart.shownMessage() != null);
    }

    @Test
    public void signingInOpensTheMainScreenWithItsFourTabs() throws Exception {
        SignInActivity screen = signInScreen("acme");
        signInAnswered(screen, "alice", "alice-secret");
        UserMainActivity main = AppStart.next(screen);
        // A stored token and e-mail show that the sign-in answer was saved before the main screen
        // started.
        assertNotNull(StorageImpl.getInstance(main).getAuthToken());
        assertEquals("alice@acme.example", StorageImpl.getInstance(main).getUserEmail());
        assertEquals(4, main.<BottomNavigationView>findViewById(R.id.navigation).getMenu().size());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheLoginError() throws Exception {
        SignInActivity screen = signInScreen("acme");
        signInAnswered(screen, "alice", "wrong");
        assertEquals(screen.getString(R.string.dialog_login_error_message), AppStart.shownMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A refused sign-in stores no token.
        assertNull(StorageImpl.getInstance(screen).getAuthToken());
    }

    @Test
    public void withoutConsentOrWithEmptyFieldsNothingIsSent() throws Exception {
        SignInActivity screen = signInScreen("acme");
        signIn(screen, "alice", "alice-secret", false);
        // the consent dialog opens instead; its OK ticks the box
        android.app.Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // OK on the consent dialog ticks the box, as the next assertion shows; it does not submit
        // the form.
        consent.findViewById(R.id.ok_button).performClick();
        assertTrue(screen.<CheckBox>findViewById(R.id.consentCheckBox).isChecked());
        // both fields empty: no request, so no progress dialog follows the consent dialog
        signIn(screen, "", "", true);
        assertSame(consent, ShadowDialog.getLatestDialog());
        // With empty fields, no next screen starts and no token is stored either.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(StorageImpl.getInstance(screen).getAuthToken());
    }

    @Test
    public void theLdapOrganizationOffersNeitherRegistrationNorPasswordReset() throws Exception {
        // The lookup for fhda leads to an LDAP organization. Its choice screen hides registration
        // with INVISIBLE, which keeps the layout's space, and its sign-in screen hides the reset
        // link.
        LoginActivity login = AppStart.next(OrganizationJobsTest.find("fhda"));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.registrationBtnLayout).getVisibility());
        login.findViewById(R.id.signInBtnLayout).performClick();
        SignInActivity screen = AppStart.next(login);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.forgotPasswordBtnTextView).getVisibility());
    }

    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheServersRefusal() throws Exception {
        SignInActivity screen = signInScreen("acme");
        screen.findViewById(R.id.forgotPasswordBtnTextView).performClick();
        EditText email = screen.findViewById(R.id.forgotEmailEditText);
        email.setText("nobody@acme.example");
        // This Next button has the same id as the organization screen's but is looked up on the
        // sign-in screen.
        screen.findViewById(R.id.nextBtn).performClick();
        AppStart.waitFor(() -> AppStart.shownMessage() != null);
        assertEquals("No account of Acme University has the e-mail address nobody@acme.example", AppStart.shownMessage());
        // Dismissing the refusal's dialog lets the second wait end only on the new answer.
        ShadowDialog.getLatestDialog().dismiss();
        email.setText("alice@acme.example");
        screen.findViewById(R.id.nextBtn).performClick();
        AppStart.waitFor(() -> AppStart.shownMessage() != null);
        assertEquals(screen.getString(R.string.email_send_success), AppStart.shownMessage());
        // The portal records the address of the last reset request it received, which shows the
        // request reached it.
        assertEquals("alice@acme.example", portal.lastPasswordReset());
    }
}
