/*
 * Checks the legacy client's Settings screen for a public print service user whose document cloud
 * has Google Drive and Dropbox linked. setUp starts the PrintServer and the DocServer, registers
 * the user, and lets the document cloud accept that user's tag. The tests check that units and
 * notifications persist and that support is mailed, that cloud accounts are linked and unlinked,
 * that unlinking the service itself returns to Authentication, and that the debug section changes
 * the server address and brings the terms of use back. settings() opens the screen from a
 * dashboard through its title-bar button. tearDown stops the app's services, then the document
 * cloud, then the print server.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import hosts.docserver.DocServer;
import hosts.printservice.PrintServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy client's settings, opened from its dashboard, for a user of the public print service
 * whose document cloud holds a Google Drive and a Dropbox account.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /**
     * Started on a free port. Its base URL is what the debug section shows before the change.
     */
    private PrintServer print;
    private DocServer docs;
    private ApplicationSettings settings;
    /**
     * The "PPL" server entry, read after the user is registered so that its user tag is set.
     */
    private ServerInfo ppl;

    @Before
    public void setUp() throws Exception {
        print = new PrintServer(0);
        print.start();
        docs = AppStart.documentCloud();
        settings = ApplicationData.getInstance().getApplicationSettings();
        AppStart.printServiceUser(print, "PPL", DocServer.EMAIL);
        ppl = settings.getServerInfoByType("PPL");
        // The document cloud signs the print service's users in with their user tag.
        docs.setToken(DocServer.EMAIL, ppl.getUserTag());
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        docs.stop();
        print.stop();
    }

    @Test
    public void unitsAndNotificationsAreKeptAndSupportIsMailed() throws Exception {
        Dashboard dashboard = PrintStart.dashboard();
        Settings screen = settings(dashboard);
        // Miles is the unit shown at first. After choosing kilometres the stored unit reads 1, and
        // the click on notifications turns them off.
        assertTrue(((RadioButton) screen.findViewById(R.id.settings_rb_miles)).isChecked());
        screen.findViewById(R.id.settings_rb_kilometer).performClick();
        screen.findViewById(R.id.checkbox_enablenotifications).performClick();
        assertEquals(1, settings.getDistanceUnit());
        assertFalse(settings.getEnableNotifications());

        screen.findViewById(R.id.contact_support).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The support mail is an ACTION_SEND intent to the one support address, and its body
        // includes the app version.
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.1.46"));

        // Reopening from the same dashboard must show the kilometre and notification choices that
        // were stored above.
        Settings again = settings(dashboard);
        assertTrue(((RadioButton) again.findViewById(R.id.settings_rb_kilometer)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_enablenotifications)).isChecked());
    }

    @Test
    public void cloudAccountsShowLinkedUnlinkAndLink() throws Exception {
        Settings screen = settings();
        CheckBox drive = screen.findViewById(R.id.checkbox_google_drive);
        // Linked accounts are loaded from the document cloud in the background, so the test waits
        // for Drive to be ticked. Box is not linked.
        AppStart.waitFor(drive::isChecked);
        assertFalse(((CheckBox) screen.findViewById(R.id.checkbox_box)).isChecked());

        drive.performClick();
        assertEquals("Do you want to unlink Google Drive?", AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        AppStart.waitFor(() -> screen.getString(R.string.deleted_account).equals(ShadowToast.getTextOfLatestToast()));
        // After the positive answer, the account is deleted on the server, which then reports -1
        // for it. The box unticks once the deletion is done.
        assertEquals(-1, docs.accountId(DocServer.EMAIL, DocServer.GOOGLE_DRIVE));
        AppStart.waitFor(() -> !drive.isChecked());

        screen.findViewById(R.id.checkbox_box).performClick();
        UnifyleProviderActivity link = AppStart.next(screen);
        // Ticking an unlinked provider opens the linking screen with that provider's id in
        // UNIQUE_PROVIDER_ID_KEY.
        assertEquals(DocServer.BOX, link.getIntent().getIntExtra("UNIQUE_PROVIDER_ID_KEY", 0));
    }

    @Test
    public void unlinkingThePublicServiceResetsItAndAsksForAnActivationAgain() throws Exception {
        Settings screen = settings();
        CheckBox service = screen.findViewById(R.id.checkbox_enableppl);
        // The service's checkbox is labelled with the user's e-mail address.
        assertEquals(DocServer.EMAIL, service.getText().toString());

        service.performClick();
        assertEquals(screen.getString(R.string.do_you_want_to_unlink_account), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        // Unlinking clears the activation status and the user tag, turns the PPL setting off,
        // closes Settings, and opens Authentication with the PPL extra set.
        assertEquals(ServerInfo.ACTIVATION_STATUS_NONE, ppl.getActivationStatus());
        assertNull(ppl.getUserTag());
        assertFalse(settings.isButtonEnablePPL());
        assertTrue(screen.isFinishing());
        Authentication authentication = AppStart.next(screen);
        assertTrue(authentication.getIntent().getBooleanExtra("PPL", false));
    }

    @Test
    public void theDebugSectionChangesTheServiceAddressAndBringsTheTermsBack() throws Exception {
        Settings screen = settings();
        EditText address = screen.findViewById(R.id.ppl_server_edittext);
        assertEquals(print.baseUrl(), address.getText().toString());
        // The new address is saved to the server entry and shown on screen once the success
        // message is confirmed.
        address.setText("http://127.0.0.1:1");
        screen.findViewById(R.id.ppl_server_button).performClick();
        assertEquals(screen.getString(R.string.operation_success), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:1", ppl.getBaseURL());
        assertEquals("http://127.0.0.1:1", ((TextView) screen.findViewById(R.id.ppl_server_name)).getText().toString());

        screen.findViewById(R.id.ppl_showprivacyterms).performClick();
        // After confirming, a newly started dashboard sends the user to the terms screen again.
        AppStart.press(BUTTON_POSITIVE);
        assertTrue(AppStart.next(AppStart.start(new Intent(AppStart.context(), Dashboard.class))) instanceof ShowPrivacyTerms);
    }

    /**
     * Opens Settings from a new dashboard, for tests that do not reuse a dashboard.
     */
    private static Settings settings() throws Exception {
        return settings(PrintStart.dashboard());
    }

    /**
     * Clicks the settings button in the title bar and returns the Settings screen it starts.
     */
    private static Settings settings(Dashboard dashboard) throws Exception {
        dashboard.findViewById(R.id.TitleBarButtonSettings).performClick();
        return AppStart.next(dashboard);
    }
}
