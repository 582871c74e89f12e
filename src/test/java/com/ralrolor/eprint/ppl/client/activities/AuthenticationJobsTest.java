/*
 * Drives the legacy Authentication screen end to end against a local PrintServer that hands out
 * activation codes, records the mails it sends and serves an enterprise HTTPS address. Each test
 * opens the screen through the Dashboard or the enterprise link and waits out the user tag check
 * the screen starts with. It then fills the ViewFlipper's forms through the helpers at the bottom
 * and asserts the shown child, the shown message and the ServerInfo or settings left behind. The
 * helpers must run in the screen's order: requestCode waits for the ACTIVATE child before activate
 * types a code.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.ralrolor.epe.security.network.SslType;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;
import com.ralrolor.eprint.ppl.client.activities.AbstractAuthentication.Screen;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;

import hosts.DeviceKeyStore;
import hosts.printservice.PrintServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activating the print services of the legacy client against the print service replacement: the
 * public service from the dashboard, an enterprise server from its link with the server's SSL
 * check, the silent enrolment of an enterprise server set up for it, and what goes wrong.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the enterprise stand-in's HTTPS runs on the JDK's own TLS
public class AuthenticationJobsTest {

    /**
     * Both the codes and the recorded mails are keyed by this address, so
     * print.activationCode(EMAIL) and print.mails(EMAIL) read exactly what requestCode caused.
     */
    private static final String EMAIL = "ann@example.com";

    private PrintServer print;
    private ApplicationData data;
    private ApplicationSettings settings;

    @Before
    public void setUp() throws Exception {
        DeviceKeyStore.install();
        // Port 0 lets the server take a free port, which baseUrl() and enterpriseUrl() then carry,
        // so every address the tests use is read from the server and never fixed.
        print = new PrintServer(0);
        print.start();
        data = ApplicationData.getInstance();
        settings = data.getApplicationSettings();
        // The public service entry is pointed at the local server before any screen starts, and
        // the accepted terms keep the dashboard from opening the terms screen ahead of
        // authentication.
        settings.getServerInfoByType("PPL").setBaseURL(print.baseUrl());
        settings.setTermsOfUserAccepted(true);
    }

    @After
    public void tearDown() {
        // Services that a test started with AppStart.services() are stopped before the server they
        // talk to goes away.
        AppStart.stopServices();
        print.stop();
    }

    @Test
    public void theDashboardAsksANewUserToActivateThePublicServiceWithTheMailedCode() throws Exception {
        Dashboard dashboard = AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        // A user without an activated tag gets Authentication as the dashboard's next activity,
        // and checked waits for its first check before the flipper is read.
        Authentication authentication = AppStart.next(dashboard);
        checked(authentication);
        assertEquals(Screen.REQUEST_ACTIVATION.getValue(), shown(authentication));

        requestCode(authentication);
        // The server keeps every mail it sent, so a list holding one message with the generated
        // code shows that exactly one request reached it.
        String code = print.activationCode(EMAIL);
        assertEquals(Collections.singletonList("Your activation code is " + code), print.mails(EMAIL));
        activate(authentication, code);
        AppStart.waitFor(authentication::isFinishing);
        assertEquals(authentication.getString(R.string.authentication_request_activation_success), ShadowToast.getTextOfLatestToast());
        assertTrue(data.isAuthenticatedPPL());

        // Home again, the activated user tag syncs the public directory.
        AppStart.next(authentication);
        AppStart.waitFor(() -> data.getDirectoryList().getFromType(Directory.TYPE_PARTNER) != null);
    }

    @Test
    public void anEnterpriseServerIsAddedAfterItsSslCheckAndAWrongCodeShowsTheError() throws Exception {
        Authentication authentication = enterpriseLink();
        assertEquals(Screen.ADDENTERPRISE.getValue(), shown(authentication));
        // The typed address becomes the enterprise base URL with "/gd" appended, and the stored
        // SSL type records that the server's certificate is self-signed.
        addServer(authentication, print.enterpriseUrl());
        AppStart.waitFor(() -> shown(authentication) == Screen.REQUEST_ACTIVATION.getValue());
        assertEquals(SslType.https_self_signed, settings.getEnterpriseSslType());
        assertEquals(print.enterpriseUrl() + "/gd", data.getServerInfoByType("ENTERPRISE").getBaseURL());

        requestCode(authentication);
        // After a wrong code and the dismissed error, the flipper stays on ACTIVATE, so the right
        // code is typed on the same form without asking for another mail.
        activate(authentication, "wrong");
        AppStart.waitFor(() -> !authentication.progressDialog.isShowing());
        assertEquals(authentication.getString(R.string.authentication_request_activation_invalid_code), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        assertEquals(Screen.ACTIVATE.getValue(), shown(authentication));

        activate(authentication, print.activationCode(EMAIL));
        AppStart.waitFor(authentication::isFinishing);
        assertTrue(data.isAuthenticatedEnterprise());
        assertTrue(settings.isButtonEnableEnterprise());
    }

    @Test
    public void aCertificateThatDoesNotNameTheAddressBlocksTheServer() throws Exception {
        Authentication authentication = enterpriseLink();
        // 127.0.0.1 in IPv6, a name that the certificate does not carry
        addServer(authentication, print.enterpriseUrl().replace("127.0.0.1", "[::ffff:127.0.0.1]"));
        // A one-element array lets the waitFor lambda keep the intent it found, since a lambda may
        // only capture effectively final locals.
        IntentForResult[] check = new IntentForResult[1];
        AppStart.waitFor(() -> (check[0] = shadowOf(authentication).getNextStartedActivityForResult()) != null);
        // The prompt the screen asked for is started by the test itself, and its block result is
        // fed back with receiveResult, as the system would do for startActivityForResult.
        SSLPrompt prompt = AppStart.start(check[0].intent);
        prompt.findViewById(R.id.block_cancel_button).performClick();
        shadowOf(authentication).receiveResult(check[0].intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        // Blocking sends the screen back to the address form and stores no enterprise server info.
        assertEquals(Screen.ADDENTERPRISE.getValue(), shown(authentication));
        assertNull(data.getServerInfoByType("ENTERPRISE"));
    }

    @Test
    public void anEnterpriseServerSetUpForSilentEnrolmentEnrolsWithoutACodeAndAnUnknownTokenDoesNot() throws Exception {
        // The first round uses a token the server does not know: once the services run, the status
        // turns NOK and the screen stays open. Its services are stopped so that the second round
        // starts them afresh.
        ServerInfo enterprise = managedEnterprise("unknown-token");
        Authentication refused = enterpriseLink();
        checked(refused);
        AppStart.services();
        AppStart.waitFor(() -> enterprise.getActivationStatus() == ServerInfo.ACTIVATION_STATUS_NOK);
        assertFalse(refused.isFinishing());
        AppStart.stopServices();

        managedEnterprise("managed-token");
        // With the token trusted by the server, enrolment finishes the screen, and the empty mail
        // list shows that no activation code was sent.
        print.trustToken("managed-token");
        Authentication authentication = enterpriseLink();
        checked(authentication);
        AppStart.services();
        AppStart.waitFor(authentication::isFinishing);
        assertEquals(ServerInfo.ACTIVATION_STATUS_OK, data.getServerInfoByType("ENTERPRISE").getActivationStatus());
        assertTrue(print.mails(EMAIL).isEmpty());
    }

    @Test
    public void theFormsRefuseAMalformedAddressAndAnEmptyCode() throws Exception {
        Authentication authentication = AppStart.next(AppStart.start(new Intent(AppStart.context(), Dashboard.class)));
        checked(authentication);
        ((EditText) authentication.findViewById(R.id.ed_email)).setText("ann.example.com");
        authentication.findViewById(R.id.authentication_request_code).performClick();
        assertEquals(authentication.getString(R.string.authentication_invalid_email), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        assertTrue(print.mails("ann.example.com").isEmpty());

        // The code field is still empty here, which gives the empty code message.
        authentication.findViewById(R.id.authentication_activate).performClick();
        assertEquals(authentication.getString(R.string.authentication_code_empty), AppStart.shownMessage());
    }

    @Test
    public void aServerThatDoesNotAnswerEndsThePublicActivationAndAsksForAnotherEnterpriseAddress() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        settings.getServerInfoByType("PPL").setBaseURL("http://127.0.0.1:" + closed);
        Authentication authentication = AppStart.next(AppStart.start(new Intent(AppStart.context(), Dashboard.class)));
        checked(authentication);
        assertEquals(authentication.getString(R.string.authentication_requestusertag_fail), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        // For the public service, dismissing the failure finishes the screen and leaves the PPL
        // button off.
        assertTrue(authentication.isFinishing());
        assertFalse(settings.isButtonEnablePPL());

        Authentication enterprise = enterpriseLink();
        addServer(enterprise, "http://127.0.0.1:" + closed);
        // The enterprise failure comes after the add click has run in the background, so the test
        // waits for its own message, and the form then stays on the address so that another one
        // can be typed.
        AppStart.waitFor(() -> enterprise.getString(R.string.authentication_requestusertag_fail_enterprise).equals(AppStart.shownMessage()));
        AppStart.press(BUTTON_POSITIVE);
        assertEquals(Screen.ADDENTERPRISE.getValue(), shown(enterprise));
    }

    @Test
    public void aDisabledEnterpriseUserIsToldSoAndNotActivated() throws Exception {
        Authentication authentication = enterpriseLink();
        addServer(authentication, print.enterpriseUrl());
        AppStart.waitFor(() -> shown(authentication) == Screen.REQUEST_ACTIVATION.getValue());
        requestCode(authentication);
        // The user is disabled after the code was mailed, so the code is valid but the activation
        // is refused.
        print.disableUser(EMAIL);

        activate(authentication, print.activationCode(EMAIL));
        AppStart.waitFor(() -> !authentication.progressDialog.isShowing());
        assertEquals(authentication.getString(R.string.user_not_authorized), AppStart.shownMessage());
        AppStart.press(BUTTON_POSITIVE);
        assertTrue(authentication.isFinishing());
        assertFalse(data.isAuthenticatedEnterprise());
    }

    /** The authentication the enterprise's link opens (the activation link filter of the app). */
    private static Authentication enterpriseLink() throws Exception {
        // The link is resolved through the package manager to the activity whose filter takes it,
        // then started by that class name; the tests expect dir=ENTERPRISE to open the screen on
        // the address form.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("eprint://com.ralrolor.eprint/?dir=ENTERPRISE"));
        link.setClassName(AppStart.context(), AppStart.context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return AppStart.start(link);
    }

    /** Earlier, the device's management set up the enterprise server, the user's e-mail and a token. */
    private ServerInfo managedEnterprise(String token) {
        // The server info and the saved SSL state are stored before the screen opens, so the
        // silent enrolment finds the address, e-mail, token and accepted certificate already in
        // place.
        ServerInfo enterprise = new ServerInfo();
        enterprise.setType("ENTERPRISE");
        enterprise.setBaseURL(print.enterpriseUrl() + "/gd");
        enterprise.setUserEmail(EMAIL);
        enterprise.setToken(token);
        data.updateServerInfo(enterprise);
        // its certificate trusted then
        settings.setEnterpriseSSLState(new ServerSslState(new Date(), SavedSslState.user_allowed_always));
        settings.setEnterpriseSslType(SslType.https_self_signed);
        return enterprise;
    }

    /** Waits for the user tag check the screen starts with. */
    private static void checked(Authentication authentication) {
        // progressDialog is read directly from the screen; if it never showed, the wait ends at
        // once.
        AppStart.waitFor(() -> !authentication.progressDialog.isShowing());
    }

    private static void addServer(Authentication authentication, String address) {
        ((EditText) authentication.findViewById(R.id.ed_servername)).setText(address);
        authentication.findViewById(R.id.authentication_add_server).performClick();
    }

    private void requestCode(Authentication authentication) {
        ((EditText) authentication.findViewById(R.id.ed_email)).setText(EMAIL);
        authentication.findViewById(R.id.authentication_request_code).performClick();
        AppStart.waitFor(() -> shown(authentication) == Screen.ACTIVATE.getValue());
    }

    private static void activate(Authentication authentication, String code) {
        ((EditText) authentication.findViewById(R.id.ed_code)).setText(code);
        authentication.findViewById(R.id.authentication_activate).performClick();
    }

    private static int shown(Authentication authentication) {
        // The index of the displayed child is compared with Screen values, so each Screen value
        // must match its child's position in the flipper.
        return ((ViewFlipper) authentication.findViewById(R.id.flipper)).getDisplayedChild();
    }
}
