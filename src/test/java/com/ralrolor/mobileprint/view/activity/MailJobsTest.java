/*
 * Robolectric tests that drive the mail printing screens against a local mail server and a local
 * print portal. setUp starts both servers, signs a user in, launches the app and selects the Add
 * files tab; every test starts from the activity it leaves in main. An account reaches storage in
 * one of two ways: addImapAccount fills the account form by hand, and storeAccount writes it
 * straight through PersistenceManager. Tests then open the dashboard, tap the first account to
 * reach EmailPrintActivity, and check list rows, stored data, toasts or the jobs the portal
 * received. tearDown puts the key store back and stops both servers.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrolor.eprint.ppl.client.activities.CredentialStorage;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.MailServer;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.services.EmailService;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccount;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import hosts.DeviceKeyStore;
import hosts.portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mail printing in the new client, from the main screen: Add files, Email. The mail dashboard
 * opens there once a mail account (or a web mail sign-in) is stored; without one, Email adds an
 * account.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailJobsTest {

    /**
     * The print portal that the print tests read pending jobs from, by user name; started in setUp
     * and stopped in tearDown.
     */
    private PortalServer portal;
    /**
     * The local mail server; port(pop3) gives its POP3 or IMAP port, and deliver fills the mailbox
     * before an inbox is opened.
     */
    private MailServer mail;
    /**
     * The launched main activity; dashboard() and accountScreen() both click its email view, so
     * they rely on setUp having selected the Add files tab.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        mail = new MailServer();
        AppStart.signedIn("alice", "alice-secret", "acme");
        main = AppStart.fromLauncher();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_add_files);
        // The tab's content is shown after the selection, so the helpers would find no email view
        // without this wait.
        AppStart.waitFor(() -> main.findViewById(R.id.email_text_view) != null);
    }

    @After
    public void tearDown() {
        // An @After method runs even when the test failed, so keyStoreGate cannot leave the
        // provider removed for the tests that follow.
        DeviceKeyStore.install(); // the key store back, where a test took it away
        mail.stop();
        portal.stop();
    }

    @Test
    public void addAccount() throws Exception {
        addImapAccount();
        // Reads the raw account file; the assertion fails if the address or the password appears
        // in it as plain text.
        String stored = new String(Files.readAllBytes(new File(AppStart.context().getFilesDir(), "EmailAccountList_conf_file").toPath()));
        assertFalse(stored.contains(MailServer.EMAIL) || stored.contains(MailServer.PASSWORD));
        Activity dashboard = dashboard();
        ListView list = dashboard.findViewById(R.id.email_dashboard_email_list);
        // Builds row 0 straight from the adapter, so the check does not wait for the list to be
        // laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Carol", ((TextView) row.findViewById(R.id.filebrowser_element_filename)).getText().toString());
        assertEquals(MailServer.EMAIL, ((TextView) row.findViewById(R.id.filebrowser_element_filepath)).getText().toString());
        // a second account can be added
        dashboard.findViewById(R.id.new_add_email_layout).performClick();
        // The screen started from the dashboard must still be open, which shows that adding a
        // second account is not refused.
        assertFalse(AppStart.next(dashboard).isFinishing());
    }

    @Test
    public void readInboxOverImap() throws Exception {
        readInbox(false);
    }

    @Test
    public void readInboxOverPop3() throws Exception {
        readInbox(true);
    }

    @Test
    public void printMessageOverImap() throws Exception {
        printMessage(false);
    }

    @Test
    public void printMessageOverPop3() throws Exception {
        printMessage(true);
    }

    /**
     * Without the key store the stored accounts are dropped and the credential storage prompt,
     * found by its action, opens; once unlocked the mail dashboard stays, cancelled it closes.
     */
    @Test
    public void keyStoreGate() throws Exception {
        storeAccount(false, MailServer.PASSWORD, EmailAccount.SECURITY_SSL_TRUSTALL);
        // With this provider removed, the app cannot reach the key store when the dashboard opens
        // next.
        Security.removeProvider("AndroidKeyStore");
        Activity dashboard = dashboard();
        Intent request = shadowOf(dashboard).getNextStartedActivity();
        // The request is resolved through the package manager, because the prompt is found by its
        // action and not by an explicit class.
        Intent prompt = new Intent(request).setComponent(AppStart.context().getPackageManager().resolveActivity(request, 0)
                .getComponentInfo().getComponentName());
        assertEquals(CredentialStorage.class.getName(), prompt.getComponent().getClassName());
        // storedCount gives -1 while nothing can be read, so this waits until a readable and empty
        // list is stored, not just until the file is gone.
        AppStart.waitFor(() -> storedCount() == 0);

        Activity credentials = AppStart.start(prompt);
        credentials.findViewById(R.id.ok_button).performClick();
        Intent unlock = shadowOf(credentials).getNextStartedActivity();
        assertEquals("com.android.credentials.UNLOCK", unlock.getAction());
        // Installed before the results are delivered, so the key store is there again when the
        // dashboard continues.
        DeviceKeyStore.install();
        shadowOf(credentials).receiveResult(unlock, Activity.RESULT_OK, null);
        // The result code that the credentials screen set after the unlock is passed on to the
        // dashboard as the result of its own request, as the two screens would pass it on a
        // device.
        shadowOf(dashboard).receiveResult(request, shadowOf(credentials).getResultCode(), null);
        assertFalse(dashboard.isFinishing());

        // an account added again, the key store locked again, the prompt cancelled
        storeAccount(false, MailServer.PASSWORD, EmailAccount.SECURITY_SSL_TRUSTALL);
        Security.removeProvider("AndroidKeyStore");
        Activity again = dashboard();
        // The cancel is delivered straight to the dashboard without starting the prompt; a
        // cancelled request must close the dashboard.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
    }

    /** An account stored before the device's upgrade to Android 8.1 is still read after it. */
    @Test
    public void accountStoredBeforeAndroid81IsRead() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is lowered only while the account is written, and the finally block
        // restores it even if storing throws, so the dashboard reads the account under the normal
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            storeAccount(false, MailServer.PASSWORD, EmailAccount.SECURITY_SSL_TRUSTALL);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ListView list = dashboard().findViewById(R.id.email_dashboard_email_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(MailServer.EMAIL, ((TextView) row.findViewById(R.id.filebrowser_element_filepath)).getText().toString());
    }

    /** The mail service puts itself in the foreground under a notification with an icon. */
    @Test
    public void theMailServiceRunsUnderANotificationWithAnIcon() {
        // setupService creates and starts the service; the assertion reads the notification it
        // last passed when going to the foreground.
        assertNotNull(shadowOf(Robolectric.setupService(EmailService.class)).getLastForegroundNotification().getSmallIcon());
    }

    /** A known provider takes its server settings at once, without the server screen. */
    @Test
    public void knownProviderFillsServerSettings() throws Exception {
        Activity accounts = accountScreen();
        fill(accounts, "carol@yahoo.com");
        // For this address, Next finishes the form at once, with no server screen; the settings
        // checked below come from the provider.
        accounts.findViewById(R.id.EmailAccountsNextButton).performClick();
        AppStart.waitFor(accounts::isFinishing);
        EmailAccount stored = storedAccount();
        assertEquals("imap.mail.yahoo.com", stored.getServer());
        assertEquals(993, stored.getPort());
        assertEquals(EmailAccount.IMAP, stored.getProtocol());
        assertEquals(EmailAccount.SECURITY_SSL, stored.getSecurity());
    }

    /** Saving without a secure connection is refused; one stored earlier is dropped on opening. */
    @Test
    public void unencryptedAccountsAreRefused() throws Exception {
        Activity accounts = accountScreen();
        fill(accounts, MailServer.EMAIL);
        accounts.findViewById(R.id.EmailAccountsNextButton).performClick();
        ((Spinner) accounts.findViewById(R.id.EmailAccountsAdvancedSecurity)).setSelection(EmailAccount.SECURITY_NONE);
        ((EditText) accounts.findViewById(R.id.EmailAccountsAdvancedServer)).setText("127.0.0.1");
        ((EditText) accounts.findViewById(R.id.EmailAccountsAdvancedPort)).setText("143");
        accounts.findViewById(R.id.EmailAccountsAdvancedSaveButton).performClick();
        AppStart.waitFor(() -> true);
        assertFalse(accounts.isFinishing());
        assertNull(new PersistenceManager(AppStart.context()).retrieveData(EmailAccountList.class));

        // An account without security is written directly, as if it had been stored before, to
        // check that the dashboard drops it.
        storeAccount(false, MailServer.PASSWORD, EmailAccount.SECURITY_NONE);
        ListView list = dashboard().findViewById(R.id.email_dashboard_email_list);
        // A null adapter means the dashboard lists no rows for the dropped account.
        assertNull(list.getAdapter());
        AppStart.waitFor(() -> storedCount() == 0);
    }

    @Test
    public void wrongPasswordClosesTheInbox() throws Exception {
        // With a password the server rejects, the inbox closes and shows the connection error
        // string as a toast.
        storeAccount(false, "not-the-password", EmailAccount.SECURITY_SSL_TRUSTALL);
        EmailPrintActivity inbox = openAccount(dashboard());
        AppStart.waitFor(inbox::isFinishing);
        assertEquals(inbox.getString(R.string.email_connection_error), ShadowToast.getTextOfLatestToast());
    }

    /** An account without a stored password asks for one, keeps it and opens. */
    @Test
    public void passwordIsAskedWhenNoneIsStored() throws Exception {
        // Three messages give four list rows, because the inbox list always has one extra row; see
        // readInbox.
        mail.deliver(1, 3);
        // An empty password stands for an account stored without one, which triggers the password
        // dialog.
        storeAccount(true, "", EmailAccount.SECURITY_SSL_TRUSTALL);
        Activity dashboard = dashboard();
        // Called before the account row is clicked, in the same order openAccount uses.
        AppStart.bindable(EmailService.class);
        ListView list = dashboard.findViewById(R.id.email_dashboard_email_list);
        list.getAdapter().getView(0, null, list).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EmailAccountsDialogPassword)).setText(MailServer.PASSWORD);
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        // Polls until the typed password is read back from storage; storedAccount gives null while
        // the file cannot be read.
        AppStart.waitFor(() -> {
            EmailAccount stored = storedAccount();
            return stored != null && MailServer.PASSWORD.equals(stored.getPassword());
        });
        EmailPrintActivity inbox = AppStart.next(dashboard);
        AppStart.waitFor(() -> ((ListView) inbox.findViewById(R.id.EmailList)).getCount() == 4);
    }

    /** The account menu: Edit opens the stored settings, Delete removes the account after OK. */
    @Test
    public void editAndDeleteAccount() throws Exception {
        storeAccount(false, MailServer.PASSWORD, EmailAccount.SECURITY_SSL_TRUSTALL);
        Activity dashboard = dashboard();
        ListView list = dashboard.findViewById(R.id.email_dashboard_email_list);
        AppStart.waitFor(() -> list.getChildCount() > 0);
        // The long click opens the context menu; item 1 leads to the edit form and item 2 to the
        // delete confirmation, as the checks after each show.
        list.getChildAt(0).performLongClick();
        dashboard.onContextItemSelected(new RoboMenuItem(1));
        Activity edit = AppStart.next(dashboard);
        EditText port = edit.findViewById(R.id.EmailAccountsAdvancedPort);
        // The edit form shows the stored IMAP port; changing both port and protocol turns the
        // account into a POP3 one.
        assertEquals(String.valueOf(mail.port(false)), port.getText().toString());
        port.setText(String.valueOf(mail.port(true)));
        ((Spinner) edit.findViewById(R.id.EmailAccountsAdvancedProtocol)).setSelection(EmailAccount.POP3);
        AppStart.waitFor(() -> true);
        edit.findViewById(R.id.EmailAccountsAdvancedSaveButton).performClick();
        // Both fields must be saved before the test goes on, since the delete below works on this
        // same stored account.
        AppStart.waitFor(() -> {
            EmailAccount stored = storedAccount();
            return stored != null && stored.getProtocol() == EmailAccount.POP3 && stored.getPort() == mail.port(true);
        });

        dashboard.onContextItemSelected(new RoboMenuItem(2));
        // The positive button confirms the delete; until then the account stays stored.
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> storedCount() == 0);
    }

    /**
     * The newest 20 first, the next page on "load more", the filter, a message's parts and its
     * body's preview.
     */
    private void readInbox(boolean pop3) throws Exception {
        // The inbox holds 25 delivered messages, newest first.
        EmailPrintActivity inbox = inbox(pop3);
        ListView list = inbox.findViewById(R.id.EmailList);
        // 20 messages plus one extra row make 21; the extra row at position 20 loads the next page
        // when clicked.
        assertEquals(21, list.getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Message 25", ((TextView) newest.findViewById(R.id.EmailSubject)).getText().toString());
        assertEquals("Dan", ((TextView) newest.findViewById(R.id.EmailFrom)).getText().toString());
        // the attachment is known from the structure over IMAP, only after the download over POP3
        assertEquals(pop3 ? View.GONE : View.VISIBLE, newest.findViewById(R.id.EmailAttachmentsPdfsText).getVisibility());
        // Position 19 holds the 20th newest message: 25 - 19 = 6.
        assertEquals("Message 6", text(list, 19, R.id.EmailSubject));
        list.getAdapter().getView(20, null, list).performClick();
        // After loading more, all 25 messages plus the extra row make 26 rows, and position 24
        // holds Message 1.
        AppStart.waitFor(() -> list.getCount() == 26);
        assertEquals("Message 1", text(list, 24, R.id.EmailSubject));
        ((EditText) inbox.findViewById(R.id.EmailListFilter)).setText("message 2");
        // The filter ignores case: "message 2" matches Message 2 and Messages 20 to 25, which is 7
        // messages plus the extra row, 8 rows.
        AppStart.waitFor(() -> list.getCount() == 8);

        // Child 0 is the body and child 2 is the PDF attachment.
        ViewGroup parts = open(inbox);
        assertEquals(inbox.getString(R.string.email_message_body), text(parts.getChildAt(0)));
        assertEquals("report.pdf", text(parts.getChildAt(2)));
        parts.getChildAt(0).findViewById(R.id.EmailDetailsListPreviewImage).performClick();
        // the preview starts once the body is fetched; the main screen's permission request came earlier
        Intent[] preview = new Intent[1];
        // The wait goes on until an intent carrying a local file path appears; intents started
        // earlier do not have one.
        AppStart.waitFor(() -> (preview[0] = shadowOf(inbox).peekNextStartedActivity()) != null && preview[0].hasExtra("local_file_path"));
        File body = new File(preview[0].getStringExtra("local_file_path"));
        assertTrue(new String(Files.readAllBytes(body.toPath())).contains("Hello Carol"));
    }

    /** The checked body and attachment reach the portal as the user's pending jobs. */
    private void printMessage(boolean pop3) throws Exception {
        EmailPrintActivity inbox = inbox(pop3);
        ViewGroup parts = open(inbox);
        // Clicking the body and the attachment selects both, so the file counter shows 2.
        parts.getChildAt(0).performClick();
        parts.getChildAt(2).performClick();
        assertEquals("2", ((TextView) inbox.findViewById(R.id.printlayout_numberoffiles)).getText().toString());
        inbox.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(inbox::isFinishing);
        // Pending jobs are keyed by file name, and the message body arrives as "Email
        // Message.html".
        Map<String, byte[]> jobs = portal.pendingJobs("alice");
        assertArrayEquals(MailServer.PDF, jobs.get("report.pdf"));
        assertTrue(new String(jobs.get("Email Message.html")).contains("Hello Carol"));
    }

    /** Inline images whose ids start alike are printed in the body each with its own picture. */
    @Test
    public void inlineImagesArePrintedEachOnce() throws Exception {
        // Built by hand with no session: an HTML body whose two images are referenced as cid:logo
        // and cid:logo2, ids that share a prefix.
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress("dan@mail.test", "Dan"));
        message.setSubject("Logos");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<p><img src=\"cid:logo\"><img src=\"cid:logo2\"></p>", "UTF-8", "html");
        // A "related" multipart keeps the images beside the HTML that refers to them by content
        // id.
        MimeMultipart related = new MimeMultipart("related", html);
        for (String id : new String[] {"logo", "logo2"}) {
            MimeBodyPart image = new MimeBodyPart();
            image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png")));
            image.setContentID("<" + id + ">");
            related.addBodyPart(image);
        }
        message.setContent(related);
        mail.deliver(message);
        addImapAccount();
        EmailPrintActivity inbox = openAccount(dashboard());
        AppStart.waitFor(() -> inbox.findViewById(R.id.EmailList).getVisibility() == View.VISIBLE);
        open(inbox).getChildAt(0).performClick();
        inbox.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(inbox::isFinishing);
        String body = new String(portal.pendingJobs("alice").get("Email Message.html"));
        // Splitting gives one more piece than the number of "src=" matches, so 2 means exactly two
        // image sources in the printed body.
        assertEquals(2, body.split("src=").length - 1);
    }

    /** The mail server's IMAP account added by hand: the account form, its server settings saved. */
    private void addImapAccount() throws Exception {
        Activity accounts = accountScreen();
        fill(accounts, MailServer.EMAIL);
        accounts.findViewById(R.id.EmailAccountsNextButton).performClick();
        ((Spinner) accounts.findViewById(R.id.EmailAccountsAdvancedSecurity)).setSelection(EmailAccount.SECURITY_SSL_TRUSTALL);
        AppStart.waitFor(() -> true);
        ((EditText) accounts.findViewById(R.id.EmailAccountsAdvancedServer)).setText("127.0.0.1");
        ((EditText) accounts.findViewById(R.id.EmailAccountsAdvancedPort)).setText(String.valueOf(mail.port(false)));
        accounts.findViewById(R.id.EmailAccountsAdvancedSaveButton).performClick();
        // Saving finishes the form once the account has been stored.
        AppStart.waitFor(accounts::isFinishing);
    }

    /** Add files, Email, then Other in the provider list: the account form. */
    private Activity accountScreen() throws Exception {
        main.findViewById(R.id.email_text_view).performClick();
        Activity providers = AppStart.next(main);
        RecyclerView list = providers.findViewById(R.id.recyclerEmail);
        // A RecyclerView binds holders only near the visible area, so the list is scrolled first
        // and the wait lasts until position 7 has a holder.
        list.scrollToPosition(7);
        AppStart.waitFor(() -> list.findViewHolderForAdapterPosition(7) != null);
        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        return AppStart.next(providers);
    }

    /**
     * Every account in these tests uses the name "Carol" and the server's password; the dashboard
     * checks expect that name in the first row.
     */
    private static void fill(Activity accounts, String email) {
        ((EditText) accounts.findViewById(R.id.EmailAccountsEmailAddress)).setText(email);
        ((EditText) accounts.findViewById(R.id.EmailAccountsAccountName)).setText("Carol");
        ((EditText) accounts.findViewById(R.id.EmailAccountsPassword)).setText(MailServer.PASSWORD);
    }

    /** Add files, Email, with a mail account stored and no web mail sign-in: the mail dashboard. */
    private Activity dashboard() throws Exception {
        main.findViewById(R.id.email_text_view).performClick();
        return AppStart.next(main);
    }

    /** An account added earlier, as the account form stores it. */
    private void storeAccount(boolean pop3, String password, int security) {
        // The same fields the account form would save, pointing at the local server's POP3 or IMAP
        // port.
        EmailAccount account = new EmailAccount();
        account.setAccountName("Carol");
        account.setEmail(MailServer.EMAIL);
        account.setPassword(password);
        account.setServer("127.0.0.1");
        account.setPort(mail.port(pop3));
        account.setProtocol(pop3 ? EmailAccount.POP3 : EmailAccount.IMAP);
        account.setSecurity(security);
        // A fresh list holding only this account is persisted, so storedAccount reads it back at
        // index 0.
        EmailAccountList accounts = new EmailAccountList();
        accounts.update(account);
        new PersistenceManager(AppStart.context()).persistData(EmailAccountList.class, accounts);
    }

    /** How many accounts are stored; -1 while none can be read (no file, or one being written). */
    private static int storedCount() {
        EmailAccountList stored = new PersistenceManager(AppStart.context()).retrieveData(EmailAccountList.class);
        // -1 keeps "unreadable" apart from "stored and empty", which the waits for a count of 0
        // depend on.
        return stored == null ? -1 : stored.size();
    }

    /** The first stored account; null while none can be read. */
    private static EmailAccount storedAccount() {
        EmailAccountList stored = new PersistenceManager(AppStart.context()).retrieveData(EmailAccountList.class);
        return stored == null || stored.size() == 0 ? null : stored.get(0);
    }

    /** The inbox of the IMAP account added by hand, or of the POP3 account stored earlier. */
    private EmailPrintActivity inbox(boolean pop3) throws Exception {
        // 25 messages, more than fit on the first page of 20, so readInbox can test loading more.
        mail.deliver(1, 25);
        if (pop3) {
            storeAccount(true, MailServer.PASSWORD, EmailAccount.SECURITY_SSL_TRUSTALL);
        } else {
            addImapAccount();
        }
        EmailPrintActivity inbox = openAccount(dashboard());
        // The list is shown only after the messages have loaded; the tests read it right away.
        AppStart.waitFor(() -> inbox.findViewById(R.id.EmailList).getVisibility() == View.VISIBLE);
        return inbox;
    }

    private static EmailPrintActivity openAccount(Activity dashboard) throws Exception {
        AppStart.bindable(EmailService.class);
        ListView list = dashboard.findViewById(R.id.email_dashboard_email_list);
        // Opens the first account row; the tests store a single account.
        list.getAdapter().getView(0, null, list).performClick();
        return AppStart.next(dashboard);
    }

    /** Opens the newest message; returns its parts, the body first. */
    private static ViewGroup open(EmailPrintActivity inbox) {
        ((ListView) inbox.findViewById(R.id.EmailList)).performItemClick(null, 0, 0);
        ViewGroup parts = inbox.findViewById(R.id.EmailDetailsWhatPrintView);
        // The parts are added once the message has loaded, so the wait lasts until at least one is
        // shown.
        AppStart.waitFor(() -> parts.getChildCount() > 0);
        return parts;
    }

    /**
     * Builds the row at the position straight from the adapter and reads the text of one of its
     * views.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Reads the title of one part row in the message details.
     */
    private static String text(View part) {
        return ((TextView) part.findViewById(R.id.EmailDetailsListTitle)).getText().toString();
    }
}
