/*
 * Robolectric tests of the DirectorySearch screen, reached by printing "notes.txt" as a signed-in
 * PPL user on a PrintServer started for each test. Each test works on the search field that setUp
 * leaves open: the nearby list, the text search, the provider grid and the shortcuts tab, and most
 * follow a click to the JobDetails screen it opens. nearby() switches to the nearby tab and waits
 * for its three rows, which the tests then use by position: 0 is "Hotel Bellevue Business Center",
 * 1 "Copy Corner Cornavin", 2 "Airport Lounge Printer".
 */
package com.ralrolor.eprint.ppl.client.activities.directory;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.activities.job.JobDetails;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

import hosts.printservice.PrintServer;

import static com.ralrolor.eprint.ppl.client.PrintStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing where to print: nearby, search, providers, shortcuts. */
@RunWith(AppTestRunner.class)
public class DirectorySearchJobsTest {

    private PrintServer server;
    private DirectorySearch search;

    @Before
    public void setUp() throws Exception {
        server = new PrintServer(0);
        server.start();
        AppStart.printServiceUser(server, "PPL", "ann@example.com");
        PrintStart.located();
        PrintStart.dashboard();
        search = PrintStart.print(PrintStart.file("notes.txt", 8));
        PrintStart.services();
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        server.stop();
    }

    @Test
    public void nearbyListsTheNearestServicesFirstAndARowOpensItsDetails() throws Exception {
        ListView list = nearby();
        String shown = texts(list);
        // The positions of the names within the list's joined text show their order, nearest
        // first.
        assertTrue(shown, shown.indexOf("Hotel Bellevue Business Center") < shown.indexOf("Copy Corner Cornavin")
                && shown.indexOf("Copy Corner Cornavin") < shown.indexOf("Airport Lounge Printer"));

        // Row 1 is the second nearest, "Copy Corner Cornavin", whose name and address the details
        // must show.
        shadowOf(list).performItemClick(1);
        JobDetails details = AppStart.next(search);
        shown = texts(details);
        assertTrue(shown, shown.contains("Copy Corner Cornavin\n") && shown.contains("Rue de Cornavin 7, Geneva, Switzerland."));
    }

    @Test
    public void searchListsTheMatchingServicesOrSaysNoneWasFound() {
        ListView list = search.findViewById(R.id.DirectorySearchListFullSupported);
        // A lowercase query still finds the service whose address holds "Geneva", and only that
        // one.
        PrintStart.find(search, "geneva");
        // The adapter is set only once the search results arrive.
        AppStart.waitFor(() -> list.getAdapter() != null);
        assertTrue(texts(list).contains("Copy Corner Cornavin"));
        assertFalse(texts(list).contains("Hotel Bellevue"));
        assertEquals(1, list.getAdapter().getCount());

        // "Bern" matches no service, so the no-result view appears and the list is hidden.
        PrintStart.find(search, "Bern");
        View none = search.findViewById(R.id.DirectorySearchListNoResultSearch);
        AppStart.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertTrue(list.getVisibility() != View.VISIBLE);
    }

    @Test
    public void providersListThePremiumDirectoryWhichOpensWithItsNearestService() throws Exception {
        GridView grid = search.findViewById(R.id.provider_gridview_fsupported);
        // The grid loads asynchronously; a single tile is the premium directory.
        AppStart.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);

        grid.getChildAt(0).performClick();
        JobDetails details = AppStart.next(search);
        String shown = texts(details);
        assertTrue(shown, shown.contains("Public print locations\n") && shown.contains("Hotel Bellevue Business Center\n"));
    }

    @Test
    public void withoutFilesToPrintTheProvidersTabStillFinishesLoading() throws Exception {
        // Started with no file to print, directly from an Intent, to check that loading still
        // ends.
        DirectorySearch bare = AppStart.start(new Intent(AppStart.context(), DirectorySearch.class));
        View loading = bare.findViewById(R.id.DirectorySearchListLoading);
        AppStart.waitFor(() -> loading.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aFavouriteIsAmongTheShortcuts() throws Exception {
        search.findViewById(R.id.DirectorySearchShortcuts).performClick();
        // Before any favourite is added, the shortcuts tab shows its empty view.
        assertTrue(search.findViewById(R.id.DirectorySearchListNoResultShortcuts).getVisibility() == View.VISIBLE);

        // Row 2 is "Airport Lounge Printer", the service made a favourite here.
        shadowOf(nearby()).performItemClick(2);
        JobDetails details = AppStart.next(search);
        // The options menu is built by hand, calling create and then prepare as the framework
        // does; item 0's title shows the service is not yet a favourite.
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        details.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).getTitle().equals("Add to favorites"));
        details.onOptionsItemSelected(menu.getItem(0));
        // Finishing the details goes back to search, whose shortcuts should now list the
        // favourite.
        details.finish();

        search.findViewById(R.id.DirectorySearchShortcuts).performClick();
        ListView shortcuts = search.findViewById(R.id.DirectoryShortcutsListLastUsed);
        AppStart.waitFor(() -> true);
        assertTrue(texts(shortcuts), texts(shortcuts).contains("Airport Lounge Printer"));
    }

    private ListView nearby() {
        search.findViewById(R.id.DirectorySearchNearby).performClick();
        ListView list = search.findViewById(R.id.DirectorySearchListFullSupported);
        // The list is ready once its adapter is set and all three services are shown.
        AppStart.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        return list;
    }
}
