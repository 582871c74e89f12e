/*
 * Drives the job details screen against a local print server that each test starts and that is
 * signed in for a PPL user. Most tests reach the screen through zurich, which searches for Zurich
 * and opens the first fully supported result. They then send the job through print, which clicks
 * upload, answers any disclaimer and returns a job id. Assertions compare the screen, the
 * notifications and the app's job list with what the server recorded: the job's status, the
 * uploaded bytes and cancellations. tearDown stops the app's services before the server they talk
 * to.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import hosts.printservice.PrintServer;

import static com.ralrolor.eprint.ppl.client.PrintStart.file;
import static com.ralrolor.eprint.ppl.client.PrintStart.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending files to a service as a job, and the screens that follow the job to its end. */
@RunWith(AppTestRunner.class)
public class JobDetailsJobsTest {

    /**
     * A new server for each test: setUp starts it and tearDown stops it.
     */
    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before printServiceUser registers the PPL user with it.
        server = new PrintServer(0);
        server.start();
        AppStart.printServiceUser(server, "PPL", "ann@example.com");
    }

    @After
    public void tearDown() {
        // The services stop first, so no sync or upload is still under way when the server goes
        // away.
        AppStart.stopServices();
        server.stop();
    }

    @Test
    public void printSendsTheFileAndTheJobEndsReadyToCollect() throws Exception {
        PrintStart.dashboard();
        JobDetails details = zurich(file("notes.txt", 8));
        String id = print(details, false);

        // Both conditions sit in one wait, so the test goes on only once the server's status and
        // the screen's status agree.
        AppStart.waitFor(() -> server.jobStatus(id) == PrintServer.READY && texts(details).contains("Ready to print\n"));
        // file("notes.txt", 8) gives an 8-byte file, and the server must hold exactly those bytes:
        // eight "a" characters.
        assertArrayEquals("aaaaaaaa".getBytes(), server.uploadedFile(id, "notes.txt"));
        assertTrue(texts(details), texts(details).contains("Release code:\n"));
    }

    @Test
    public void theNotificationOpensTheJobItsFilesAndItsMessages() throws Exception {
        PrintStart.dashboard();
        JobDetails details = zurich(file("notes.txt", 8));
        // The service's information screen is checked before printing: it shows the address and
        // phone of the Zurich result.
        details.findViewById(R.id.JobDetailsMoreInformation).performClick();
        Activity info = AppStart.next(details);
        assertTrue(texts(info), texts(info).contains("Limmatquai 2") && texts(info).contains("+41 44 200 00 01"));
        String id = print(details, false);

        NotificationManager notifications = (NotificationManager) AppStart.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] sent = new Notification[1];
        // Each poll runs the app's services and then scans every posted notification. The last one
        // whose text is "Your job was sent." is kept in a one-element array, because the lambda
        // cannot assign a local variable.
        AppStart.waitFor(() -> {
            AppStart.services();
            shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> "Your job was sent.".equals(shadowOf(n).getContentText())).forEach(n -> sent[0] = n);
            return sent[0] != null;
        });

        // A new JobDetails is started from the notification's own content intent, so the test
        // checks what that intent opens and not the screen that is already there.
        JobDetails job = AppStart.start(shadowOf(sent[0].contentIntent).getSavedIntent());
        AppStart.waitFor(() -> texts(job).contains("Ready to print\n"));
        job.findViewById(R.id.JobDetailsFilesView).performClick();
        Activity files = AppStart.next(job);
        assertTrue(texts(files), texts(files).contains("notes.txt"));
        job.findViewById(R.id.JobDetailsDoneStatusMore).performClick();
        Activity more = AppStart.next(job);
        assertTrue(texts(more), texts(more).contains("Printed"));
        // The intent that reopened the job carries the same id that print returned, under the
        // extra "job".
        assertEquals(id, job.getIntent().getStringExtra("job"));
    }

    /** The job processor the app starts puts itself in the foreground under a notification with an icon. */
    @Test
    public void theJobProcessorRunsUnderANotificationWithAnIcon() {
        AppStart.services();
        NotificationManager notifications = (NotificationManager) AppStart.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 must have a small icon.
        assertNotNull(shadowOf(notifications).getNotification(1).getSmallIcon());
    }

    @Test
    public void cancelStopsTheJobTheProcessorHasNotSent() throws Exception {
        // The system has not started the app's services yet
        AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        // The sync must finish first, because zurich needs the synced directory data to show the
        // files' support.
        AppStart.waitFor(() -> ApplicationData.getInstance().isSynced());
        JobDetails details = zurich(file("notes.txt", 8));
        String id = print(details, false);

        // Cancel is clicked before any poll has run the services, so the processor has not
        // uploaded the file by then.
        details.findViewById(R.id.JobDetailsSubmittingCancelView).performClick();
        AppStart.waitFor(() -> server.jobStatus(id) == PrintServer.CANCELLED);
        // AppStart.services() runs inside this wait so the processor gets to act after the cancel;
        // the file must then never reach the server.
        AppStart.waitFor(() -> {
            AppStart.services();
            return texts(details).contains("Cancelled\n");
        });
        assertNull(server.uploadedFile(id, "notes.txt"));
    }

    @Test
    public void aDisclaimerAcceptedForGoodIsNotAskedAgain() throws Exception {
        PrintStart.dashboard();
        JobDetails details = zurich(file("notes.txt", 8));
        // The first upload click shows the disclaimer, and cancelling it must create no job.
        details.findViewById(R.id.JobDetailsUploadStatusView).performClick();
        PrintStart.dialog().cancel();
        assertTrue(ApplicationData.getInstance().getJobList().getJobs().isEmpty());

        // The first job accepts the disclaimer for good, so the second job's print finds no
        // disclaimer to answer. Two disclaimer dialogs in total, the cancelled one and this one,
        // prove that none was shown a third time.
        print(details, true);
        print(zurich(file("notes.txt", 8)), false);
        assertEquals(2, ApplicationData.getInstance().getJobList().getJobs().size());
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.JobDetailsDisclaimerAccetp) != null).count());
    }

    @Test
    public void filesTheServiceDoesNotTakeCannotBeSent() throws Exception {
        PrintStart.dashboard();
        // A file the service does not take hides the upload control, so nothing can be sent.
        JobDetails details = zurich(file("archive.zip", 8));
        assertTrue(texts(details), texts(details).contains("Not supported\nThis service can't print the selected files.\n"));
        assertEquals(View.GONE, details.findViewById(R.id.JobDetailsUploadStatusView).getVisibility());

        // Six files are one more than the limit of 5 that the screen states.
        File[] six = new File[6];
        for (int i = 0; i < six.length; i++) {
            six[i] = file("page" + i + ".txt", 8);
        }
        details = zurich(six);
        assertTrue(texts(details), texts(details).contains("Limit exceeded\nThis service accepts at most 5 files in one job.\n"));
        assertEquals(View.GONE, details.findViewById(R.id.JobDetailsUploadStatusView).getVisibility());
    }

    @Test
    public void ofAPartlySupportedSelectionOnlyTheSupportedFilesAreSent() throws Exception {
        PrintStart.dashboard();
        // The .exe file is dropped from the job: the server receives notes.txt and no setup.exe.
        JobDetails details = zurich(file("notes.txt", 8), file("setup.exe", 8));
        assertTrue(texts(details), texts(details).contains("Partially supported\n"));
        String id = print(details, false);

        AppStart.waitFor(() -> server.jobStatus(id) == PrintServer.READY);
        assertTrue(server.uploadedFile(id, "notes.txt") != null);
        assertNull(server.uploadedFile(id, "setup.exe"));
    }

    @Test
    public void aJobTheServiceRefusesEndsDenied() throws Exception {
        PrintStart.dashboard();
        // 3.5 MB each: the app counts whole MB (9 of 10), the service the bytes
        JobDetails details = zurich(file("a.txt", 3584 << 10), file("b.txt", 3584 << 10), file("c.txt", 3584 << 10));
        String id = print(details, false);

        AppStart.waitFor(() -> server.jobStatus(id) == PrintServer.DENIED && texts(details).contains("Denied\n"));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the enterprise stand-in's HTTPS runs on the JDK's own TLS
    public void aCompanyServiceOpenedWithoutFilesSaysTheyCannotBePrinted() throws Exception {
        // The enterprise account is signed in next to the PPL one. Service "21" of directory "2"
        // is then opened with no files.
        AppStart.printServiceUser(server, "ENTERPRISE", "eve@corp.example");
        PrintStart.dashboard();
        // As DirectorySearch opens a service when it holds no files
        JobDetails details = AppStart.start(new Intent(AppStart.context(), JobDetails.class)
                .putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.SERVICE)
                .putExtra("ePrint_ServiceId", "21").putExtra("ePrint_DirectoryId", "2"));
        assertEquals(details.getString(R.string.directorysearch_invalid_printabledata), AppStart.shownMessage());
    }

    @Test
    public void aProviderOpenedWithoutFilesShowsItsDirectory() throws Exception {
        PrintStart.dashboard();
        // As DirectorySearch opens a provider when it holds no files
        JobDetails details = AppStart.start(new Intent(AppStart.context(), JobDetails.class)
                .putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.DIRECTORY).putExtra("ePrint_DirectoryId", "1"));
        assertTrue(texts(details), texts(details).contains("Public print locations\n"));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the enterprise stand-in's HTTPS runs on the JDK's own TLS
    public void aJobRefusedAsUnauthorizedWhileAnotherAccountStaysSignedInSaysSo() throws Exception {
        // The screen is opened while only the PPL user is signed in. The enterprise account is
        // added and the PPL user disabled afterwards, so creating the job fails with an
        // authorization error.
        PrintStart.dashboard();
        JobDetails details = zurich(file("notes.txt", 8));
        AppStart.printServiceUser(server, "ENTERPRISE", "eve@corp.example");
        server.disableUser("ann@example.com");
        details.findViewById(R.id.JobDetailsUploadStatusView).performClick();
        // The disclaimer is accepted with its checkbox left as it is.
        PrintStart.dialog().findViewById(R.id.JobDetailsDisclaimerAccetp).performClick();

        AppStart.waitFor(() -> AppStart.shownMessage() != null);
        assertTrue(AppStart.shownMessage(), AppStart.shownMessage().startsWith(details.getString(R.string.printerdetails_job_creation_error)));
        // After the failure the screen must leave its orientation unlocked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, details.getRequestedOrientation());
    }

    /**
     * The details of the service that a search for "Zurich" finds, with the files to print, once the
     * screen has drawn the files' support from the synced data (it unlocks its orientation then).
     */
    private JobDetails zurich(File... files) throws Exception {
        // The search opens with the given files, and the first row of the fully supported list is
        // clicked once its adapter is set.
        DirectorySearch search = PrintStart.print(files);
        PrintStart.find(search, "Zurich");
        ListView list = search.findViewById(R.id.DirectorySearchListFullSupported);
        AppStart.waitFor(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(0);
        JobDetails details = AppStart.next(search);
        // The screen unlocks its orientation only after it has drawn the files' support, so this
        // wait makes sure the screen is fully set up before the caller acts.
        AppStart.waitFor(() -> texts(details).contains("Hotel Bellevue Business Center\n")
                && details.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return details;
    }

    /**
     * Print, the disclaimer accepted (for good, or for this job) when it is asked; the job's id,
     * once the screen shows the job (its submitting or its done panel). The job is listed on the
     * creation's thread, before the screen takes it.
     */
    private String print(JobDetails details, boolean forGood) {
        // The job list is read before the click, so the wait can tell when the new job has been
        // added.
        List<Job> jobs = ApplicationData.getInstance().getJobList().getJobs();
        int before = jobs.size();
        details.findViewById(R.id.JobDetailsUploadStatusView).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        // The disclaimer is answered only if the latest dialog is showing and holds the accept
        // button. After an acceptance for good no dialog appears, and this check avoids clicking
        // an older dialog.
        if (disclaimer != null && disclaimer.isShowing() && disclaimer.findViewById(R.id.JobDetailsDisclaimerAccetp) != null) {
            ((CheckBox) disclaimer.findViewById(R.id.JobDetailsDisclaimerCheckBox)).setChecked(forGood);
            disclaimer.findViewById(R.id.JobDetailsDisclaimerAccetp).performClick();
        }
        // The wait needs both the new list entry and a visible job panel, since the job is listed
        // on another thread before the screen shows it.
        AppStart.waitFor(() -> jobs.size() > before && (details.findViewById(R.id.JobDetailsStatusJobSubmitting).isShown()
                || details.findViewById(R.id.JobDetailsStatusJobComplete).isShown()));
        // The id is read from index 0 of the job list.
        return jobs.get(0).getId();
    }
}
