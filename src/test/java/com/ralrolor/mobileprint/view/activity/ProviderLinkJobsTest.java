/*
 * Builds on the shared provider setup, where the user is signed in and the Add files tab is shown,
 * and drives the whole linking path. A tap opens the connect screen, whose button opens the
 * sign-in browser, and the base class's signIn passes that browser's redirect to the screen's
 * WebViewClient. One test links Box from the Me tab's switch and then unlinks it through the
 * confirmation dialog. The other declines at the provider, then replays a code the portal refuses,
 * and checks that nothing is stored.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import hosts.providers.ProviderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Linking a cloud provider from the Me tab's switch through the connect screen and the provider's
 * sign-in, and unlinking it there; a sign-in that the user declines or the portal refuses.
 */
@RunWith(AppTestRunner.class)
public class ProviderLinkJobsTest extends ProviderJobs {

    @Test
    public void theMeTabSwitchLinksBoxAndUnlinksIt() throws Exception {
        // The Me tab's view is taken before the tab is shown; the greeting confirms the fragment
        // has loaded the signed-in user.
        View me = tab(SettingsFragment.class);
        AppStart.waitFor(() -> ((TextView) me.findViewById(R.id.tvHeader)).getText().toString().equals("Hello, alice"));
        main.findViewById(R.id.navigation_me).performClick();
        // the document cloud's accounts, which set the switches too, have answered
        AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Switch box = me.findViewById(R.id.switchBox);
        box.performClick();
        // The switch's tap only starts the connect screen. Peek reads the provider id from that
        // intent without taking it, so link can still open the screen.
        assertEquals(122, shadowOf(main).peekNextStartedActivity().getIntExtra(ProviderConnectActivity.UNIQUE_PROVIDER_ID_KEY, 0));
        link(main, "alice@box.example");
        // The switch is asserted only after the main screen has been covered and uncovered, so
        // this check depends on the screen resuming.
        AppStart.coveredAndUncovered(main);
        assertTrue(box.isChecked());
        assertEquals("alice@box.example", AppDataUtils.getCloudLoginEmail(main, "box"));

        box.performClick();
        assertEquals("Do you want to unlink Box?", AppStart.shownMessage());
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        // Unlinking leaves an empty e-mail. The never-linked dropbox in the other test reads null
        // instead.
        assertEquals("", AppDataUtils.getCloudLoginEmail(main, "box"));
        assertFalse(box.isChecked());
    }

    /** Declined at the provider or refused by the portal: the error shows, OK closes, nothing is linked. */
    @Test
    public void aDeclinedOrRefusedSignInShowsTheErrorAndLinksNothing() throws Exception {
        tab.findViewById(R.id.dropbox_text_view).performClick();
        Activity connect = AppStart.next(main);
        connect.findViewById(R.id.plugins_login_button).performClick();
        Activity signIn = AppStart.next(connect);
        signIn(signIn, ProviderServer.EMAIL, false);
        assertEquals("The user name or password is not correct.", AppStart.shownMessage());
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        // OK on the error finishes only the sign-in screen; the connect screen stays for a retry,
        // which the second half uses.
        assertTrue(signIn.isFinishing());

        connect.findViewById(R.id.plugins_login_button).performClick();
        Activity again = AppStart.next(connect);
        WebView webView = again.findViewById(R.id.add_account_oauth_authorization_webview);
        // The redirect goes straight to the WebViewClient without any provider page, so the portal
        // receives a code it refuses.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "com.ralrolor.flexprint:/oauth2redirect?code=used-up");
        // the portal's refusal
        AppStart.waitFor(() -> "Bad Request".equals(AppStart.shownMessage()));

        assertNull(AppDataUtils.getCloudLoginEmail(main, "dropbox"));
        // The connect screen stays open after the refusal, so the user can try again.
        assertFalse(connect.isFinishing());
    }
}
