/*
 * Drives the Jobs tab's pending list and print history through the real screens under Robolectric,
 * each test against its own portal server that setUp starts and tearDown stops. Every test signs
 * in first, then opens the main screen from the launcher, so the app starts already signed in.
 * Loading happens off the test thread, so each check polls through AppStart.waitFor instead of
 * asserting right away. The helpers add a pending job through the repository, fake a pull-down
 * gesture, and read the titles of the rows currently laid out.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Jobs tab: pending jobs and print history, signed in as alice (one pending job, two printed). */
@RunWith(AppTestRunner.class)
public class JobsTabJobsTest {

    /**
     * Also stopped partway through a test to make the portal unreachable; tearDown then calls stop
     * a second time.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void pendingJobsShowExpandFilterDeleteAndRefresh() throws Exception {
        // Signing in before the launch is what lets fromLauncher land on the main screen instead
        // of a sign-in step.
        AppStart.signedIn("alice", "alice-secret", "acme");
        Activity main = AppStart.fromLauncher();
        RecyclerView list = main.findViewById(R.id.recyclerPending);
        // Polled rather than asserted, because the list fills after the portal answers; titles
        // sees only rows already laid out.
        AppStart.waitFor(() -> titles(list).equals(List.of("lecture-notes")));
        View row = list.getChildAt(0);
        // A click on the row's simple part toggles the details panel, so the second click below
        // collapses it again.
        row.findViewById(R.id.layoutSimpleItem).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutPendingItemDetails).getVisibility());
        assertEquals("3 pages", text(row, R.id.tvItemPage));
        row.findViewById(R.id.layoutSimpleItem).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.layoutPendingItemDetails).getVisibility());

        // A file printed from the Add files tab: its upload, then the print screen's result.
        upload("report.pdf");
        main.findViewById(R.id.navigation_add_files).performClick();
        main.findViewById(R.id.web_text_view).performClick();
        // The click started the print screen; handing its intent back with RESULT_OK plays that
        // screen finishing successfully, which must reload the pending list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Two rows means the uploaded file has joined the existing job.
        AppStart.waitFor(() -> titles(list).size() == 2);
        // After the print result the outer pager is back on page 0, the pending page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        main.findViewById(R.id.imgNavigationSearch).performClick();
        SearchView search = main.findViewById(R.id.searchView);
        // Submit is false, so the filter must react to the text alone; "rep" matches the uploaded
        // report and not lecture-notes, and titles show no ".pdf" extension.
        search.setQuery("rep", false);
        AppStart.waitFor(() -> titles(list).equals(List.of("report")));

        // The delete control sits in the details panel, so the row is expanded first.
        list.getChildAt(0).findViewById(R.id.layoutSimpleItem).performClick();
        list.getChildAt(0).findViewById(R.id.delete_job_frame_layout).performClick();
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        // Waits on the server's record, not the list, so this proves the request reached the
        // portal.
        AppStart.waitFor(() -> !portal.pendingJobs("alice").containsKey("report.pdf"));
        search.setQuery("", false);
        // With the query cleared, the refresh must refetch and show only the original job.
        pullToRefresh(main.findViewById(R.id.swipeLayout));
        AppStart.waitFor(() -> titles(list).equals(List.of("lecture-notes")));
    }

    @Test
    public void deleteKeepsTheJobWhenCancelledOrFailing() throws Exception {
        AppStart.signedIn("alice", "alice-secret", "acme");
        Activity main = AppStart.fromLauncher();
        RecyclerView list = main.findViewById(R.id.recyclerPending);
        AppStart.waitFor(() -> titles(list).size() == 1);
        // The same view is clicked twice, since the row is expected to survive both attempts.
        View delete = list.getChildAt(0).findViewById(R.id.delete_job_frame_layout);
        delete.performClick();
        AppStart.press(DialogInterface.BUTTON_NEGATIVE);
        // Checked without waiting: a cancelled dialog leaves the portal's single job in place.
        assertEquals(1, portal.pendingJobs("alice").size());

        // The portal can't be reached: the row stays and the error shows.
        portal.stop();
        delete.performClick();
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast carries the failed connection's message, which names the loopback address the
        // stopped portal used.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        assertEquals(List.of("lecture-notes"), titles(list));
        // The progress overlay must be hidden again after the failure, not left spinning.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar_frame_layout).getVisibility());
    }

    @Test
    public void aDeletedJobStaysGoneWhenTheListIsSearched() throws Exception {
        AppStart.signedIn("alice", "alice-secret", "acme");
        Activity main = AppStart.fromLauncher();
        RecyclerView list = main.findViewById(R.id.recyclerPending);
        AppStart.waitFor(() -> titles(list).size() == 1);
        list.getChildAt(0).findViewById(R.id.delete_job_frame_layout).performClick();
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> titles(list).isEmpty());

        main.findViewById(R.id.imgNavigationSearch).performClick();
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("lecture", false);
        View noItems = main.findViewById(R.id.tvNoItems);
        // Waits until the search has had an effect either way, then requires it to be the empty
        // one; a reappearing deleted job would make the list non-empty and fail the assertion.
        AppStart.waitFor(() -> noItems.getVisibility() == View.VISIBLE || !titles(list).isEmpty());
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void printHistoryShowsSearchesAndExpands() throws Exception {
        AppStart.signedIn("alice", "alice-secret", "acme");
        Activity main = AppStart.fromLauncher();
        main.findViewById(R.id.navigation_history).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerHistory);
        // History rows reuse the pending title id, so titles works here too; the expected order is
        // poster first.
        AppStart.waitFor(() -> titles(list).equals(List.of("poster", "essay")));

        main.findViewById(R.id.imgNavigationSearch).performClick();
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("ess", false);
        AppStart.waitFor(() -> titles(list).equals(List.of("essay")));
        View row = list.getChildAt(0);
        row.findViewById(R.id.layoutSimpleItem).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutHistoryItemDetails).getVisibility());
        // History details show pages and copies together in one text view.
        assertEquals("2 pages, 1 copy", text(row, R.id.tvItemPageAndCopy));
    }

    @Test
    public void withoutJobsBothPagesSaySo() throws Exception {
        // An account with no jobs; both pages' empty views exist at once, so one wait checks them
        // together.
        AppStart.signedIn("bob", "bob-secret", "acme");
        Activity main = AppStart.fromLauncher();
        View noPending = main.findViewById(R.id.tvNoItems);
        View noHistory = main.findViewById(R.id.tvNoItemsHistory);
        AppStart.waitFor(() -> noPending.getVisibility() == View.VISIBLE && noHistory.getVisibility() == View.VISIBLE);
    }

    /** The upload every Add files source makes. */
    private static void upload(String name) throws Exception {
        // A few bytes starting with a PDF header, written to the app's cache; ISO_8859_1 keeps one
        // byte per character.
        File file = new File(AppStart.context().getCacheDir(), name);
        Files.write(file.toPath(), "%PDF-1.4 /Type /Page".getBytes(StandardCharsets.ISO_8859_1));
        // filePrinting takes a Vector of files.
        Vector<File> files = new Vector<>(List.of(file));
        // Collects either a marker or the ErrorResult, so a failed upload shows its error in the
        // assertion message.
        List<Object> answer = new ArrayList<>();
        RepositoryImpl.getInstance(AppStart.context()).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
            @Override
            public void onSuccess(PrintingFileResponse data) {
                answer.add("uploaded");
            }

            @Override
            public void onError(ErrorResult errorResult) {
                answer.add(errorResult);
            }
        });
        AppStart.waitFor(() -> !answer.isEmpty());
        assertEquals(List.of("uploaded"), answer);
    }

    /**
     * A finger pulling the list down past the refresh distance. Robolectric runs the spinner's
     * animation but leaves out the draw pass that tells the view it ended; that part is done here
     * (a pull brings the spinner to the front).
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Every event shares one timestamp; only the positions change.
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 0, 0));
        // Moves from 0 to 800 in steps of 40, 21 events in all, then releases at 800.
        for (int y = 0; y <= 800; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 800, 0));
        // Lets the main looper run one second of the spinner's animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is protected on View, hence getDeclaredMethod and setAccessible before
        // the call.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(layout.getChildAt(layout.getChildCount() - 1));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Counts laid-out children, not the adapter's items, so rows scrolled off screen are
        // absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.tvPendingTitle));
        }
        return titles;
    }

    private static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
