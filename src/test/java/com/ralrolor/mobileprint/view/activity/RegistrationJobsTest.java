/*
 * Reaches the registration screen through the organization lookup and the sign-in choice screen,
 * then fills and submits its form to a portal server started for each test. The registration
 * screen loads the organization's sub-organizations asynchronously, so the helper that opens it
 * waits until the spinner shows a default. One test picks another sub-organization, registers,
 * then reads the user back through the repository to check that the choice was stored. The other
 * checks a password mismatch caught on the device and a user name the portal already has; neither
 * leaves a token.
 */
package com.ralrolor.mobileprint.view.activity;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.reginald.editspinner.EditSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicReference;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Registering a new account of an organization that allows it. */
@RunWith(AppTestRunner.class)
public class RegistrationJobsTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private static RegistrationActivity registrationScreen() throws Exception {
        LoginActivity login = AppStart.next(OrganizationJobsTest.find("acme"));
        login.findViewById(R.id.registrationBtnLayout).performClick();
        RegistrationActivity screen = AppStart.next(login);
        EditSpinner subOrganizations = screen.findViewById(R.id.suborganizationSpinner);
        // Waiting for the default value ensures the choices are loaded before a test opens the
        // list.
        AppStart.waitFor(() -> subOrganizations.getText().length() > 0);
        return screen;
    }

    private static void fill(RegistrationActivity screen, String userName, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(userName + "@acme.example");
        ((EditText) screen.findViewById(R.id.firstNameEditText)).setText("Zoe");
        ((EditText) screen.findViewById(R.id.lastNameEditText)).setText("Zeller");
        ((EditText) screen.findViewById(R.id.userNameEditText)).setText(userName);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).setText(confirmation);
        ((CheckBox) screen.findViewById(R.id.consentCheckBox)).setChecked(true);
        screen.findViewById(R.id.registrationBtn).performClick();
    }

    @Test
    public void registeringCreatesTheUserAndOpensTheMainScreen() throws Exception {
        RegistrationActivity screen = registrationScreen();
        EditSpinner subOrganizations = screen.findViewById(R.id.suborganizationSpinner);
        assertEquals("Main Campus", subOrganizations.getText().toString());
        subOrganizations.performClick();
        // The spinner shows its choices in a list popup window, which the application shadow
        // returns as the latest one.
        ListView list = shadowOf(screen.getApplication()).getLatestListPopupWindow().getListView();
        // Position 1 is the second entry, right after the default at position 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("School of Engineering", subOrganizations.getText().toString());
        fill(screen, "zoe", "zoe-secret", "zoe-secret");
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // A successful registration signs the user in, so the next screen is the main one.
        assertEquals(UserMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AtomicReference<User> user = new AtomicReference<>();
        // The repository is asked for the current user after registration. onError does nothing,
        // so a failure leaves the reference null and the wait below cannot succeed.
        RepositoryImpl.getInstance(screen).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User result) {
                user.set(result);
            }

            @Override
            public void onError(ErrorResult errorResult) {
            }
        });
        AppStart.waitFor(() -> user.get() != null);
        assertEquals("zoe", user.get().getUsername());
        assertEquals("School of Engineering", user.get().getSubOrganizationName());
    }

    @Test
    public void mismatchedPasswordsAndATakenNameAreRefused() throws Exception {
        RegistrationActivity screen = registrationScreen();
        fill(screen, "zoe", "zoe-secret", "zoe-secrets");
        // The mismatch is asserted without a wait, so it is caught on the device before any
        // request is sent.
        assertEquals(screen.getString(R.string.wrong_password_confirmation), AppStart.shownMessage());
        fill(screen, "bob", "bob-secret", "bob-secret");
        // The portal's refusal arrives later. Waiting for a message that contains the name keeps
        // the earlier mismatch message from ending the wait too soon.
        AppStart.waitFor(() -> AppStart.shownMessage() != null && AppStart.shownMessage().contains("bob"));
        assertEquals("The user name bob is already taken", AppStart.shownMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A refused registration stores no token.
        assertNull(StorageImpl.getInstance(screen).getAuthToken());
    }
}
