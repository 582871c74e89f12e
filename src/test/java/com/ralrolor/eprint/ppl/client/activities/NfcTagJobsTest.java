/*
 * Checks how the legacy screens react to NFC tags. A printer tag tapped on the dashboard opens
 * HPAC while no user is signed in, and opens SignIn once one is, passing the tag's bytes on. A
 * missing tag, a tag holding only a URI, and a tag tapped on the HPAC screen itself each bring up
 * their own dialog. AccessControlDevice supplies the server, the tags, the taps and the dialog
 * text, and each test stops its server afterwards.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.widget.EditText;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import hosts.accesscontrol.AccessControlServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A printer's tag tapped on the legacy screens: what follows its handover record. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NfcTagJobsTest {

    /**
     * Started by AccessControlDevice.withServer in setUp and stopped after each test.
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
    public void aTagOpensAccessControlUntilSignedInAndThenTheSignIn() throws Exception {
        // Activating against the test server and skipping the follow-up dialog turns HPAC on and
        // returns to the dashboard.
        HPAC hpac = AppStart.start(new Intent(AppStart.context(), HPAC.class));
        ((EditText) hpac.findViewById(R.id.hpac_server_address_input)).setText(server.baseUrl());
        hpac.findViewById(R.id.settings_btn_hpac_activate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hpac_skip_btn).performClick();
        assertTrue(ApplicationData.getInstance().getApplicationSettings().isHPACEnabled());
        assertEquals(Dashboard.class.getName(), shadowOf(hpac).getNextStartedActivity().getComponent().getClassName());

        NdefMessage tag = AccessControlDevice.printerTag("10.0.0.7", null);
        Dashboard dashboard = AccessControlDevice.dashboard();
        AccessControlDevice.tap(dashboard, tag);
        assertEquals(HPAC.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // After a user is signed in on the server, the same tag leads to SignIn, and the tag's raw
        // bytes are carried in the NFC_MESSAGE_BYTES extra.
        AccessControlDevice.signedIn(server, "anna", "anna-pass");
        AccessControlDevice.tap(dashboard, tag);
        Intent signIn = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
        assertArrayEquals(tag.toByteArray(), signIn.getByteArrayExtra("NFC_MESSAGE_BYTES"));
    }

    @Test
    public void tagsWithoutAPrinterAndTagsOutOfTurnShowTheirDialogs() throws Exception {
        // HPAC is switched on directly, so the dialogs below are the ones for bad tags, not the
        // must-enable prompt.
        ApplicationData.getInstance().getApplicationSettings().setHPACEnabled(true);
        Dashboard dashboard = AccessControlDevice.dashboard();
        // A tap with no message gives the tag-issue dialog. A message with only a URI record gives
        // the ask-the-admin dialog.
        AccessControlDevice.tap(dashboard, null);
        assertEquals(dashboard.getString(R.string.nfc_tag_issue), AccessControlDevice.dialogText());
        AccessControlDevice.tap(dashboard, new NdefMessage(NdefRecord.createUri("https://printer.example/")));
        assertEquals(dashboard.getString(R.string.try_again_admin), AccessControlDevice.dialogText());

        HPAC hpac = AppStart.start(new Intent(AppStart.context(), HPAC.class));
        // A valid printer tag tapped while HPAC itself is open gives the go-to-homescreen dialog.
        AccessControlDevice.tap(hpac, AccessControlDevice.printerTag("10.0.0.7", null));
        assertEquals(hpac.getString(R.string.go_to_homescreen), AccessControlDevice.dialogText());
    }
}
