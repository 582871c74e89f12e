/*
 * Follows an identity-server sign-in from the organization lookup to the main screen, with the
 * app's identity-server setting pointed at the portal server started for each test. Robolectric's
 * WebView loads nothing, so the tests post the login form themselves and hand the resulting
 * redirect to the screen's WebViewClient. That client reads the gid from the redirect and has it
 * validated before it starts the main screen. The tests cover a valid gid, a valid gid followed by
 * another parameter, and a gid the portal does not know.
 */
package com.ralrolor.mobileprint.view.activity;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in through the identity server's login page. */
@RunWith(AppTestRunner.class)
public class SSOLoginJobsTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        // commit writes synchronously, so the setting is in place before any screen reads it; the
        // first test checks that the loaded page starts with this address.
        PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit()
                .putString(SSOLoginActivity.IDENTITY_SERVER_SETTING, portal.identityUrl()).commit();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * The browser's part, which Robolectric's WebView leaves out: posts the login page's form with
     * its hidden fields (from the URL the screen loaded); returns the address it redirects to.
     */
    private static String submitLoginPage(String pageUrl, String user, String password) throws Exception {
        // The form is posted to the page's address without its query, and the query itself becomes
        // the start of the body. For page?tenantId=3&a=b the body is
        // tenantId=3&a=b&userName=…&password=…. An address without '?' would make indexOf return
        // -1, and substring would then throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl.substring(0, pageUrl.indexOf('?'))).openConnection();
        // Redirects are not followed, so the Location header can be read and passed to the
        // WebView's client.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String form = pageUrl.substring(pageUrl.indexOf('?') + 1) + "&userName=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than a redirect means the login was refused, and the test stops here.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void signingInAtTheIdentityServerOpensTheMainScreen() throws Exception {
        SSOLoginActivity screen = AppStart.next(OrganizationJobsTest.find("northgate"));
        WebView web = screen.findViewById(R.id.sso_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The message argument prints the loaded address if the prefix does not match.
        assertTrue(page, page.startsWith(portal.identityUrl() + "account/loginexternal?tenantId=3&"));
        String back = submitLoginPage(page, "dave", "dave-secret");
        // This does what a real WebView would do when it met the redirect.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(UserMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The stored e-mail and token show that the sign-in answer was saved before the main
        // screen started.
        assertEquals("dave@northgate.example", StorageImpl.getInstance(screen).getUserEmail());
        assertNotNull(StorageImpl.getInstance(screen).getAuthToken());
    }

    @Test
    public void aGidFollowedByOtherParametersStillSignsIn() throws Exception {
        SSOLoginActivity screen = AppStart.next(OrganizationJobsTest.find("northgate"));
        WebView web = screen.findViewById(R.id.sso_webview);
        String back = submitLoginPage(shadowOf(web).getLastLoadedUrl(), "dave", "dave-secret");
        // Appending another parameter checks that a parameter after gid does not spoil the value
        // read for it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back + "&lang=en");
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(UserMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownGidSignsNobodyIn() throws Exception {
        SSOLoginActivity screen = AppStart.next(OrganizationJobsTest.find("northgate"));
        WebView web = screen.findViewById(R.id.sso_webview);
        // A gid the portal does not know; nothing visible happens, so the test has no direct
        // result to wait for.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://idp.printservice.example/portal/#/login/external?errStatus=0&gid=abc123");
        // the validation runs on AsyncTask's serial executor: a task queued after it ends after it
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute();
        AppStart.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        // Because they are checked after the queued task has ended, these nulls mean the
        // validation refused the gid, not that it had not yet run.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(StorageImpl.getInstance(screen).getAuthToken());
    }
}
