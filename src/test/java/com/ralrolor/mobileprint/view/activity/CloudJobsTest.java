package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.RetrofitClientInstance;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import hosts.docserver.DocServer;
import hosts.providers.ProviderServer;

import static hosts.providers.ProviderServer.EMAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud drives of the Add files tab, signed in from the app's start: a provider linked from
 * its tile through the connect and sign-in screens, its folders listed and opened, files selected
 * and printed, which the portal replacement then holds as pending jobs.
 */
@RunWith(AppTestRunner.class)
public class CloudJobsTest extends ProviderJobs {

    /** Links the tile's provider, then taps the tile again: the provider's file list opens. */
    private Activity linkAndOpen(int tile, String email) throws Exception {
        tab.findViewById(tile).performClick();
        link(main, email);
        tab.findViewById(tile).performClick();
        return opened(main);
    }

    /** A folder of the list tapped: the same screen opens for it. */
    private static Activity open(Activity list, int listId, String folder) throws Exception {
        row(list.findViewById(listId), R.id.tv_title, folder).performClick();
        return AppStart.next(list);
    }

    /** The screen's submit in the action bar, the downloads done, and the screen closed after the upload. */
    private void print(Activity list) throws Exception {
        list.findViewById(R.id.submit_text_view).performClick();
        AppStart.downloadsDone();
        AppStart.waitFor(list::isFinishing);
    }

    /** The pending jobs besides the one alice had: files of one print are uploaded side by side. */
    private void assertPending(String... names) {
        Set<String> expected = new TreeSet<>(Arrays.asList(names));
        expected.add("lecture-notes.pdf");
        assertEquals(expected, new TreeSet<>(portal.pendingJobs("alice").keySet()));
    }

    private static void waitForDialogClosed() {
        AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dropboxFilesOfAFolderArePrinted() throws Exception {
        Activity folder = open(linkAndOpen(R.id.dropbox_text_view, EMAIL), R.id.dropbox_data_recycler_view, "Invoices");
        RecyclerView files = folder.findViewById(R.id.dropbox_data_recycler_view);
        check(files, R.id.tv_title, "Invoice 1001.pdf");
        check(files, R.id.tv_title, "Invoice 1002.pdf");
        // the temporary links come back without a sign on the screen
        answered(RetrofitClientInstance.getDropboxRetrofitInstance());
        print(folder);
        assertPending("Invoice 1001.pdf", "Invoice 1002.pdf");
        assertArrayEquals(providers.file(ProviderServer.DROPBOX, EMAIL, "/Invoices/Invoice 1002.pdf"),
                portal.pendingJobs("alice").get("Invoice 1002.pdf"));
    }

    @Test
    public void boxFilesOfAFolderArePrinted() throws Exception {
        providers.addFile(ProviderServer.BOX, "carol@box.example", "/Lectures/week-1.pdf", DocServer.pdf("Week 1: sets"));
        providers.addFile(ProviderServer.BOX, "carol@box.example", "/Lectures/reading.txt", "Chapter 3\n".getBytes(StandardCharsets.UTF_8));
        Activity folder = open(linkAndOpen(R.id.box_text_view, "carol@box.example"), R.id.box_data_recycler_view, "Lectures");
        RecyclerView files = folder.findViewById(R.id.box_data_recycler_view);
        check(files, R.id.tv_title, "week-1.pdf");
        waitForDialogClosed();
        check(files, R.id.tv_title, "reading.txt");
        waitForDialogClosed();
        print(folder);
        assertPending("week-1.pdf", "reading.txt");
        assertEquals("Chapter 3\n", new String(portal.pendingJobs("alice").get("reading.txt")));
    }

    @Test
    public void googleDriveFilesOfAFolderArePrinted() throws Exception {
        Activity folder = open(linkAndOpen(R.id.googledrive_text_view, EMAIL), R.id.dropbox_data_recycler_view, "Reports");
        RecyclerView files = folder.findViewById(R.id.dropbox_data_recycler_view);
        check(files, R.id.tv_title, "Q1 summary.pdf");
        check(files, R.id.tv_title, "figures.txt");
        print(folder);
        assertPending("Q1 summary.pdf", "figures.txt");
        assertArrayEquals(providers.file(ProviderServer.GOOGLE, EMAIL, "/Reports/Q1 summary.pdf"),
                portal.pendingJobs("alice").get("Q1 summary.pdf"));
    }

    @Test
    public void oneDriveFilesOfAFolderArePrinted() throws Exception {
        providers.addFile(ProviderServer.MICROSOFT, "dave@outlook.example", "/Thesis/draft.pdf", DocServer.pdf("Thesis draft"));
        Activity folder = open(linkAndOpen(R.id.onedrive_text_view, "dave@outlook.example"), R.id.cloud_data_recycler_view, "Thesis");
        RecyclerView files = folder.findViewById(R.id.cloud_meta_data_recycler_view);
        check(files, R.id.tv_title, "draft.pdf");
        print(folder);
        assertPending("draft.pdf");
        assertArrayEquals(DocServer.pdf("Thesis draft"), portal.pendingJobs("alice").get("draft.pdf"));
    }

    /** A tap opens one file instead: a Google document is fetched as its PDF export and previewed. */
    @Test
    public void aTappedGoogleDocumentOpensAsItsPdfExport() throws Exception {
        AppDataUtils.storeCloudLoginEmail(main, EMAIL, "gdrive");
        AppDataUtils.storeAccessToken(main, "Bearer " + ProviderServer.token(ProviderServer.GOOGLE, EMAIL), "gdrive" + EMAIL);
        tab.findViewById(R.id.googledrive_text_view).performClick();
        Activity root = opened(main);
        row(root.findViewById(R.id.dropbox_data_recycler_view), R.id.tv_title, "Meeting agenda").performClick();
        AppStart.downloadsDone();
        String path = shadowOf(root).getNextStartedActivity().getStringExtra(FilePreviewActivity.LOCAL_FILE_PATH);
        assertTrue(path, path.endsWith("/ralrolor/Meeting agenda.pdf"));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("%PDF"));
        assertPending();
    }

    /**
     * An expired Drive token is renewed with the stored refresh token and the list opens; an
     * account the provider or the portal no longer accepts opens the connect screen again.
     */
    @Test
    public void expiredOrRefusedAccountsRenewTheTokenOrAskToConnectAgain() throws Exception {
        AppDataUtils.storeCloudLoginEmail(main, EMAIL, "gdrive");
        AppDataUtils.storeAccessToken(main, "Bearer expired", "gdrive" + EMAIL);
        AppDataUtils.storeRefreshToken(main, "refresh-" + EMAIL, "gdrive" + EMAIL);
        tab.findViewById(R.id.googledrive_text_view).performClick();
        Activity drive = opened(main);
        row(drive.findViewById(R.id.dropbox_data_recycler_view), R.id.tv_title, "Welcome.pdf");
        assertEquals("Bearer " + ProviderServer.token(ProviderServer.GOOGLE, EMAIL), AppDataUtils.getAccessToken(main, "gdrive" + EMAIL));

        AppDataUtils.storeCloudLoginEmail(main, EMAIL, "dropbox");
        AppDataUtils.storeDropBoxAccessToken(main, "Bearer revoked");
        tab.findViewById(R.id.dropbox_text_view).performClick();
        assertEquals(134, opened(main).getIntent().getIntExtra(ProviderConnectActivity.UNIQUE_PROVIDER_ID_KEY, 0));

        AppDataUtils.storeCloudLoginEmail(main, "nobody@box.example", "box");
        tab.findViewById(R.id.box_text_view).performClick();
        assertEquals(122, opened(main).getIntent().getIntExtra(ProviderConnectActivity.UNIQUE_PROVIDER_ID_KEY, 0));
    }
}
