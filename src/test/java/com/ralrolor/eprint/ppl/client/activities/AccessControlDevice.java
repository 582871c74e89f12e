package com.ralrolor.eprint.ppl.client.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.hp.ttauthlib.common.TTAuthLibConstants;
import com.hp.ttauthlib.service.ConnectionManagerService;
import com.hp.ttstarlib.handoverselect.ConnectedCarrierRecord;
import com.hp.ttstarlib.handoverselect.HandoverSelectFactory;
import com.hp.ttstarlib.handoverselect.HandoverSelectRecord;
import com.hp.ttstarlib.handoverselect.IAlternativeCarrierRecord;
import com.hp.ttstarlib.handoverselect.NetworkIdentityRecord;
import com.hp.ttstarlib.handoverselect.WiFiProtectedSetupConfigurationTokenRecord;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

import hosts.DeviceKeyStore;
import hosts.accesscontrol.AccessControlServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the access-control jobs: its key store and NFC, the printer's tag (a
 * Handover Select message made with the library's writer) held to it, the system's binding of
 * the connection manager service, and a sign-in to Access Control made earlier.
 */
final class AccessControlDevice {

    private AccessControlDevice() {
    }

    /** A device with NFC on, where the legacy client's terms of use were accepted. */
    static void setUp() {
        DeviceKeyStore.install();
        shadowOf(AppStart.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(AppStart.context())).setEnabled(true);
        ApplicationData.getInstance().getApplicationSettings().setTermsOfUserAccepted(true);
    }

    /** The device as setUp leaves it, and the access-control server started. */
    static AccessControlServer withServer() throws Exception {
        setUp();
        AccessControlServer server = new AccessControlServer(0);
        server.start();
        return server;
    }

    /** The legacy dashboard, with what its start opens besides (terms, authentication) set aside. */
    static Dashboard dashboard() throws Exception {
        Dashboard dashboard = AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        shadowOf(dashboard).clearNextStartedActivities();
        return dashboard;
    }

    /**
     * A printer's tag: a connected carrier whose network identity names the printer's address,
     * and with an SSID, the Wi-Fi network of the printer's own access point.
     */
    static NdefMessage printerTag(String address, String ssid) throws Exception {
        HandoverSelectFactory factory = new HandoverSelectFactory();
        NetworkIdentityRecord identity = factory.createRecord(NetworkIdentityRecord.class);
        identity.setIpv4Address(InetAddress.getByName(address));
        ArrayList<IAlternativeCarrierRecord> carriers = new ArrayList<>();
        carriers.add(factory.createAcRecord(factory.createRecord(ConnectedCarrierRecord.class),
                new ArrayList<HandoverSelectRecord>(Collections.singletonList(identity))));
        if (ssid != null) {
            WiFiProtectedSetupConfigurationTokenRecord wifi = factory.createRecord(WiFiProtectedSetupConfigurationTokenRecord.class);
            wifi.setSsid(ssid);
            wifi.setNetworkKey("printer-key");
            carriers.add(factory.createAcRecord(wifi, null));
        }
        return factory.createMessage(carriers, null);
    }

    /** Holds the tag to the device while the activity is in front (NFC foreground dispatch). */
    static void tap(Activity activity, NdefMessage message) {
        Intent intent = new Intent(shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent()).getSavedIntent());
        intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
    }

    /** The system's part of binding ConnectionManagerService: the service made, its binder handed on. */
    static void connectionManagerService() {
        Application application = (Application) AppStart.context();
        Intent bind = new Intent(application, ConnectionManagerService.class)
                .setAction(TTAuthLibConstants.ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE);
        ConnectionManagerService service = Robolectric.buildService(ConnectionManagerService.class, bind).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, ConnectionManagerService.class), service.onBind(bind));
    }

    /** The text of the dialog shown last: a centered message, or an alert's. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.centered_dialog_message);
        return String.valueOf((text != null ? text : (TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** A sign-in to Access Control made earlier, remembered. */
    static void signedIn(AccessControlServer server, String user, String password) throws Exception {
        HPAC hpac = AppStart.start(new Intent(AppStart.context(), HPAC.class));
        signIn(hpac, server.baseUrl(), user, password, true);
        hpac.finish();
    }

    /** Types the server address and signs in on the HPAC screen; returns its job list. */
    static ListView signIn(HPAC hpac, String server, String user, String password, boolean remember) {
        ((EditText) hpac.findViewById(R.id.hpac_server_address_input)).setText(server);
        hpac.findViewById(R.id.settings_btn_hpac_activate).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.hpac_username)).setText(user);
        ((EditText) login.findViewById(R.id.hpac_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.hpac_remember)).setChecked(remember);
        login.findViewById(R.id.hpac_sign_in_btn).performClick();
        ListView jobs = hpac.findViewById(R.id.hpac_joblist);
        // the job list, or the error the screen shows instead
        AppStart.waitFor(() -> jobs.getAdapter() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return jobs;
    }
}
