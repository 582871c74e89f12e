package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.view.fragments.AddFilesFragment;

import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hosts.docserver.DocServer;
import hosts.portal.PortalServer;
import hosts.providers.ProviderServer;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cloud and mail tests share: the providers' stand-in, the portal replacement serving its
 * Box and Microsoft accounts, and the document cloud (which the Add files and Me tabs ask for its
 * accounts), with the app's settings pointing at them; alice signed in and the app started on the
 * Add files tab;
 * the browser's part of a provider sign-in, and finding rows and tabs on the screens.
 */
abstract class ProviderJobs {

    protected PortalServer portal;
    protected ProviderServer providers;
    private DocServer documents;
    protected Activity main;
    /** The Add files tab's view. */
    protected View tab;

    @Before
    public void setUp() throws Exception {
        providers = new ProviderServer(0);
        providers.start();
        portal = AppStart.portal(providers);
        documents = AppStart.documentCloud();
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit();
        for (String provider : new String[]{"google", "dropbox", "microsoft", "box"}) {
            settings.putString("authorize_url_" + provider, providers.authorizeUrl(provider));
        }
        settings.putString("api_url_google", providers.apiUrl("google"))
                .putString("api_url_dropbox", providers.apiUrl("dropbox"))
                .putString("api_url_outlook", providers.apiUrl("microsoft"))
                .commit();
        AppStart.signedIn("alice", "alice-secret", "acme");
        main = AppStart.fromLauncher();
        main.findViewById(R.id.navigation_add_files).performClick();
        tab = tab(AddFilesFragment.class);
    }

    @After
    public void tearDown() {
        providers.stop();
        documents.stop();
        portal.stop();
    }

    /**
     * The browser's part of the sign-in screen: it loads the authorization page, the user types
     * the e-mail and allows (or denies), and the page's redirect goes to the screen's WebViewClient.
     */
    static void signIn(Activity loadMailUrl, String email, boolean allow) throws Exception {
        WebView webView = loadMailUrl.findViewById(R.id.add_account_oauth_authorization_webview);
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder form = new StringBuilder("action=" + (allow ? "allow" : "deny") + "&email=" + URLEncoder.encode(email, "UTF-8"));
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) page.openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, post.getHeaderField("Location"));
    }

    /**
     * Links a provider from a screen whose tap opened the connect screen: its button, the
     * provider's sign-in allowed, and the connect screen back on top closes itself.
     */
    static void link(Activity from, String email) throws Exception {
        Activity connect = AppStart.next(from);
        connect.findViewById(R.id.plugins_login_button).performClick();
        Activity signIn = AppStart.next(connect);
        signIn(signIn, email, true);
        AppStart.waitFor(signIn::isFinishing);
        AppStart.coveredAndUncovered(connect);
        assertTrue(connect.isFinishing());
    }

    /**
     * The screen the activity starts once a network answer has come (the main screen's location
     * permission request, a system window, is not one).
     */
    static <T extends Activity> T opened(Activity from) throws Exception {
        AppStart.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                && shadowOf(from).peekNextStartedActivity().getComponent() != null);
        return AppStart.next(from);
    }

    /** Waits until the provider client's calls have been answered, also those the screen does not show. */
    static void answered(Retrofit client) {
        AppStart.waitFor(() -> ((OkHttpClient) client.callFactory()).dispatcher().runningCallsCount() == 0);
    }

    /** Ticks the check box of the list's row showing that text. */
    static void check(RecyclerView list, int textId, String text) {
        ((CheckBox) row(list, textId, text).findViewById(R.id.check_box)).setChecked(true);
    }

    /** The view of the main screen's tab fragment of that type (the Me tab's is in a container). */
    protected View tab(Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment inner : fragment.getChildFragmentManager().getFragments()) {
                fragment = type.isInstance(inner) ? inner : fragment;
            }
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of the list whose view of that id shows the text, once the list shows it. */
    static View row(RecyclerView list, int textId, String text) {
        View[] found = new View[1];
        AppStart.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                if (view != null && view.getText().toString().equals(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
