/*
 * Robolectric tests of the Add files tab's local sources (the picture gallery, the file browser,
 * the file preview and web printing), each checking the uploads that the portal holds as alice's
 * pending jobs. setUp starts the portal, signs alice in, grants storage reading and gives the
 * media store a thumbnail bitmap. Tests put pictures and files on the device with picture and
 * file, open a source with openSource, which also sets main, and read pendingJobs after the print.
 * Helpers supply what Robolectric lacks: engine gives the WebView a print adapter with given
 * bytes, answerPrompts answers permission request screens, shared resolves an outside intent
 * through the manifest, and returnTo hands a result back to main.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.gallery.ImageObject;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.RepositoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Add files tab's local sources, each from the start signed in: pictures of the media store,
 * files of the device's storage, the file preview and web pages, each upload a pending job on the
 * portal replacement.
 */
@RunWith(AppTestRunner.class)
public class LocalFilesJobsTest {

    /**
     * Extra under which a permission request intent carries the permission names; answerPrompts
     * tells prompts from ordinary screens by it and sends the names back with the answers.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private PortalServer portal;
    /**
     * Set by openSource or by the test itself; answerPrompts, returnTo and later taps on main use
     * it, so they work only after it is set.
     */
    private UserMainActivity main;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        AppStart.signedIn("alice", "alice-secret", "acme");
        // Granted up front so the local sources open without a prompt; the permission test denies
        // it again.
        shadowOf((Application) AppStart.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device's thumbnail service.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void picturesOfAnAlbumArePrinted() throws Exception {
        // Two pictures in DCIM and one in Pictures give two albums, listed as the folder name
        // followed by its picture count.
        picture("DCIM", "beach.png");
        picture("DCIM", "hotel.png");
        picture("Pictures", "cat.png");
        ImageGallery gallery = openSource(R.id.pictures_text_view);

        ListView albums = gallery.findViewById(R.id.gallery_list);
        assertEquals(2, albums.getAdapter().getCount());
        AppStart.tap(albums, "DCIM (2)");
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        // A long press must show a dialog; the selection is counted only after both ordinary taps
        // below.
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        grid.performItemClick(first, 0, 0);
        // The picture's file is read from the adapter item so its bytes can be compared with the
        // uploaded job.
        File one = ((ImageObject) grid.getAdapter().getItem(0)).getFile();
        // Back leaves the grid for the album list within the same screen.
        gallery.onBackPressed();
        AppStart.tap(albums, "Pictures (1)");
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        File other = ((ImageObject) grid.getAdapter().getItem(0)).getFile();
        // Count 2, one picture from each album: the selection survives a change of album.
        assertEquals("2", ((TextView) gallery.findViewById(R.id.printlayout_numberoffiles)).getText().toString());

        gallery.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(gallery::isFinishing);

        Map<String, byte[]> jobs = portal.pendingJobs("alice");
        assertArrayEquals(Files.readAllBytes(one.toPath()), jobs.get(one.getName()));
        assertArrayEquals(Files.readAllBytes(other.toPath()), jobs.get(other.getName()));
        // Main must receive the gallery's result before its pending list shows the new job, listed
        // by name without .png.
        returnTo(gallery);
        String shown = one.getName().replace(".png", "");
        AppStart.waitFor(() -> texts(main.findViewById(R.id.recyclerPending)).contains(shown));
    }

    @Test
    public void deviceFilesFromTheTabsArePrinted() throws Exception {
        File report = file("Documents/report.pdf");
        file("Documents/Work/budget.xlsx");
        File notes = file("notes.txt");
        // The scan of the storage in the background ends before the tabs are chosen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileBrowser browser = openSource(R.id.filebrowser_text_view);
        ListView list = browser.findViewById(R.id.filebrowser_listview);

        // Opening Documents first, then selecting report.pdf inside it.
        row(list, "Documents").performClick();
        row(list, "report.pdf").performClick();
        browser.findViewById(R.id.fileBrowserOffice_ll).performClick();
        row(list, "budget.xlsx").performClick();
        browser.findViewById(R.id.fileBrowserPdf_ll).performClick();
        // The PDF tab lists one row, report.pdf, the only PDF among the files.
        assertEquals(1, list.getAdapter().getCount());
        browser.findViewById(R.id.fileBrowserSearch_ll).performClick();
        EditText search = browser.findViewById(R.id.FileBrowserSearchEditText);
        // Upper-case NOTES must still find notes.txt.
        search.setText("NOTES");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View notesRow = row(list, "notes.txt");
        shadowOf(notesRow).getOnLongClickListener().onLongClick(notesRow);
        // The long press starts the preview with the file's path.
        Intent preview = shadowOf(browser).getNextStartedActivity();
        assertEquals(notes.getPath(), preview.getStringExtra("local_file_path"));
        row(list, "notes.txt").performClick();
        // 3 counts report.pdf, budget.xlsx and notes.txt; notes.txt is counted only after the tap.
        assertEquals("3", ((TextView) browser.findViewById(R.id.printlayout_numberoffiles)).getText().toString());

        // The print list shows the selection; tapping budget.xlsx there takes it out, so no job
        // for it may reach the portal.
        browser.findViewById(R.id.printlayout_container).performClick();
        ListView printList = browser.findViewById(R.id.filebrowser_printview);
        row(printList, "budget.xlsx").performClick();
        browser.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(browser::isFinishing);

        Map<String, byte[]> jobs = portal.pendingJobs("alice");
        assertArrayEquals(Files.readAllBytes(report.toPath()), jobs.get("report.pdf"));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), jobs.get("notes.txt"));
        assertFalse(jobs.containsKey("budget.xlsx"));
        returnTo(browser);
        // The pending list shows the job's name without its extension.
        AppStart.waitFor(() -> texts(main.findViewById(R.id.recyclerPending)).contains("report"));
    }

    @Test
    public void aPictureSharedFromAnotherAppGoesOnToThePrinterSearch() throws Exception {
        Uri shared = picture("DCIM", "beach.png");
        File beach = new File(path(shared));
        AppStart.fromLauncher();
        // An ACTION_SEND of a PNG stream is routed by the manifest to the preview screen.
        FilePreviewActivity preview = shared(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
        WebView page = preview.findViewById(R.id.preview_webview);
        AppStart.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The preview loads the shared picture itself, a path ending in .png.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(".png"));
        preview.findViewById(R.id.preview_bottombar).performClick();
        // The bottom bar hands exactly the one shared file on to the printer search.
        assertEquals(Arrays.asList(beach), handedOn(preview));
    }

    @Test
    public void aWebPageIsPrintedAsPdf() throws Exception {
        WebPrintActivity web = openSource(R.id.web_text_view);
        WebView page = web.findViewById(R.id.webview);
        ((EditText) web.findViewById(R.id.weburl)).setText("example.org/timetable");
        web.findViewById(R.id.webgo).performClick();
        assertEquals("https://example.org/timetable", shadowOf(page).getLastLoadedUrl());

        byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        // From here the web view's print adapter writes these bytes and the page reports fully
        // loaded.
        engine(page, pdf, null);
        web.findViewById(R.id.webprintlayout).performClick();
        AppStart.waitFor(web::isFinishing);

        // Named for the page's title, its address here, without path separators.
        assertArrayEquals(pdf, portal.pendingJobs("alice").get("https:__example.org_timetable.pdf"));
        returnTo(web);
        // The job is listed under the same name, without .pdf.
        AppStart.waitFor(() -> texts(main.findViewById(R.id.recyclerPending)).contains("https:__example.org_timetable"));
    }

    @Test
    public void anUnsupportedPictureIsReportedOnceTheBatchIsDone() throws Exception {
        // Both files hold PNG data, as picture writes them; only the name and the webp media type
        // set the scan apart.
        Uri photo = picture("DCIM", "photo.png");
        Uri scan = picture("DCIM", "scan.webp");
        ImageGallery gallery = openSource(R.id.pictures_text_view);
        AppStart.tap(gallery.findViewById(R.id.gallery_list), "DCIM (2)");
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Both pictures selected, so the batch has one supported and one unsupported file.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        gallery.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        String scanName = new File(path(scan)).getName();
        // The toast is the file name in brackets followed directly by the error text, with no
        // space, whereas the file browser's message below has a space after the bracket.
        assertEquals("[" + scanName + "]" + gallery.getString(R.string.error_upload_file_for_printing),
                ShadowToast.getTextOfLatestToast());
        // Once the batch is done, the progress frame is hidden and the screen stays open.
        assertEquals(View.GONE, gallery.findViewById(R.id.progress_bar_frame_layout).getVisibility());
        assertFalse(gallery.isFinishing());
        Map<String, byte[]> jobs = portal.pendingJobs("alice");
        // The supported picture is uploaded even though the other one failed.
        assertTrue(jobs.containsKey(new File(path(photo)).getName()));
        assertFalse(jobs.containsKey(scanName));
    }

    @Test
    public void withoutPicturesTheGalleryShowsTheNoPicturesScreen() throws Exception {
        ImageGallery gallery = openSource(R.id.pictures_text_view);
        ViewFlipper flipper = gallery.findViewById(R.id.gallery_flipper);
        // No picture was added, so the flipper shows the text view with the no-pictures message.
        assertEquals(gallery.getString(R.string.ep_no_pictures), ((TextView) flipper.getCurrentView()).getText().toString());
    }

    @Test
    public void theStoragePermissionIsAskedBeforeALocalSourceOpens() throws Exception {
        shadowOf((Application) AppStart.context()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = (UserMainActivity) AppStart.fromLauncher();
        // Answers, with denial, whatever prompts the app showed at launch, so that only the file
        // browser's prompt is handled below.
        answerPrompts(PackageManager.PERMISSION_DENIED);
        main.findViewById(R.id.navigation_add_files).performClick();
        main.findViewById(R.id.filebrowser_text_view).performClick();
        // Denied, the prompt starts no screen (null) and a permission-denied toast is shown.
        assertNull(answerPrompts(PackageManager.PERMISSION_DENIED));
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.filebrowser_text_view).performClick();
        // Granted in the shadow application before the answer, so the app's own check after the
        // result finds the permission.
        shadowOf((Application) AppStart.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the grant, the screen started after the prompt is the file browser.
        assertEquals(FileBrowser.class.getName(), answerPrompts(PackageManager.PERMISSION_GRANTED).getComponent().getClassName());
    }

    @Test
    public void filesThatCannotBePrintedAreNotSelected() throws Exception {
        file("archive.zip");
        // A zero-byte PDF, unlike file's files, which always have content.
        new File(Environment.getExternalStorageDirectory(), "empty.pdf").createNewFile();
        FileBrowser browser = openSource(R.id.filebrowser_text_view);
        ListView list = browser.findViewById(R.id.filebrowser_listview);

        row(list, "archive.zip").performClick();
        // A zip is refused with an error toast.
        assertEquals(browser.getString(R.string.file_could_not_be_printed_error), ShadowToast.getTextOfLatestToast());
        row(list, "empty.pdf").performClick();
        // The empty PDF is not selected and gives no toast check; with nothing selected the print
        // button is disabled.
        assertEquals("0", ((TextView) browser.findViewById(R.id.printlayout_numberoffiles)).getText().toString());
        assertFalse(browser.findViewById(R.id.printlayout_printcontainer).isEnabled());
    }

    @Test
    public void twentyPdfsAreAllListedWithoutAShowMoreRow() throws Exception {
        // Twenty PDFs, each written by file, with the background scan run inline so the PDF tab is
        // filled when tapped.
        for (int i = 1; i <= 20; i++) {
            file("paper" + i + ".pdf");
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileBrowser browser = openSource(R.id.filebrowser_text_view);
        browser.findViewById(R.id.fileBrowserPdf_ll).performClick();
        ListView list = browser.findViewById(R.id.filebrowser_listview);
        assertEquals(20, list.getAdapter().getCount());
        String last = ((File) list.getAdapter().getItem(19)).getName();
        // Row 19, the last, must show its file's name rather than a row standing in for more
        // files.
        assertTrue(texts(list.getAdapter().getView(19, null, list)).contains(last));
    }

    @Test
    public void aFileUntickedInThePrintListIsForgottenOnceTheBrowserIsLeft() throws Exception {
        file("a.pdf");
        file("b.pdf");
        FileBrowser browser = openSource(R.id.filebrowser_text_view);
        row(browser.findViewById(R.id.filebrowser_listview), "a.pdf").performClick();
        row(browser.findViewById(R.id.filebrowser_listview), "b.pdf").performClick();
        browser.findViewById(R.id.printlayout_container).performClick();
        row(browser.findViewById(R.id.filebrowser_printview), "b.pdf").performClick();
        // Back asks for confirmation; the positive answer ends the browser.
        browser.onBackPressed();
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(browser.isFinishing());

        main.findViewById(R.id.filebrowser_text_view).performClick();
        FileBrowser again = AppStart.next(main);
        row(again.findViewById(R.id.filebrowser_listview), "a.pdf").performClick();
        // In the new browser one tap on a.pdf gives a count of 1, so b.pdf, unticked before
        // leaving, is not counted.
        assertEquals("1", ((TextView) again.findViewById(R.id.printlayout_numberoffiles)).getText().toString());
    }

    @Test
    public void aRefusedUploadIsReportedAndTheSelectionKept() throws Exception {
        file("report.pdf");
        FileBrowser browser = openSource(R.id.filebrowser_text_view);
        row(browser.findViewById(R.id.filebrowser_listview), "report.pdf").performClick();
        // The token is replaced after selecting, so the portal refuses the upload itself.
        RepositoryImpl.getInstance(browser).setAuthToken("expired");

        browser.findViewById(R.id.printlayout_printcontainer).performClick();
        AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("[report.pdf] " + browser.getString(R.string.error_upload_file_for_printing), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());
        // The screen stays open with its one file still selected, ready to send again.
        assertEquals("1", ((TextView) browser.findViewById(R.id.printlayout_numberoffiles)).getText().toString());
    }

    @Test
    public void thePreviewShowsOrHandsOnWhatItIsGiven() throws Exception {
        File notes = file("notes.txt");
        FilePreviewActivity own = AppStart.start(new Intent(AppStart.context(), FilePreviewActivity.class)
                .putExtra("local_file_path", notes.getPath()));
        assertEquals("file://" + notes.getPath(), shadowOf((WebView) own.findViewById(R.id.preview_webview)).getLastLoadedUrl());
        assertEquals(View.GONE, own.findViewById(R.id.preview_bottombar).getVisibility());

        File report = file("report.pdf");
        // An ACTION_VIEW of a PDF hands that one file on to the printer search.
        assertEquals(Arrays.asList(report), handedOn(shared(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(report), "application/pdf"))));

        Uri one = picture("DCIM", "one.png");
        Uri two = picture("DCIM", "two.png");
        // ACTION_SEND_MULTIPLE hands on both pictures, in the order of the stream list.
        assertEquals(Arrays.asList(new File(path(one)), new File(path(two))), handedOn(shared(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(one, two))))));

        // A file in the app's private files directory, shared by a file Uri, must be refused.
        File secret = new File(AppStart.context().getFilesDir(), "token.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        FilePreviewActivity refused = shared(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        assertEquals(refused.getString(R.string.preview_invalidcontent), AppStart.shownMessage());
        // Refused content shows the invalid-content message and starts no other screen.
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void bareWordsAreSearchedAndAPageThatFailsToRenderIsNotSent() throws Exception {
        WebPrintActivity web = AppStart.start(new Intent(AppStart.context(), WebPrintActivity.class));
        WebView page = web.findViewById(R.id.webview);
        // The job count before the try; a failed render must leave it unchanged.
        int pending = portal.pendingJobs("alice").size();
        ((EditText) web.findViewById(R.id.weburl)).setText("print shops");
        web.findViewById(R.id.webgo).performClick();
        // Text that is not an address is searched on Google, its space left unencoded in the
        // loaded address.
        assertEquals("https://www.google.com/search?q=print shops", shadowOf(page).getLastLoadedUrl());

        // The adapter now fails the layout with this message and writes nothing.
        engine(page, null, "out of memory");
        web.findViewById(R.id.webprintlayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the failure a dialog is shown and the print button stays enabled for another try.
        assertTrue(web.findViewById(R.id.webprintlayout).isEnabled());
        assertEquals(pending, portal.pendingJobs("alice").size());
    }

    /** Starts the app, opens the Add files tab and taps the source. */
    private <T extends Activity> T openSource(int source) throws Exception {
        // Sets main, which answerPrompts, returnTo and later taps rely on.
        main = (UserMainActivity) AppStart.fromLauncher();
        main.findViewById(R.id.navigation_add_files).performClick();
        main.findViewById(source).performClick();
        return AppStart.next(main);
    }

    /** The user answers the permission prompts the app has shown, in turn; the screen it then started, if any. */
    private Intent answerPrompts(int answer) {
        Intent started = null;
        // Drains every screen main started, in order; those without the permission names extra are
        // ordinary screens, and the last of them is returned.
        for (Intent prompt; (prompt = shadowOf(main).getNextStartedActivity()) != null; ) {
            String[] names = prompt.getStringArrayExtra(PERMISSION_NAMES);
            if (names == null) {
                started = prompt;
                continue;
            }
            // One answer per asked permission: two names answered with PERMISSION_DENIED give [-1,
            // -1].
            int[] answers = new int[names.length];
            Arrays.fill(answers, answer);
            shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
            // Idling the main looper runs the app's permission callback now, so a screen it starts
            // is found by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    /** Another app's intent, delivered to the screen the manifest's filters choose. */
    private static FilePreviewActivity shared(Intent intent) throws Exception {
        // The package manager picks the activity by the manifest's intent filters; setting its
        // component starts that screen directly, as the system would.
        intent.setComponent(AppStart.context().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        return AppStart.start(intent);
    }

    /** The files a screen handed on to the printer search. */
    private static List<File> handedOn(Activity from) {
        Intent search = shadowOf(from).getNextStartedActivity();
        assertEquals(DirectorySearch.class.getName(), search.getComponent().getClassName());
        // The search intent only carries a context id; the files themselves are read from
        // ApplicationData under that id.
        return ApplicationData.getInstance().getPrintableDataContext(search.getStringExtra("ePrint_PrintableDataContextId")).getFiles();
    }

    /** Hands the finished screen's result back to the main screen, as the system does. */
    private void returnTo(Activity finished) {
        // The finished screen's own intent stands for the request, with its result code and data,
        // as main would receive it from the system.
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** A picture put on the device: the media store's row in its album (folder), the file at its path. */
    private static Uri picture(String album, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The media type is image/ plus the text after the first dot: scan.webp gives image/webp.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + name.substring(name.indexOf('.') + 1));
        values.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        // The album name's hash, so all pictures of one album share a bucket id.
        values.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        Uri row = AppStart.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The file is written where the media store's row says it is, so the gallery and the byte
        // comparisons read the same file.
        File file = new File(path(row));
        file.getParentFile().mkdirs();
        // A blank 64 by 48 PNG, whatever the file name says.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return row;
    }

    /** Where the media store keeps a row's file. */
    private static String path(Uri row) {
        try (Cursor cursor = AppStart.context().getContentResolver().query(row, null, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column holds the row's file path; moveToFirst because the cursor starts
            // before its first row.
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }

    /**
     * The device's web engine, which Robolectric's WebView lacks: the page has loaded, and its print
     * adapter lays the page out and writes it as the given PDF, or fails the layout with the error.
     */
    private static void engine(WebView page, byte[] pdf, String layoutError) throws Exception {
        // The hidden provider interface is loaded by name, and the web view's current provider is
        // kept so that other calls still reach it.
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        Object provider = ReflectionHelpers.getField(page, "mProvider");
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                                 LayoutResultCallback callback, Bundle extras) {
                // A given error fails the layout and nothing is written; otherwise the layout
                // reports a one-page document.
                if (layoutError != null) {
                    callback.onLayoutFailed(layoutError);
                } else {
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder("page").setPageCount(1).build(), true);
                }
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                WriteResultCallback callback) {
                // The PDF bytes go to the descriptor the print framework hands over; a write error
                // is reported instead of the finish.
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(pdf);
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                    return;
                }
                callback.onWriteFinished(pages);
            }
        };
        // A proxy of the provider interface returns the adapter above for
        // createPrintDocumentAdapter and passes every other call to the kept provider.
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("createPrintDocumentAdapter")
                        ? adapter : method.invoke(provider, args)));
        // Progress 100 tells the screen's chrome client the page has loaded, as the engine would.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
    }

    /** A file put on the device's storage, over the 10 kB the PDF and Office tabs list from. */
    private static File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // The path and a newline, a thousand times: Documents/report.pdf is 21 characters with the
        // newline, so 21,000 bytes; shorter paths give smaller files.
        Files.write(file.toPath(), (path + "\n").repeat(1000).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The row of a file list that shows the named file. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the adapter's File items by name, not on the text shown.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                // A fresh row view from the adapter, not one attached to the list; its click
                // listener acts for that item.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // A missing name fails the test with the name in the message.
        throw new AssertionError(name + " is not listed");
    }

    /** The texts a view shows, its children's included. */
    private static String texts(View view) {
        // Measured and laid out at 1080 by 1920 before reading, because a RecyclerView such as the
        // pending list creates its rows only during layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Only visible text views count, each followed by a newline, so callers can test whether a
        // name is contained.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
