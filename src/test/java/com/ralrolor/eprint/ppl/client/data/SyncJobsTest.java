/*
 * Tests the dashboard's sync against a local print server started for each test. In each test a
 * user is registered and the dashboard is opened, then the app's data is checked against what the
 * server holds. The enterprise test waits for the synced print options and sends a job with two
 * options changed, then reads the settings the server recorded. The PPL tests check that an
 * expired user tag is replaced while the sync goes on, and that a tag the server refuses signs the
 * user out.
 */
package com.ralrolor.eprint.ppl.client.data;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.activities.Authentication;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.activities.job.JobDetails;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import hosts.printservice.PrintServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The sync the dashboard runs, the print settings it asks for, and the user tag rules it meets. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the enterprise stand-in's HTTPS runs on the JDK's own TLS
public class SyncJobsTest {

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        server = new PrintServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        server.stop();
    }

    @Test
    public void theSyncBringsTheEnterprisePrintSettingsThatAJobIsSentWith() throws Exception {
        AppStart.printServiceUser(server, "ENTERPRISE", "eve@corp.example");
        PrintStart.located();
        PrintStart.dashboard();
        // Directory "2" is the enterprise directory. Its print options arrive only once the app's
        // services have run, so each poll runs them.
        Directory enterprise = ApplicationData.getInstance().getDirectoryList().get("2");
        AppStart.waitFor(() -> {
            AppStart.services();
            return enterprise.getPrintOptions() != null;
        });

        DirectorySearch search = PrintStart.print(PrintStart.file("report.pdf", 8));
        PrintStart.services();
        ListView nearby = search.findViewById(R.id.DirectorySearchListFullSupported);
        // Both services the search lists must be drawn before the first one is picked.
        AppStart.waitFor(() -> nearby.getChildCount() == 2);
        shadowOf(nearby).performItemClick(0);
        JobDetails details = AppStart.next(search);
        // The upload security info shows only once the screen has drawn the enterprise service's
        // details. Only then are the print options ready to change.
        AppStart.waitFor(() -> details.findViewById(R.id.upload_security_info).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.job_details_printop_container).getVisibility());
        // The more button brings up the color and page size choices, which are then set to black
        // and white and A4.
        details.findViewById(R.id.printop_btn_more).performClick();
        ((RadioGroup) details.findViewById(R.id.printop_color_radio)).check(R.id.printop_color_blacknwhite);
        ((RadioGroup) details.findViewById(R.id.printop_page_size_radio)).check(R.id.printop_page_size_a4);
        details.findViewById(R.id.JobDetailsUploadStatusView).performClick();

        AppStart.waitFor(() -> !ApplicationData.getInstance().getJobList().getJobs().isEmpty());
        String id = ApplicationData.getInstance().getJobList().getJobs().get(0).getId();
        // copies, black and white, quality, duplex, A4, orientation, collate
        assertEquals("2,1,0,2,2,0,1", server.jobSettings(id));
    }

    @Test
    public void anExpiredUserTagIsRenewedAndTheSyncGoesOn() throws Exception {
        AppStart.printServiceUser(server, "PPL", "ann@example.com");
        // The same ServerInfo object is read before and after the sync, so the sync must change
        // its tag on this object.
        ServerInfo ppl = ApplicationData.getInstance().getServerInfoByType("PPL");
        String expired = ppl.getUserTag();
        server.expireUserTag(expired);

        PrintStart.dashboard();
        assertNotNull(ApplicationData.getInstance().getDirectoryList().get("1"));
        assertNotEquals(expired, ppl.getUserTag());
        // After renewal the activation status is 1 and directory "1" has been synced.
        assertEquals(1, ppl.getActivationStatus());
    }

    @Test
    public void aUserTagTheServerRefusesEndsTheSignUp() throws Exception {
        AppStart.printServiceUser(server, "PPL", "ann@example.com");
        // the server no longer knows the tag stored on the device
        ApplicationData.getInstance().getServerInfoByType("PPL").setUserTag("0123456789abcdef");

        PrintStart.dashboard();
        // The refused tag leaves the PPL account signed out. A fresh dashboard then at once starts
        // the Authentication screen.
        assertFalse(ApplicationData.getInstance().isAuthenticatedPPL());
        Dashboard again = AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        assertEquals(Authentication.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
