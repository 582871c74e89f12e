/*
 * Runs the legacy client's document cloud screens against local servers: a portal, a PrintServer
 * for the print service and a DocServer that holds account files. setUp activates the print
 * service user through AuthenticationBase's three requests, then gives the resulting user tag to
 * the DocServer as that e-mail's token, which is what lets the document cloud sign-in succeed.
 * Each test opens the Dashboard, reaches a file by a linked account's tile or the top bar search,
 * and presses print. printed then checks that DirectorySearch received one printable file with the
 * server's bytes.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.AuthenticationBase;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.view.activity.DocumentCloudJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

import hosts.docserver.DocServer;
import hosts.portal.PortalServer;
import hosts.printservice.PrintServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document cloud in the legacy print client, which signs in to it with the print service's
 * e-mail and user tag: linking an account from the settings, browsing it from the dashboard,
 * searching from the top bar, and handing the downloaded files to DirectorySearch.
 */
@RunWith(AppTestRunner.class)
public class DocumentCloudLegacyJobsTest {

    private PortalServer portal;
    private PrintServer print;
    private DocServer docs;
    private String root;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        print = new PrintServer(0);
        print.start();
        docs = AppStart.documentCloud();
        // The home path of the user's GOOGLE_DRIVE account, from which the search test reads the
        // bytes it expects.
        root = docs.accountPath(docs.accountId(DocServer.EMAIL, DocServer.GOOGLE_DRIVE)) + "/~/";
        AppStart.fromLauncher();

        // Earlier, the user accepted the terms, skipped the access control introduction and
        // activated the print service with the code it mailed.
        ApplicationSettings settings = ApplicationData.getInstance().getApplicationSettings();
        settings.setTermsOfUserAccepted(true);
        settings.setShowHPACIntro(false);
        ServerInfo ppl = settings.getServerInfoByType("PPL");
        ppl.setBaseURL(print.baseUrl());
        ppl.setUserEmail(DocServer.EMAIL);
        // The requests must run in this order: user tag, then code, then activation with the code
        // the server mailed; the status is then set and the server info saved by hand.
        AuthenticationBase authentication = new AuthenticationBase();
        authentication.userTagRequest(ppl);
        authentication.activationCodeRequest(ppl);
        authentication.usertagActivation(print.activationCode(DocServer.EMAIL), ppl);
        ppl.setActivationStatus(1);
        ApplicationData.getInstance().updateServerInfo(ppl);
        // The DocServer accepts the user tag as the token, matching how the client signs in to the
        // document cloud.
        docs.setToken(DocServer.EMAIL, ppl.getUserTag());
    }

    @After
    public void tearDown() {
        docs.stop();
        print.stop();
        portal.stop();
    }

    @Test
    public void aDropboxLinkedInTheSettingsIsBrowsedFromItsTileAndItsFilePrinted() throws Exception {
        Dashboard dashboard = home();
        dashboard.findViewById(R.id.TitleBarButtonSettings).performClick();
        Settings settings = AppStart.next(dashboard);
        // Checking the box opens the provider's login screen; its button finishes it, and the
        // activity it opens next is handed to DocumentCloudJobsTest.allow.
        settings.findViewById(R.id.checkbox_dropbox).performClick();
        UnifyleProviderActivity link = AppStart.next(settings);
        link.findViewById(R.id.plugins_login_button).performClick();
        AppStart.waitFor(link::isFinishing);
        DocumentCloudJobsTest.allow(AppStart.next(link));
        // The file is put into the account only after the link created it, and its bytes are kept
        // for the final comparison.
        byte[] pdf = DocServer.pdf("Receipt, May: 8.20");
        docs.putFile(docs.accountPath(docs.accountId(DocServer.EMAIL, DocServer.DROPBOX_V2)) + "/~/Receipts/May.pdf", pdf);

        dashboard = home();
        GridView tiles = dashboard.findViewById(R.id.dashboard_grid);
        // The tile opens the account once the dashboard has the document accounts.
        AppStart.waitFor(() -> ((ProviderPlugin) tiles.getAdapter().getItem(AppStart.position(tiles, "Dropbox"))).getProvider() != null);
        AppStart.tap(tiles, "Dropbox");
        UnifyleProviderActivity files = AppStart.next(dashboard);
        ListView list = files.findViewById(R.id.unifyle_provider_list);
        // Each folder's listing loads in the background, so every entry is waited for before it is
        // tapped.
        AppStart.waitFor(() -> AppStart.position(list, "Receipts") >= 0);
        AppStart.tap(list, "Receipts");
        AppStart.waitFor(() -> AppStart.position(list, "May.pdf") >= 0);
        AppStart.tap(list, "May.pdf");
        files.findViewById(R.id.printlayout_printcontainer).performClick();
        printed(files, pdf);
    }

    @Test
    public void theTopBarSearchFindsFilesAndPrintsTheDownloadedOnes() throws Exception {
        Dashboard dashboard = home();
        ((SearchView) dashboard.findViewById(R.id.TitleBarButtonSearch)).setQuery("week", true);
        AppStart.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        UnifySearchResultsActivity results = AppStart.next(dashboard);
        ListView list = results.findViewById(R.id.unifyle_provider_list);
        assertEquals(2, list.getAdapter().getCount());
        AppStart.tap(list, "Week 2.pdf");
        results.findViewById(R.id.printlayout_printcontainer).performClick();
        printed(results, docs.file(root + "Lecture notes/Week 2.pdf"));
    }

    @Test
    public void aSearchTheServerRefusesShowsItsError() throws Exception {
        // With a token that no longer matches the user tag and the sessions expired, the search's
        // fresh sign-in is refused, and the toast shows the server's error text.
        docs.setToken(DocServer.EMAIL, "another-tag");
        docs.expireSessions();
        Dashboard dashboard = home();
        ((SearchView) dashboard.findViewById(R.id.TitleBarButtonSearch)).setQuery("week", true);
        AppStart.waitFor(() -> "not-authenticated".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dashboard, as the legacy screens' Home button opens it. */
    private static Dashboard home() throws Exception {
        return AppStart.start(new Intent(AppStart.context(), Dashboard.class));
    }

    /** The screen hands the downloaded file, with the server's bytes, to DirectorySearch. */
    private static void printed(ActivityBase screen, byte[] bytes) throws Exception {
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        DirectorySearch search = AppStart.next(screen);
        // The intent's context id picks the printable data list out of ApplicationData; it must
        // hold exactly one file, with the same bytes the server holds.
        List<PrintableData> data = ApplicationData.getInstance()
                .getPrintableDataContext(search.getIntent().getStringExtra("ePrint_PrintableDataContextId")).getPrintableDataList();
        assertEquals(1, data.size());
        assertArrayEquals(bytes, Files.readAllBytes(data.get(0).getFile().toPath()));
    }
}
