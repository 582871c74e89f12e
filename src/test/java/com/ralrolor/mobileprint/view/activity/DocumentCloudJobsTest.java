/*
 * Robolectric tests that run the app's screens against the portal and the document cloud servers
 * that AppStart provides. Before each test alice is signed in, the document cloud gets a user with
 * her e-mail, token and organization, and her Google Drive account id is kept in drive; after each
 * test both servers are stopped. Tests reach the Drive file list through openGoogleDrive, which
 * keeps tapping the tile until the list screen is started. Linking goes through allow, which sends
 * the provider page's form itself and hands its callback to the web view's client. Before opening,
 * tests set the document cloud's account state (expired sessions, a revoked account, a grant
 * needing renewal) to drive the app into its recovery paths.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.RepositoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.primadesk.com.activities.AddProviderOAuthActivity;
import core.primadesk.com.provider.DocumentAccount;
import hosts.docserver.DocServer;
import hosts.portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document cloud in the new client: its accounts on the Add files tab and the Me tab, browsing
 * and printing an account's files, linking through the OAuth page, against the document cloud
 * replacement as the signed-in portal user.
 */
@RunWith(AppTestRunner.class)
public class DocumentCloudJobsTest {

    private PortalServer portal;
    private DocServer docs;
    /**
     * The e-mail the repository holds after sign-in; the document cloud's accounts are looked up
     * under it.
     */
    private String email;
    /**
     * Id of alice's Google Drive account on the document cloud, read in setUp; tests compare the
     * opened account with it and revoke or expire it through it.
     */
    private int drive;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        docs = AppStart.documentCloud();
        AppStart.signedIn("alice", "alice-secret", "acme");
        // The app signs in to the document cloud with the portal user's e-mail, token and organization.
        RepositoryImpl repository = RepositoryImpl.getInstance(AppStart.context());
        // Read only after signedIn, so the document cloud user gets exactly the e-mail, token and
        // organization the app will send when it signs in.
        email = repository.getUserEmail();
        docs.addUserWithDocuments(email, repository.getAuthToken(), repository.getUserOrganization());
        // Called after addUserWithDocuments, which sets up the user's accounts that accountId
        // looks up.
        drive = docs.accountId(email, DocServer.GOOGLE_DRIVE);
    }

    @After
    public void tearDown() {
        docs.stop();
        portal.stop();
    }

    @Test
    public void documentAccountsShowAsTheMeSwitchesAndOpenFromTheAddFilesTab() throws Exception {
        UserMainActivity main = (UserMainActivity) AppStart.fromLauncher();
        select(main, R.id.navigation_me);
        // The accounts reach the Me tab asynchronously, so the test waits for the Drive switch;
        // the Dropbox and Box switches are read only after that wait.
        AppStart.waitFor(((Switch) main.findViewById(R.id.switchGoogleDrive))::isChecked);
        assertTrue(((Switch) main.findViewById(R.id.switchDropbox)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.switchBox)).isChecked());

        Intent opened = openGoogleDrive(main).getIntent();
        // The account handed to the list screen under PROVIDER_PLUGIN_KEY must be the Drive
        // account created in setUp, not just any account.
        assertEquals(drive, ((DocumentAccount) opened.getParcelableExtra("PROVIDER_PLUGIN_KEY")).getProviderId());
        main.findViewById(R.id.box_text_view).performClick();
        // Box has no document account, so its tile opens the connect screen instead of a file
        // list.
        assertTrue(AppStart.next(main) instanceof ProviderConnectActivity);
    }

    @Test
    public void browseAFolderAndPrintASelectedFile() throws Exception {
        byte[] pdf = DocServer.pdf("Week 3: results");
        // The file is put in a Lecture notes folder under the account's path before the screen
        // opens, so the folder listing includes it.
        docs.putFile(docs.accountPath(drive) + "/~/Lecture notes/Week 3.pdf", pdf);
        UnifyleProviderActivity files = openGoogleDrive((UserMainActivity) AppStart.fromLauncher());
        ListView list = files.findViewById(R.id.unifyle_provider_list);
        // The root listing shows Thesis draft.pdf once the first listing has loaded; only then are
        // the sessions expired.
        AppStart.waitFor(() -> AppStart.position(list, "Thesis draft.pdf") >= 0);
        // An expired session signs in again with the campus e-mail and token.
        docs.expireSessions();
        // Opening the folder is the first request after the expiry, so the listing below appears
        // only if the app signs in again.
        AppStart.tap(list, "Lecture notes");
        AppStart.waitFor(() -> AppStart.position(list, "Week 3.pdf") >= 0);
        AppStart.tap(list, "Week 3.pdf");
        files.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(files::isFinishing);
        // The screen ends with RESULT_OK once the print container's upload is done.
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        // The portal fetched the file's bytes from the document cloud.
        assertArrayEquals(pdf, portal.pendingJobs("alice").get("Week 3.pdf"));
    }

    @Test
    public void anAccountTheProviderRefusesIsUnlinkedAndLinkedAgain() throws Exception {
        // Revoked before the screen opens, so the first listing is the one refused.
        docs.revoke(drive);
        UnifyleProviderActivity files = openGoogleDrive((UserMainActivity) AppStart.fromLauncher());
        ViewFlipper flipper = files.findViewById(R.id.unifyle_provider_viewFlipper);
        // Both conditions are awaited: the app has deleted the account (accountId then returns -1)
        // and the flipper has returned to its first child.
        AppStart.waitFor(() -> docs.accountId(email, DocServer.GOOGLE_DRIVE) == -1 && flipper.getDisplayedChild() == 0);

        files.findViewById(R.id.plugins_login_button).performClick();
        AppStart.waitFor(files::isFinishing);
        // The login button ends the list screen and starts the OAuth screen, which allow then
        // completes.
        allow(AppStart.next(files));
        // The account is looked up again, because linking creates a new account id in place of the
        // deleted one.
        assertTrue(docs.isAuthorized(docs.accountId(email, DocServer.GOOGLE_DRIVE)));
    }

    @Test
    public void anExpiredGrantIsRenewedThroughTheOAuthPage() throws Exception {
        docs.requireRenewal(drive);
        UserMainActivity main = (UserMainActivity) AppStart.fromLauncher();
        UnifyleProviderActivity files = openGoogleDrive(main);
        // A grant needing renewal makes the screen show an AlertDialog; its positive button leads
        // on to the OAuth page.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitFor(files::isFinishing);
        allow(AppStart.next(files));

        // The Drive tile is opened again after renewal, and the listing must load with the renewed
        // grant.
        ListView list = openGoogleDrive(main).findViewById(R.id.unifyle_provider_list);
        AppStart.waitFor(() -> AppStart.position(list, "Thesis draft.pdf") >= 0);
    }

    private static void select(UserMainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        AppStart.waitFor(() -> true);
    }

    /** Taps the Google Drive tile; until the document accounts have come, it opens the connect screen. */
    private static UnifyleProviderActivity openGoogleDrive(UserMainActivity main) throws Exception {
        select(main, R.id.navigation_add_files);
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] opened = new Intent[1];
        // Each pass taps the tile and drains every started intent, keeping a list-screen intent if
        // one appears; connect-screen intents are dropped, so passes repeat until the document
        // accounts have arrived.
        AppStart.waitFor(() -> {
            main.findViewById(R.id.googledrive_text_view).performClick();
            for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UnifyleProviderActivity.class.getName())) {
                    opened[0] = intent;
                }
            }
            return opened[0] != null;
        });
        // The kept intent is started as is, with its account extra.
        return AppStart.start(opened[0]);
    }

    /**
     * The user allows the access on the provider's page (which Robolectric's WebView does not load):
     * the page's form is sent as the browser would, and its callback handed to the web view's client.
     */
    public static void allow(Activity oauth) throws Exception {
        // allow only works on the OAuth screen, whose web view is looked up below.
        assertTrue(oauth instanceof AddProviderOAuthActivity);
        WebView web = oauth.findViewById(R.id.add_account_oauth_authorization_webview);
        AppStart.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The page is fetched directly from its last loaded address, since the web view does not
        // load it.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The form's first action attribute is the callback address the provider would redirect
        // to.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder callback = new StringBuilder(action.group(1));
        // Pairs of name then value attributes, in page order; a field with the value before the
        // name, or a name with characters outside \w, is not matched.
        Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        // The first field gets a ? and later ones an &, each value URL-encoded: action /cb with
        // code=abc and state=1 2 becomes /cb?code=abc&state=1+2.
        for (char separator = '?'; input.find(); separator = '&') {
            callback.append(separator).append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2), "UTF-8"));
        }
        // The client sees the callback as a navigation, just as after the browser's form submit,
        // so the OAuth screen finishes the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback.toString());
        AppStart.waitFor(oauth::isFinishing);
        // RESULT_OK tells the caller the account was linked.
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
    }
}
