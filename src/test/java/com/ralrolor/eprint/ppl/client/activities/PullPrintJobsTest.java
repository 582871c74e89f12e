/*
 * Exercises pull printing against a local AccessControlServer. The user signs in on the HPAC
 * screen, picks one of the held jobs, names a printer by typing it, tapping a tag, scanning, or
 * choosing a printer used before, and presses print. server.sent() records each release as user,
 * job, printer and a final flag. That flag is true only in the test that ticks the delete box,
 * which is also the only test where a held job then disappears. A fresh server is started for each
 * test and stopped after it.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.job.JobHistory;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;

import hosts.accesscontrol.AccessControlServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pull printing: the jobs the access-control server holds, released to a printer the user picks. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PullPrintJobsTest {

    /**
     * Holds each user's jobs and records every release, so assertions read what was sent from the
     * server instead of from the UI.
     */
    private AccessControlServer server;

    @Before
    public void setUp() throws Exception {
        server = AccessControlDevice.withServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aJobIsSentToATypedPrinterFromTheNfcDialog() throws Exception {
        Dashboard dashboard = AccessControlDevice.dashboard();
        AccessControlDevice.tap(dashboard, AccessControlDevice.printerTag("10.0.0.7", null));
        // With HPAC not yet enabled, a printer tag on the dashboard asks the user to enable it,
        // and the positive button opens HPAC.
        assertEquals(dashboard.getString(R.string.must_enable_hpac), AccessControlDevice.dialogText());
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        HPAC hpac = AppStart.next(dashboard);
        ListView jobs = AccessControlDevice.signIn(hpac, server.baseUrl(), "anna", "anna-pass", true);
        // The list is ordered as the server holds the jobs: the report first and the spreadsheet
        // third.
        assertEquals(0, AppStart.position(jobs, "Quarterly report.pdf"));
        assertEquals(2, AppStart.position(jobs, "Travel expenses.xlsx"));

        AppStart.tap(jobs, "Team photo.jpg");
        typePrinter(hpac, "10.0.0.7");
        assertEquals("Team photo.jpg", ((TextView) hpac.findViewById(R.id.hpac_selected_file).findViewById(R.id.first_line)).getText().toString());
        hpac.findViewById(R.id.hpac_print_button).performClick();
        AppStart.waitFor(() -> hpac.findViewById(R.id.hpac_done).getVisibility() == View.VISIBLE);
        // The delete box was left unticked, so the final flag is false and the server still holds
        // three jobs for anna.
        assertEquals(Arrays.asList(new AccessControlServer.Sent("anna", "Team photo.jpg", "10.0.0.7", false)), server.sent());
        assertEquals(3, server.heldJobs("anna").size());
    }

    @Test
    public void aRememberedUserPrintsToATappedPrinterAndDeletesTheJob() throws Exception {
        AccessControlDevice.signedIn(server, "ben", "ben-pass");
        Activity history = AppStart.start(new Intent(AppStart.context(), JobHistory.class));
        history.findViewById(R.id.hpac_printouts).performClick();
        HPAC hpac = AppStart.next(history);
        ListView jobs = hpac.findViewById(R.id.hpac_joblist);
        // The list loads in the background; ben has two held jobs, and the test waits until both
        // are shown.
        AppStart.waitFor(() -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 2);

        AppStart.tap(jobs, "Floor plan.pdf");
        AccessControlDevice.tap(hpac, AccessControlDevice.printerTag("10.0.0.8", null));
        ((CheckBox) hpac.findViewById(R.id.hpac_delete_checkbox)).setChecked(true);
        hpac.findViewById(R.id.hpac_print_button).performClick();
        // With the delete box ticked, the release carries true. After returning to the list, only
        // one job is left, the one not printed.
        AppStart.waitFor(() -> !server.sent().isEmpty());
        assertEquals(new AccessControlServer.Sent("ben", "Floor plan.pdf", "10.0.0.8", true), server.sent().get(0));
        AppStart.waitFor(() -> hpac.findViewById(R.id.hpac_done).getVisibility() == View.VISIBLE);
        hpac.onBackPressed();
        AppStart.waitFor(() -> jobs.getAdapter().getCount() == 1);
        assertEquals(0, AppStart.position(jobs, "Q&A notes.docx"));
    }

    @Test
    public void aScannedPrinterIsKeptAmongTheUsedPrinters() throws Exception {
        HPAC hpac = AppStart.start(new Intent(AppStart.context(), HPAC.class));
        // Signed in with false as the last argument; the check further down shows no HPAC username
        // is stored afterwards.
        ListView jobs = AccessControlDevice.signIn(hpac, server.baseUrl(), "anna", "anna-pass", false);
        AppStart.tap(jobs, "Quarterly report.pdf");
        hpac.findViewById(R.id.scanner).performClick();
        Intent scan = shadowOf(hpac).getNextStartedActivityForResult().intent;
        assertEquals("com.hp.hpac.SCAN", scan.getAction());
        shadowOf(hpac).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 10.0.0.9 "));
        hpac.findViewById(R.id.hpac_print_button).performClick();
        AppStart.waitFor(() -> hpac.findViewById(R.id.hpac_done).getVisibility() == View.VISIBLE);

        hpac.onBackPressed();
        AppStart.tap(jobs, "Travel expenses.xlsx");
        // The scanned printer is kept in the printer list, so the second job can be sent by
        // choosing it there without scanning again.
        AppStart.tap(hpac.findViewById(R.id.hpac_printer_list), "10.0.0.9");
        hpac.findViewById(R.id.hpac_print_button).performClick();
        AppStart.waitFor(() -> server.sent().size() == 2);
        assertEquals(new AccessControlServer.Sent("anna", "Travel expenses.xlsx", "10.0.0.9", false), server.sent().get(1));
        assertNull(ApplicationData.getInstance().getApplicationSettings().getHPACUsername());

        hpac.onBackPressed();
        AppStart.tap(jobs, "Quarterly report.pdf");
        // Clearing printers empties the stored list and shows the no-shortcuts view.
        shadowOf(hpac).clickMenuItem(R.id.hpac_clear_printers);
        assertEquals(View.VISIBLE, hpac.findViewById(R.id.hpac_no_shortcuts).getVisibility());
        assertTrue(ApplicationData.getInstance().getApplicationSettings().getHPACPrinterList().isEmpty());
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        HPAC hpac = AppStart.start(new Intent(AppStart.context(), HPAC.class));
        ((EditText) hpac.findViewById(R.id.hpac_server_address_input)).setText("https://bad host");
        hpac.findViewById(R.id.settings_btn_hpac_activate).performClick();
        assertEquals(hpac.getString(R.string.server_invalid), AccessControlDevice.dialogText());

        // A wrong password shows the bad-login dialog and leaves the user not logged in.
        AccessControlDevice.signIn(hpac, server.baseUrl(), "anna", "wrong", true);
        assertEquals(hpac.getString(R.string.bad_login), AccessControlDevice.dialogText());
        assertFalse(ApplicationData.getInstance().getApplicationSettings().isHPACLogged());

        ListView jobs = AccessControlDevice.signIn(hpac, server.baseUrl(), "anna", "anna-pass", true);
        AppStart.tap(jobs, "Quarterly report.pdf");
        // Rejected because 300 is outside the 0 to 255 range of an IPv4 octet.
        typePrinter(hpac, "10.0.0.300");
        assertEquals(hpac.getString(R.string.invalid_ip), AccessControlDevice.dialogText());
    }

    /**
     * Types an address into the printer field and sends the done editor action, which is what
     * submits it.
     */
    private static void typePrinter(HPAC hpac, String address) {
        EditText printer = hpac.findViewById(R.id.printer_ip);
        printer.setText(address);
        printer.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
