/*
 * Robolectric tests that follow a shared file to a service's job details and check how the app
 * reacts to that service's HTTPS connection. Before each test, setUp starts a PrintServer and
 * signs in an ENTERPRISE user on it, and tearDown stops the app's services and then the server.
 * The helper details() walks the dashboard, the file share and the service list, so each test
 * begins on a JobDetails screen whose SSL check is under way. One test changes the address of
 * device "21" before that walk and follows the SSLPrompt it leads to; the other opens the security
 * information from the banner.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.activities.job.JobDetails;
import com.ralrolor.eprint.ppl.client.util.SecurityMoreInfoActivity;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import hosts.printservice.PrintServer;

import static com.ralrolor.eprint.ppl.client.PrintStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SSL check of an enterprise service before files are sent to it. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the enterprise stand-in's HTTPS runs on the JDK's own TLS
public class SslCheckJobsTest {

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        // Built with port 0, like the Printer in the tap-to-sign-in tests, whose port is then read
        // back rather than fixed in the test.
        server = new PrintServer(0);
        server.start();
        AppStart.printServiceUser(server, "ENTERPRISE", "eve@corp.example");
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        server.stop();
    }

    @Test
    public void aServiceWhoseCertificateDoesNotNameItsAddressIsRefused() throws Exception {
        // 127.0.0.1 in IPv6, a name that the certificate does not carry
        server.setDeviceHost("21", server.enterpriseUrl().replace("127.0.0.1", "[::ffff:127.0.0.1]") + "/gd");
        // The screen is opened only after the host is changed, so its check runs against the IPv6
        // address.
        JobDetails details = details();

        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] check = new Intent[1];
        AppStart.waitFor(() -> {
            // Drains every activity started for a result until none is left, keeping the last one
            // aimed at SSLPrompt; other started activities are skipped.
            for (IntentForResult started; (started = shadowOf(details).getNextStartedActivityForResult()) != null; ) {
                if (started.intent.getComponent().getClassName().equals(SSLPrompt.class.getName())) {
                    check[0] = started.intent;
                }
            }
            return check[0] != null;
        });
        // The prompt is started by hand from the captured intent, since the started activity is
        // only recorded and not launched.
        SSLPrompt prompt = AppStart.start(check[0]);
        assertTrue(texts(prompt), texts(prompt).contains("Connection refused\n"));
        prompt.findViewById(R.id.block_cancel_button).performClick();
        // The prompt's code and data go back to details as its result, as the system would deliver
        // them; after the cancel button, details finishes.
        shadowOf(details).receiveResult(check[0], shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        assertTrue(details.isFinishing());
    }

    @Test
    public void detailsUnderTheNotSecureBannerOpenTheSecurityInformation() throws Exception {
        JobDetails details = details();
        View banner = details.findViewById(R.id.upload_security_info);
        // The banner becomes visible only after the check has run, so the test waits for it.
        AppStart.waitFor(() -> banner.getVisibility() == View.VISIBLE);

        banner.findViewById(R.id.jobdetails_btn_security_info).performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        // The intent is resolved through the package manager, so the test finds the activity that
        // would answer it.
        ResolveInfo answers = details.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SecurityMoreInfoActivity.class.getName(), answers.activityInfo.name);
        // The security status travels as a serializable SslType extra; here it is
        // https_self_signed.
        assertEquals(SslType.https_self_signed, started.getSerializableExtra("com.ralrolor.eprint.ppl.client.EXTRAS_SECURITY_STATUS"));
        // The resolved package and class are set on the intent before it is started.
        SecurityMoreInfoActivity info = AppStart.start(started.setClassName(answers.activityInfo.packageName, answers.activityInfo.name));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ctn_warning).getVisibility());
    }

    /** A file sent from another app, to the first nearby service: its details, the SSL check under way. */
    private JobDetails details() throws Exception {
        PrintStart.located();
        PrintStart.dashboard();
        DirectorySearch search = PrintStart.print(PrintStart.file("report.pdf", 8));
        PrintStart.services();
        ListView nearby = search.findViewById(R.id.DirectorySearchListFullSupported);
        // The nearby list fills asynchronously; two rows mean the services have arrived.
        AppStart.waitFor(() -> nearby.getChildCount() == 2);
        shadowOf(nearby).performItemClick(0);
        // Returns the activity that the row click started from search.
        return AppStart.next(search);
    }
}
