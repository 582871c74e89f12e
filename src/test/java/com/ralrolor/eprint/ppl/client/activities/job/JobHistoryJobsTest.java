/*
 * Tests the job history screen against a print server that setUp seeds with two jobs for one user:
 * Report.pdf, whose id is kept in printed, and Setup.exe, which the server denies. history opens
 * the screen from the dashboard's Jobs tile and waits until the synced jobs are listed. row and
 * text read a visible row. menu builds the options menu through create and then prepare, and
 * select uses that menu to choose an item after checking that it is enabled.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

import hosts.printservice.PrintServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The legacy client's job history: the jobs the user sent to the public print service, as its
 * replacement reports them, opened from the dashboard.
 */
@RunWith(AppTestRunner.class)
public class JobHistoryJobsTest {

    private static final String EMAIL = "ann@example.com";

    private PrintServer print;
    /**
     * The id of the Report.pdf job, compared with the extra of the details screen that its row
     * opens.
     */
    private String printed;

    @Before
    public void setUp() throws Exception {
        print = new PrintServer(0);
        print.start();
        AppStart.printServiceUser(print, "PPL", EMAIL);
        printed = print.sent(EMAIL, "1", "11", "Report.pdf");
        // The service takes no programs: the server denies this one.
        print.sent(EMAIL, "1", "12", "Setup.exe");
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        print.stop();
    }

    @Test
    public void theJobsShowHideAndOpenTheirDetails() throws Exception {
        JobHistory history = history();
        ListView list = history.findViewById(R.id.JobHistoryList);
        View row = row(list, "Report.pdf");
        assertEquals("Hotel Bellevue Business Center", text(row, R.id.JobHistoryPrinterName));
        // The denied job shows the denied message where a code would otherwise be.
        assertEquals(history.getString(R.string.job_details_error_denied), text(row(list, "Setup.exe"), R.id.JobHistoryCode));

        // Hiding one job asks for confirmation first. Only after the positive button is pressed
        // does the row leave the list.
        row.findViewById(R.id.JobHistoryHideImage).performClick();
        assertEquals(history.getString(R.string.hide_job_message), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        assertEquals(-1, AppStart.position(list, "Report.pdf"));

        // Show brings Report.pdf back. Hide then removes the denied Setup.exe, but Report.pdf
        // stays and can still be opened.
        select(history, R.id.jobdetails_show);
        select(history, R.id.jobdetails_hide);
        assertEquals(-1, AppStart.position(list, "Setup.exe"));
        row(list, "Report.pdf").performClick();
        JobDetails details = AppStart.next(history);
        assertEquals(printed, details.getIntent().getStringExtra("job"));
    }

    @Test
    public void theMenuHidesOnlyWhenAnInactiveJobShowsAndShowsAllOnlyWhenOneIsHidden() throws Exception {
        JobHistory history = history();
        Menu menu = menu(history);
        // At first the denied job is visible and nothing is hidden, so only hide is enabled. Once
        // it is hidden, the two items swap.
        assertTrue(menu.findItem(R.id.jobdetails_hide).isEnabled());
        assertFalse(menu.findItem(R.id.jobdetails_show).isEnabled());

        history.onOptionsItemSelected(menu.findItem(R.id.jobdetails_hide));
        menu = menu(history);
        assertFalse(menu.findItem(R.id.jobdetails_hide).isEnabled());
        assertTrue(menu.findItem(R.id.jobdetails_show).isEnabled());
    }

    /** The history, once the dashboard's sync has brought the jobs. */
    private static JobHistory history() throws Exception {
        Dashboard dashboard = PrintStart.dashboard();
        AppStart.tap((GridView) dashboard.findViewById(R.id.dashboard_grid), "Jobs");
        JobHistory history = AppStart.next(dashboard);
        ListView list = history.findViewById(R.id.JobHistoryList);
        // Setup.exe is the job the wait looks for, so it returns only after the sync has filled
        // the list.
        AppStart.waitFor(() -> AppStart.position(list, "Setup.exe") >= 0);
        return history;
    }

    /** The options menu as the screen prepares it when the user opens it. */
    private static Menu menu(JobHistory history) {
        // Create and then prepare, in the order Android calls them when the user opens the menu,
        // so each item's enabled state matches the screen's current state.
        Menu menu = new RoboMenu(history);
        history.onCreateOptionsMenu(menu);
        history.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(JobHistory history, int item) {
        Menu menu = menu(history);
        // Checking the item first means a disabled item can never be chosen without the test
        // failing.
        assertTrue(menu.findItem(item).isEnabled());
        history.onOptionsItemSelected(menu.findItem(item));
    }

    private static View row(ListView list, String text) {
        int position = AppStart.position(list, text);
        // getChildAt indexes only the rows on screen, so the adapter position is offset by the
        // first visible position. A job that is not listed gives an index out of range, and a null
        // row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
