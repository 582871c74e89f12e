/*
 * Drives web mail from the Add files tab's e-mail tile on the shared provider setup: tests add
 * messages to the provider server and read printed jobs back from the portal. addAccount walks the
 * mail-service list and the provider's sign-in, and inbox opens the dashboard and one account's
 * message list. A message screen lists the body and the attachments; ticked parts are fetched, and
 * Submit uploads them as pending jobs of the signed-in user. pending compares those jobs by name
 * only, so separate assertions check each file's bytes. Some tests store tokens directly through
 * AppDataUtils, either to skip the sign-in or to make it fail.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.RetrofitClientInstance;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import hosts.docserver.DocServer;
import hosts.providers.ProviderServer;

import static hosts.providers.ProviderServer.EMAIL;
import static hosts.providers.ProviderServer.GOOGLE;
import static hosts.providers.ProviderServer.MICROSOFT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Web mail from the Add files tab's e-mail tile, signed in from the app's start: a Gmail or
 * Outlook account added through the provider's sign-in, its messages listed page by page, one
 * opened and its body and attachments printed to the portal replacement.
 */
@RunWith(AppTestRunner.class)
public class WebMailJobsTest extends ProviderJobs {

    private static final String OUTLOOK_EMAIL = "alice@outlook.example";

    /** The e-mail tile without an account: the mail services listed, the one at that row signed in. */
    private void addAccount(int row, String email) throws Exception {
        // With no account stored, the tile opens the service list instead of the dashboard.
        tab.findViewById(R.id.email_text_view).performClick();
        Activity services = AppStart.next(main);
        RecyclerView list = services.findViewById(R.id.recyclerEmail);
        // Rows are bound asynchronously. The row index picks the service: the tests use 1 for
        // Gmail and 4 for Outlook.
        AppStart.waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Activity signIn = AppStart.next(services);
        signIn(signIn, email, true);
        // The sign-in screen finishing marks the account as added.
        AppStart.waitFor(signIn::isFinishing);
    }

    /** The e-mail tile with accounts: the dashboard, and the inbox of the account in that list. */
    private RecyclerView inbox(int accounts, String email) throws Exception {
        tab.findViewById(R.id.email_text_view).performClick();
        Activity dashboard = AppStart.next(main);
        // accounts is the id of the dashboard list that holds that service's accounts, such as
        // recyclerGmail; the row is found by its title text.
        row(dashboard.findViewById(accounts), R.id.email_title, email).findViewById(R.id.email_list_layout).performClick();
        return AppStart.<Activity>next(dashboard).findViewById(R.id.inbox_recycler_view);
    }

    private static void waitForCount(RecyclerView list, int count) {
        // The adapter is checked first, because the count can only be read once the list has an
        // adapter.
        AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    /** The names of the pending jobs, in name order: files of one print are uploaded side by side. */
    private Set<String> pending() {
        // A TreeSet drops the map's order, and Set equality ignores order anyway, so the
        // comparison does not depend on upload order.
        return new TreeSet<>(portal.pendingJobs("alice").keySet());
    }

    @Test
    public void gmailMessagesArePagedAndOneIsPrintedWithItsAttachments() throws Exception {
        // The fifty added messages plus three the provider already holds make the 53 below. The
        // same three are listed in the token test.
        for (int i = 1; i <= 50; i++) {
            providers.addMessage(GOOGLE, EMAIL, "News <news@example.com>", "Issue " + i, "Newsletter issue " + i, Collections.emptyMap());
        }
        addAccount(1, EMAIL);
        RecyclerView messages = inbox(R.id.recyclerGmail, EMAIL);
        waitForCount(messages, 50);
        // Scrolling to the end asks for the next page, which takes the count from 50 to 53.
        messages.scrollBy(0, 100000);
        waitForCount(messages, 53);
        // the end of the last page asks for nothing more
        messages.scrollBy(0, 100000);
        // A missing request cannot be waited for, so the test waits until the Google client has no
        // running calls and then checks that the count is still 53.
        answered(RetrofitClientInstance.getGoogleRetrofitInstance());
        assertEquals(53, messages.getAdapter().getItemCount());
        row(messages, R.id.inbox_title, "Hi all, the minutes are attached, as a PDF and as text.").performClick();

        Activity message = AppStart.next((Activity) messages.getContext());
        RecyclerView parts = message.findViewById(R.id.inbox_recycler_view);
        row(parts, R.id.title, "Message Body").performClick();
        Activity body = AppStart.next(message);
        assertEquals("bob@example.org", ((TextView) body.findViewById(R.id.from_tv)).getText().toString());
        body.findViewById(R.id.submit_text_view).performClick();
        // Submitting the body alone uploads it as email_body.pdf and closes the body screen.
        AppStart.waitFor(body::isFinishing);

        View progress = message.findViewById(R.id.progress_bar);
        // Each attachment is fetched when ticked. Waiting for the progress bar to hide lets the
        // first fetch finish before the second tick.
        check(parts, R.id.title, "minutes.pdf");
        AppStart.waitFor(() -> progress.getVisibility() == View.GONE);
        check(parts, R.id.title, "minutes.txt");
        AppStart.waitFor(() -> progress.getVisibility() == View.GONE);
        message.findViewById(R.id.submit_text_view).performClick();
        AppStart.waitFor(message::isFinishing);
        // lecture-notes.pdf appears in every test's result, so the portal holds it as a pending
        // job before the test starts.
        assertEquals(Set.of("lecture-notes.pdf", "email_body.pdf", "minutes.pdf", "minutes.txt"), pending());
        assertArrayEquals(DocServer.pdf("Minutes: all agreed"), portal.pendingJobs("alice").get("minutes.pdf"));
        // The body is rendered to a PDF and checked only by its %PDF header.
        assertTrue(new String(portal.pendingJobs("alice").get("email_body.pdf")).startsWith("%PDF"));
    }

    @Test
    public void outlookMessagesOfBothPagesListAndOneOfTheSecondIsPrintedWithItsAttachment() throws Exception {
        // This message is added first, so of the twelve it is the oldest and lands on the second
        // page, with two messages there after the first ten.
        providers.addMessage(MICROSOFT, OUTLOOK_EMAIL, "Dr. Jane Smith <jane.smith@university.example>", "Lecture slides",
                "The slides of today's lecture are attached.", Map.of("slides.pdf", DocServer.pdf("Slides 1 and 2")));
        for (int i = 1; i <= 11; i++) {
            providers.addMessage(MICROSOFT, OUTLOOK_EMAIL, "Dan <dan@example.org>", "Weekly report " + i, "All on track.",
                    Collections.emptyMap());
        }
        addAccount(4, OUTLOOK_EMAIL);
        RecyclerView messages = inbox(R.id.recyclerEmail, OUTLOOK_EMAIL);
        // the portal's first page of ten, then the Outlook API's second with the oldest two
        waitForCount(messages, 12);
        // Both pages are already counted; the scroll brings the oldest rows into view so that row
        // can find them among the list's children.
        messages.scrollBy(0, 100000);
        // In this list the subject is in inbox_detail, while the Gmail test searches inbox_title.
        row(messages, R.id.inbox_detail, "Lecture slides").performClick();

        Activity message = AppStart.next((Activity) messages.getContext());
        RecyclerView parts = message.findViewById(R.id.inbox_recycler_view);
        check(parts, R.id.title, "Message Body");
        // Here the body and the attachment are ticked back to back, without a wait between them.
        check(parts, R.id.title, "slides.pdf");
        message.findViewById(R.id.submit_text_view).performClick();
        AppStart.waitFor(message::isFinishing);
        assertEquals(Set.of("lecture-notes.pdf", "email_body.pdf", "slides.pdf"), pending());
        assertArrayEquals(DocServer.pdf("Slides 1 and 2"), portal.pendingJobs("alice").get("slides.pdf"));
    }

    /** Two attachments ticked before either is fetched are both printed, each with its own data. */
    @Test
    public void twoAttachmentsTickedAtOnceAreBothPrinted() throws Exception {
        addAccount(1, EMAIL);
        RecyclerView messages = inbox(R.id.recyclerGmail, EMAIL);
        row(messages, R.id.inbox_title, "Hi all, the minutes are attached, as a PDF and as text.").performClick();
        Activity message = AppStart.next((Activity) messages.getContext());
        RecyclerView parts = message.findViewById(R.id.inbox_recycler_view);

        CheckBox pdf = row(parts, R.id.title, "minutes.pdf").findViewById(R.id.check_box);
        CheckBox text = row(parts, R.id.title, "minutes.txt").findViewById(R.id.check_box);
        // Both boxes are ticked back to back, so the two fetches overlap. Waiting for the Google
        // client to go idle takes the place of the progress-bar waits.
        pdf.setChecked(true);
        text.setChecked(true);
        answered(RetrofitClientInstance.getGoogleRetrofitInstance());
        message.findViewById(R.id.submit_text_view).performClick();
        AppStart.waitFor(message::isFinishing);
        // The body was not ticked, so no email_body.pdf job appears.
        assertEquals(Set.of("lecture-notes.pdf", "minutes.pdf", "minutes.txt"), pending());
        assertArrayEquals(DocServer.pdf("Minutes: all agreed"), portal.pendingJobs("alice").get("minutes.pdf"));
    }

    /**
     * An expired Gmail token is renewed with the stored refresh token and the inbox lists; without
     * one the mail services open to sign in again.
     */
    @Test
    public void anExpiredGmailTokenIsRenewedOrTheAccountIsAddedAgain() throws Exception {
        // Two Gmail accounts are stored directly. Only the first gets an expired token together
        // with a refresh token.
        AppDataUtils.storeLoginEmail(main, new ArrayList<>(Arrays.asList(EMAIL, "bob@gmail.example")), "gmail");
        AppDataUtils.storeAccessToken(main, "Bearer expired", "gmail" + EMAIL);
        AppDataUtils.storeRefreshToken(main, "refresh-" + EMAIL, "gmail" + EMAIL);
        // Three messages listed show that the renewed token was used.
        waitForCount(inbox(R.id.recyclerGmail, EMAIL), 3);

        // The second account gets an expired token but no refresh token, so the token cannot be
        // renewed.
        AppDataUtils.storeAccessToken(main, "Bearer expired", "gmail" + "bob@gmail.example");
        RecyclerView other = inbox(R.id.recyclerGmail, "bob@gmail.example");
        // opened waits past any permission request until a real activity starts.
        Activity services = opened((Activity) other.getContext());
        assertEquals(AddEmailListActivity.class, services.getClass());
    }

    /**
     * A file type the portal does not print is named in the error while the rest is printed; left
     * out, the print goes through.
     */
    @Test
    public void anUnsupportedAttachmentIsReportedAndThePrintGoesThroughWithoutIt() throws Exception {
        providers.addMessage(GOOGLE, EMAIL, "Dan <dan@example.org>", "Holiday photos", "The photos, zipped.",
                Map.of("photos.zip", new byte[]{'P', 'K', 3, 4}));
        AppDataUtils.storeLoginEmail(main, new ArrayList<>(Arrays.asList(EMAIL)), "gmail");
        // A token issued by the provider server lets the inbox load without a sign-in.
        AppDataUtils.storeAccessToken(main, "Bearer " + ProviderServer.token(GOOGLE, EMAIL), "gmail" + EMAIL);
        RecyclerView messages = inbox(R.id.recyclerGmail, EMAIL);
        row(messages, R.id.inbox_title, "The photos, zipped.").performClick();

        Activity message = AppStart.next((Activity) messages.getContext());
        RecyclerView parts = message.findViewById(R.id.inbox_recycler_view);
        check(parts, R.id.title, "Message Body");
        check(parts, R.id.title, "photos.zip");
        View progress = message.findViewById(R.id.progress_bar);
        AppStart.waitFor(() -> progress.getVisibility() == View.GONE);
        message.findViewById(R.id.submit_text_view).performClick();
        // The error names the refused file.
        AppStart.waitFor(() -> "[photos.zip] The file could not be uploaded for printing.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(message.isFinishing());
        // The body was uploaded despite the error, and the screen stayed open.
        assertEquals(Set.of("lecture-notes.pdf", "email_body.pdf"), pending());

        ((CheckBox) row(parts, R.id.title, "photos.zip").findViewById(R.id.check_box)).setChecked(false);
        // With the zip unticked, the submit succeeds and the screen closes.
        message.findViewById(R.id.submit_text_view).performClick();
        AppStart.waitFor(message::isFinishing);
    }
}
