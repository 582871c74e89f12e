/*
 * Opens the legacy dashboard's File, Pictures and Web sources against a local PrintServer as a
 * signed-in user, and checks what each one hands over. A file or picture that is chosen and
 * printed must reach DirectorySearch as the only file in its printable data context. The Web
 * screen is checked only for the URL it loads. setUp grants storage access before the dashboard
 * opens, so the File and Pictures tiles open straight away, and open() is the single way each test
 * taps a tile and gets the screen it starts.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.util.Collections;

import hosts.printservice.PrintServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The legacy dashboard's local sources: files, pictures and web pages handed to DirectorySearch. */
@RunWith(AppTestRunner.class)
public class LegacySourcesJobsTest {

    /**
     * One server and one dashboard per test, created in setUp and shared by open().
     */
    private PrintServer print;
    private Dashboard dashboard;

    @Before
    public void setUp() throws Exception {
        print = new PrintServer(0);
        print.start();
        AppStart.printServiceUser(print, "PPL", "ann@example.com");
        // Granting both storage permissions here stops the File tile from asking first, as it does
        // when they are missing.
        shadowOf((Application) AppStart.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dashboard = PrintStart.dashboard();
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        print.stop();
    }

    @Test
    public void aFileChosenInTheBrowserGoesToDirectorySearch() throws Exception {
        File notes = PrintStart.file("notes.txt", 8);
        FileBrowser browser = open("File");
        ListView list = browser.findViewById(R.id.filebrowser_listview);
        // The listing fills in after the browser opens, so the test waits until notes.txt appears
        // before clicking it.
        AppStart.waitFor(() -> AppStart.position(list, "notes.txt") >= 0);
        // getChildAt indexes only the rows on screen, so the adapter position is made relative to
        // the first visible one.
        list.getChildAt(AppStart.position(list, "notes.txt") - list.getFirstVisiblePosition()).performClick();
        browser.findViewById(R.id.printlayout_printcontainer).performClick();
        DirectorySearch search = AppStart.next(browser);
        assertEquals(Collections.singletonList(notes), search.getPrintableDataContext().getFiles());
    }

    @Test
    public void aPictureGoesToDirectorySearchAndTheWebScreenLoadsThePage() throws Exception {
        // Robolectric's media store needs a stub bitmap before the gallery can build thumbnails.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // The bucket id is the hash of the folder name, so the image falls in the DCIM bucket that
        // the gallery lists.
        values.put(MediaStore.Images.Media.BUCKET_ID, "DCIM".hashCode());
        Uri row = AppStart.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File beach;
        // Reads back the DATA path the resolver gave the new row; that file is what the gallery
        // must pass on.
        try (Cursor cursor = AppStart.context().getContentResolver().query(row, null, null, null, null)) {
            cursor.moveToFirst();
            beach = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
        }
        ImageGallery gallery = open("Pictures");
        // The gallery lists the bucket by its name followed by its image count, here one image.
        AppStart.tap(gallery.findViewById(R.id.gallery_list), "DCIM (1)");
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // Clicks the first thumbnail, using a view taken from the grid's adapter, since the click
        // needs a view for position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        gallery.findViewById(R.id.printlayout_printcontainer).performClick();
        DirectorySearch search = AppStart.next(gallery);
        assertEquals(Collections.singletonList(beach), search.getPrintableDataContext().getFiles());

        Web web = open("Web");
        ((EditText) web.findViewById(R.id.weburl)).setText("example.org");
        web.findViewById(R.id.webgo).performClick();
        // Robolectric's WebView has no engine: the page loads, but no picture of it can be taken to print.
        assertEquals("http://example.org", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Taps the named tile on the shared dashboard and returns the activity it started, cast to
     * whatever type the caller expects.
     */
    private <T extends android.app.Activity> T open(String tile) throws Exception {
        AppStart.tap((GridView) dashboard.findViewById(R.id.dashboard_grid), tile);
        return AppStart.next(dashboard);
    }
}
