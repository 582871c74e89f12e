/*
 * Robolectric tests of the legacy client's mail printing, reached from the Email tile of a
 * Dashboard. setUp starts a portal, a PrintServer and a MailServer, points the "PPL" server info
 * at the print server, accepts the terms of use and signs in by asking for an activation code,
 * reading it from the print server and entering it, so each test begins on a signed-in dashboard.
 * Accounts are added either through the account screen (fill) or by writing them with
 * PersistenceManager (storeAccount), and storedCount reads them back. print, shared by the IMAP
 * and POP3 tests, follows an account to its inbox, opens the newest message and checks that its
 * body and attachment reach DirectorySearch as files.
 */
package com.ralrolor.eprint.ppl.client.activities.email;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.CredentialStorage;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccountList;
import com.ralrolor.eprint.ppl.client.services.EmailService;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.MailServer;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Vector;

import hosts.DeviceKeyStore;
import hosts.portal.PortalServer;
import hosts.printservice.PrintServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mail printing in the legacy client, from the Email tile of its dashboard. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LegacyMailJobsTest {

    private PortalServer portal;
    private PrintServer printService;
    private MailServer mail;
    private Activity dashboard;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        printService = new PrintServer(0);
        printService.start();
        mail = new MailServer();
        AppStart.fromLauncher();
        // The base URL is set before the dashboard starts, so sign-in and printing go to the local
        // print server.
        ApplicationData.getInstance().getApplicationSettings().getServerInfoByType("PPL").setBaseURL(printService.baseUrl());
        // the legacy client's terms of use, accepted at its first start
        ApplicationData.getInstance().getApplicationSettings().setTermsOfUserAccepted(true);
        dashboard = AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        // signed in to the print service with the activation code it mailed
        AppStart.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Activity authentication = AppStart.next(dashboard);
        ((EditText) authentication.findViewById(R.id.ed_email)).setText(MailServer.EMAIL);
        authentication.findViewById(R.id.authentication_request_code).performClick();
        // The code exists only once the request has reached the print server.
        AppStart.waitFor(() -> printService.activationCode(MailServer.EMAIL) != null);
        ((EditText) authentication.findViewById(R.id.ed_code)).setText(printService.activationCode(MailServer.EMAIL));
        authentication.findViewById(R.id.authentication_activate).performClick();
        AppStart.waitFor(authentication::isFinishing);
        assertTrue(ApplicationData.getInstance().isAuthenticatedPPL());
        shadowOf(authentication).getNextStartedActivity(); // home: the dashboard, already shown
    }

    @After
    public void tearDown() {
        DeviceKeyStore.install(); // the key store back, where a test took it away
        mail.stop();
        printService.stop();
        portal.stop();
    }

    @Test
    public void printOverImap() throws Exception {
        print(false);
    }

    @Test
    public void printOverPop3() throws Exception {
        print(true);
    }

    /**
     * Refresh shows a message that arrived since, "load more" the older ones; the filter also
     * matches attachment names.
     */
    @Test
    public void refreshLoadMoreAndFilter() throws Exception {
        // The inbox shows 20 messages and a last row, 21 in all; after message 26 arrives and the
        // refresh, row 0 is "Message 26" and the count is still 21.
        mail.deliver(1, 25);
        storeAccount(MailServer.PASSWORD);
        Email email = openAccount(emailDashboard());
        ListView messages = email.findViewById(R.id.EmailList);
        AppStart.waitFor(() -> messages.getVisibility() == View.VISIBLE);
        mail.deliver(26, 26);
        email.onOptionsItemSelected(new RoboMenuItem(R.id.email_list_menu_refresh));
        AppStart.waitFor(() -> "Message 26".equals(subject(messages, 0)));
        assertEquals(21, messages.getCount());
        // Row 20 is that last row; clicking it loads the older messages, giving 26 messages from
        // "Message 26" at 0 to "Message 1" at 25, plus one more row.
        messages.getAdapter().getView(20, null, messages).performClick();
        AppStart.waitFor(() -> messages.getCount() == 27);
        assertEquals("Message 1", subject(messages, 25));

        email.onOptionsItemSelected(new RoboMenuItem(R.id.email_list_menu_search));
        EditText filter = email.findViewById(R.id.EmailListFilter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.setText("report");
        // "report" leaves two rows, the newest of them "Message 25".
        AppStart.waitFor(() -> messages.getCount() == 2);
        assertEquals("Message 25", subject(messages, 0));
    }

    /** The mail service puts itself in the foreground under a notification with an icon. */
    @Test
    public void theMailServiceRunsUnderANotificationWithAnIcon() {
        // Starting the service must put it in the foreground with a notification that has a small
        // icon.
        assertNotNull(shadowOf(Robolectric.setupService(EmailService.class)).getLastForegroundNotification().getSmallIcon());
    }

    /** An account without a password asks for one; a wrong one ends in the connection error. */
    @Test
    public void passwordIsAskedAndAWrongOneRefused() throws Exception {
        // The stored account has an empty password, so opening it asks for one in a dialog.
        storeAccount("");
        Activity emailDashboard = emailDashboard();
        // EmailService is made bindable before the account row is clicked.
        AppStart.bindable(EmailService.class);
        ListView list = emailDashboard.findViewById(R.id.email_dashboard_email_list);
        list.getAdapter().getView(0, null, list).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EmailAccountsDialogPassword)).setText("not-the-password");
        // Confirms the dialog with the wrong password; the mail screen then opens and shows the
        // connection error.
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        Email email = AppStart.next(emailDashboard);
        String error = email.getString(R.string.email_connection_error);
        AppStart.waitFor(() -> error.equals(AppStart.shownMessage()));
    }

    /** The account menu: Edit opens the stored settings and saves them, Delete removes after OK. */
    @Test
    public void editAndDeleteAccount() throws Exception {
        storeAccount(MailServer.PASSWORD);
        Activity emailDashboard = emailDashboard();
        ListView list = emailDashboard.findViewById(R.id.email_dashboard_email_list);
        AppStart.waitFor(() -> list.getChildCount() > 0);
        // The long click opens the account's context menu; item 1 is Edit and item 2 is Delete.
        list.getChildAt(0).performLongClick();
        emailDashboard.onContextItemSelected(new RoboMenuItem(1));
        Activity edit = AppStart.next(emailDashboard);
        EditText port = edit.findViewById(R.id.EmailAccountsAdvancedPort);
        // The edit screen shows the stored IMAP port, mail.port(false).
        assertEquals(String.valueOf(mail.port(false)), port.getText().toString());
        port.setText(String.valueOf(mail.port(true)));
        ((Spinner) edit.findViewById(R.id.EmailAccountsAdvancedProtocol)).setSelection(EmailAccount.POP3);
        AppStart.waitFor(() -> true);
        edit.findViewById(R.id.EmailAccountsAdvancedSaveButton).performClick();
        assertTrue(edit.isFinishing());
        // The save is written in the background, so the stored list is polled until it holds the
        // POP3 protocol and port.
        AppStart.waitFor(() -> {
            EmailAccountList stored = new PersistenceManager(AppStart.context()).retrieveData(EmailAccountList.class);
            return stored != null && stored.get(0).getProtocol() == EmailAccount.POP3 && stored.get(0).getPort() == mail.port(true);
        });

        emailDashboard.onContextItemSelected(new RoboMenuItem(2));
        // Delete asks for confirmation; OK removes the only account, leaving a count of 0.
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> storedCount() == 0);
    }

    /** Saving without a secure connection is refused with a warning. */
    @Test
    public void unencryptedAccountIsRefused() throws Exception {
        Activity emailDashboard = emailDashboard();
        emailDashboard.findViewById(R.id.email_dashboard_add_new).performClick();
        Activity accounts = AppStart.next(emailDashboard);
        // Port 143 makes fill choose no security, which the save refuses.
        fill(accounts, 0, 143);
        accounts.findViewById(R.id.EmailAccountsAdvancedSaveButton).performClick();
        assertEquals(accounts.getString(R.string.select_secure_connection), AppStart.shownMessage());
        assertFalse(accounts.isFinishing());
        // Nothing was saved: either no list can be read (-1) or it is empty (0).
        assertTrue(storedCount() <= 0);
    }

    /** Without the key store the accounts are dropped and credential storage is asked for. */
    @Test
    public void keyStoreGate() throws Exception {
        storeAccount(MailServer.PASSWORD);
        // Removing the AndroidKeyStore provider takes the key store away; tearDown installs it
        // again.
        Security.removeProvider("AndroidKeyStore");
        Activity emailDashboard = emailDashboard();
        Intent request = shadowOf(emailDashboard).getNextStartedActivity();
        // With no key store, the dashboard asks for CredentialStorage.
        assertEquals(CredentialStorage.class.getName(), AppStart.context().getPackageManager()
                .resolveActivity(request, 0).getComponentInfo().name);
        // Refusing credential storage closes the email dashboard and the stored account is
        // dropped.
        shadowOf(emailDashboard).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(emailDashboard.isFinishing());
        AppStart.waitFor(() -> storedCount() == 0);
    }

    /** An account stored before the device's upgrade to Android 8.1 is still read after it. */
    @Test
    public void accountStoredBeforeAndroid81IsRead() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // 26 is the API level of Android 8.0, below 8.1; it holds only while the account is
        // written.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            storeAccount(MailServer.PASSWORD);
        } finally {
            // Restored in finally, so the account is read back at the runner's own level even when
            // storing throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ListView list = emailDashboard().findViewById(R.id.email_dashboard_email_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(MailServer.EMAIL, ((TextView) row.findViewById(R.id.filebrowser_element_filepath)).getText().toString());
    }

    /**
     * An account added on the account screen, its inbox (newest first), a message opened, and
     * Print: the body and the attachment go to the print service's search screen.
     */
    private void print(boolean pop3) throws Exception {
        mail.deliver(1, 25);
        Activity emailDashboard = emailDashboard();
        emailDashboard.findViewById(R.id.email_dashboard_add_new).performClick();
        Activity accounts = AppStart.next(emailDashboard);
        fill(accounts, pop3 ? EmailAccount.POP3 : EmailAccount.IMAP, mail.port(pop3));
        accounts.findViewById(R.id.EmailAccountsAdvancedSaveButton).performClick();
        AppStart.waitFor(accounts::isFinishing);

        Email email = openAccount(emailDashboard());
        ListView messages = email.findViewById(R.id.EmailList);
        AppStart.waitFor(() -> messages.getVisibility() == View.VISIBLE);
        // As in refreshLoadMoreAndFilter, the 25 delivered messages show as 20 rows plus a last
        // row, newest first.
        assertEquals(21, messages.getCount());
        assertEquals("Message 25", subject(messages, 0));
        messages.performItemClick(null, 0, 0);
        ViewGroup parts = email.findViewById(R.id.EmailDetailsWhatPrintView);
        AppStart.waitFor(() -> parts.getChildCount() > 0);
        // Part 2 of the opened message is the attachment "report.pdf".
        assertEquals("report.pdf", ((TextView) parts.getChildAt(2).findViewById(R.id.EmailDetailsListTitle)).getText().toString());
        // Selects part 0 and part 2 before Print; part 0 becomes the first file (the body, with
        // "Hello Carol") and part 2 the second (the PDF bytes).
        parts.getChildAt(0).performClick();
        parts.getChildAt(2).performClick();
        email.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(() -> shadowOf(email).peekNextStartedActivity() != null);
        DirectorySearch search = AppStart.next(email);
        Vector<File> files = search.getPrintableDataContext().getFiles();
        assertTrue(new String(Files.readAllBytes(files.get(0).toPath())).contains("Hello Carol"));
        assertArrayEquals(MailServer.PDF, Files.readAllBytes(files.get(1).toPath()));
    }

    /** The Email tile of the dashboard. */
    private Activity emailDashboard() throws Exception {
        // Taps the grid cell whose label is the Email tile's text.
        AppStart.tap((GridView) dashboard.findViewById(R.id.dashboard_grid), dashboard.getString(R.string.dashboard_icon_email));
        return AppStart.next(dashboard);
    }

    /** The account screen: address and password, then the server settings for 127.0.0.1. */
    private static void fill(Activity accounts, int protocol, int port) {
        ((EditText) accounts.findViewById(R.id.EmailAccountsEmailAddress)).setText(MailServer.EMAIL);
        ((EditText) accounts.findViewById(R.id.EmailAccountsAccountName)).setText("Carol");
        ((EditText) accounts.findViewById(R.id.EmailAccountsPassword)).setText(MailServer.PASSWORD);
        // Next leads from the address and password to the server settings, which are filled after
        // it.
        accounts.findViewById(R.id.EmailAccountsNextButton).performClick();
        ((Spinner) accounts.findViewById(R.id.EmailAccountsAdvancedProtocol)).setSelection(protocol);
        ((Spinner) accounts.findViewById(R.id.EmailAccountsAdvancedSecurity)).setSelection(
                port == 143 ? EmailAccount.SECURITY_NONE : EmailAccount.SECURITY_SSL_TRUSTALL);
        AppStart.waitFor(() -> true);
        ((EditText) accounts.findViewById(R.id.EmailAccountsAdvancedServer)).setText("127.0.0.1");
        ((EditText) accounts.findViewById(R.id.EmailAccountsAdvancedPort)).setText(String.valueOf(port));
    }

    /** An IMAP account added earlier, as the account screen stores it. */
    private void storeAccount(String password) {
        EmailAccount account = new EmailAccount();
        account.setAccountName("Carol");
        account.setEmail(MailServer.EMAIL);
        account.setPassword(password);
        account.setServer("127.0.0.1");
        // The IMAP port with SSL that trusts all certificates, the same settings fill gives an
        // IMAP account.
        account.setPort(mail.port(false));
        account.setProtocol(EmailAccount.IMAP);
        account.setSecurity(EmailAccount.SECURITY_SSL_TRUSTALL);
        EmailAccountList accounts = new EmailAccountList();
        accounts.update(account);
        // Written with PersistenceManager, the same way the account screen stores accounts.
        new PersistenceManager(AppStart.context()).persistData(EmailAccountList.class, accounts);
    }

    /** How many accounts are stored; -1 while none can be read (no file, or one being written). */
    private static int storedCount() {
        EmailAccountList stored = new PersistenceManager(AppStart.context()).retrieveData(EmailAccountList.class);
        // -1 keeps "nothing readable" apart from an empty list, 0.
        return stored == null ? -1 : stored.size();
    }

    /**
     * Makes EmailService bindable, opens the first stored account and returns its Email screen.
     */
    private static Email openAccount(Activity emailDashboard) throws Exception {
        AppStart.bindable(EmailService.class);
        ListView list = emailDashboard.findViewById(R.id.email_dashboard_email_list);
        list.getAdapter().getView(0, null, list).performClick();
        return AppStart.next(emailDashboard);
    }

    private static String subject(ListView messages, int position) {
        // Builds the row through the adapter, so rows outside the visible list, such as position
        // 25, can be read too.
        return ((TextView) messages.getAdapter().getView(position, null, messages).findViewById(R.id.EmailSubject)).getText().toString();
    }
}
