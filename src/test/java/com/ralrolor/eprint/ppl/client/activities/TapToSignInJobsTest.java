/*
 * Robolectric tests of tap-to-sign-in: a printer tag, built as an NdefMessage, is tapped on the
 * Dashboard and the SignIn screen that follows is driven. setUp starts an AccessControlServer and
 * a Printer, puts the printer's address and port into system properties, signs in "anna" and puts
 * the device on a configured "office" network whose id is kept in office. With the server up, the
 * sign-in is recorded on it. The tests that stop the server drive the Wi-Fi switch instead: they
 * feed scan results and connection broadcasts through Robolectric shadows, then check that office
 * is enabled again and that only one configured network is left. The helpers tap,
 * joinScannedNetwork and connect hold those steps.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.os.Looper;
import android.view.View;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import hosts.accesscontrol.AccessControlServer;
import hosts.accesscontrol.Printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tap-to-sign-in: a printer's tag tapped on the dashboard signs the user in at that printer,
 * through the access-control server or, when it can't be reached, on the printer's own Wi-Fi.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TapToSignInJobsTest {

    private AccessControlServer server;
    private Printer printer;
    private WifiManager wifi;
    private int office;

    @Before
    public void setUp() throws Exception {
        server = AccessControlDevice.withServer();
        printer = new Printer(0);
        printer.start();
        // The printer's address and port go into system properties before any tap, using the port
        // the Printer got at start.
        System.setProperty(Printer.ADDRESS_SETTING, "127.0.0.1");
        System.setProperty(Printer.PORT_SETTING, String.valueOf(printer.port()));
        AccessControlDevice.signedIn(server, "anna", "anna-pass");
        // the device is on the office's Wi-Fi
        shadowOf((Application) AppStart.context()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET);
        wifi = (WifiManager) AppStart.context().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = new WifiConfiguration();
        // WifiConfiguration takes a named SSID in double quotes.
        network.SSID = "\"office\"";
        // addNetwork returns the new network's id; the tests later check that this id is the one
        // enabled again.
        office = wifi.addNetwork(network);
        // Reporting the office id as connected makes office the network the app sees at the start
        // of each test.
        connect("office", office);
    }

    @After
    public void tearDown() {
        server.stop();
        printer.stop();
    }

    @Test
    public void aTapSignsTheUserInAtThePrinterThroughTheServer() throws Exception {
        // The card id comes from the app's own settings; enrolling it for "anna" lets the server
        // match the tap to her.
        String card = ApplicationData.getInstance().getApplicationSettings().getHpacUserCardId();
        server.enrollCard(card, "anna");
        // A tag whose second argument, the printer's network name, is null, so only the printer's
        // address is given.
        SignIn signIn = tap(AccessControlDevice.printerTag("10.0.0.7", null));
        // The sent screen is inflated asynchronously, so its view is polled for.
        AppStart.waitFor(() -> signIn.findViewById(R.id.auth_info_sent) != null);
        assertEquals(Arrays.asList(new AccessControlServer.SignIn("anna", card, "10.0.0.7")), server.signIns());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.auth_info_sent).getVisibility());
        // Moving the main looper's clock on 5 seconds lets the screen's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void withoutTheServerTheDeviceSignsInOnThePrintersWifiAndComesBack() throws Exception {
        // With the server stopped, the sign-in cannot go through it and moves to the network named
        // in the tag.
        server.stop();
        SignIn signIn = tap(AccessControlDevice.printerTag("10.0.0.7", "PRINTER-DIRECT"));
        AppStart.waitFor(() -> signIn.findViewById(R.id.always_button) != null);
        // "Always" saves the auto-switch setting, checked next; the "once" test expects it to stay
        // false.
        signIn.findViewById(R.id.always_button).performClick();
        assertTrue(ApplicationData.getInstance().getApplicationSettings().getAutoSwitchTouchToAuthNetowrk());
        // The scan must come first: the app adds the printer's network in reply, and connect then
        // reports that id as joined.
        int network = joinScannedNetwork("PRINTER-DIRECT");
        connect("PRINTER-DIRECT", network);

        // the sign-in's thread enables the office network again, then removes the printer's
        AppStart.waitFor(() -> !printer.signIns().isEmpty() && shadowOf(wifi).getLastEnabledNetwork().first == office
                && wifi.getConfiguredNetworks().size() == 1);
        // Exactly one sign-in reached the printer, carrying the user's card id.
        assertEquals(Collections.singletonList(ApplicationData.getInstance().getApplicationSettings().getHpacUserCardId()), printer.signIns());
        AppStart.waitFor(() -> signIn.findViewById(R.id.auth_info_sent) != null);
    }

    @Test
    public void cancelWhileSwitchingLeavesTheWifiAsItWas() throws Exception {
        // Same fall-back as above, but cancelled after the scan and before connect, so the device
        // never joins the printer's network.
        server.stop();
        SignIn signIn = tap(AccessControlDevice.printerTag("10.0.0.7", "PRINTER-DIRECT"));
        AppStart.waitFor(() -> signIn.findViewById(R.id.once_button) != null);
        signIn.findViewById(R.id.once_button).performClick();
        assertFalse(ApplicationData.getInstance().getApplicationSettings().getAutoSwitchTouchToAuthNetowrk());
        joinScannedNetwork("PRINTER-DIRECT");
        signIn.findViewById(R.id.cancel_button).performClick();

        assertTrue(signIn.isFinishing());
        // Back to one configured network, with office the last one enabled.
        AppStart.waitFor(() -> wifi.getConfiguredNetworks().size() == 1 && shadowOf(wifi).getLastEnabledNetwork().first == office);
        // The cancel leaves the printer without any sign-in.
        assertTrue(printer.signIns().isEmpty());
    }

    @Test
    public void aSecondScanWhileSwitchingLeavesNoExtraNetworkBehind() throws Exception {
        // Two scans in a row before any connect; afterwards the app must still be left with office
        // alone.
        server.stop();
        SignIn signIn = tap(AccessControlDevice.printerTag("10.0.0.7", "PRINTER-DIRECT"));
        AppStart.waitFor(() -> signIn.findViewById(R.id.once_button) != null);
        signIn.findViewById(R.id.once_button).performClick();
        joinScannedNetwork("PRINTER-DIRECT");
        // the device has not joined yet when the next scan's results arrive
        joinScannedNetwork("PRINTER-DIRECT");
        signIn.findViewById(R.id.cancel_button).performClick();

        AppStart.waitFor(() -> wifi.getConfiguredNetworks().size() == 1 && shadowOf(wifi).getLastEnabledNetwork().first == office);
    }

    @Test
    public void anUnknownCardAndAnUnreachablePrinterShowTheirScreens() throws Exception {
        // No card is enrolled for this tap, so the server does not sign anyone in and the screen
        // waits for OK.
        SignIn signIn = tap(AccessControlDevice.printerTag("10.0.0.7", null));
        AppStart.waitFor(() -> signIn.findViewById(R.id.sign_in_sent_ok_button) != null);
        // Even 5 seconds later the screen is still open, unlike the successful sign-in, which
        // closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(signIn.isFinishing());
        assertTrue(server.signIns().isEmpty());
        signIn.findViewById(R.id.sign_in_sent_ok_button).performClick();
        assertTrue(signIn.isFinishing());

        // The second tap, made with the server down and no network name in the tag, ends on the
        // try-again screen.
        server.stop();
        SignIn again = tap(AccessControlDevice.printerTag("10.0.0.7", null));
        AppStart.waitFor(() -> again.findViewById(R.id.try_again_button) != null);
        again.findViewById(R.id.cancel_button).performClick();
        assertTrue(again.isFinishing());
    }

    /**
     * Opens a Dashboard, delivers the tag to it, starts the connection manager service and returns
     * the activity the dashboard started.
     */
    private static SignIn tap(NdefMessage tag) throws Exception {
        Dashboard dashboard = AccessControlDevice.dashboard();
        AccessControlDevice.tap(dashboard, tag);
        AccessControlDevice.connectionManagerService();
        return AppStart.next(dashboard);
    }

    /** The device's scan finds the network, which the app then configures; returns its id. */
    private int joinScannedNetwork(String ssid) {
        Context context = AppStart.context();
        // The broadcast is sent only after the app has registered a receiver for scan results,
        // which it does once it is switching.
        AppStart.waitFor(() -> shadowOf((Application) context).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        // A fixed hardware address and WPA2 capabilities, so the scan result reads as a secured
        // network.
        scan.BSSID = "02:00:00:00:00:01";
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Running the main looper delivers the broadcast to the app's receiver, which adds and
        // enables the network.
        shadowOf(Looper.getMainLooper()).idle();
        // The app's reply to the scan is to enable the network, so the last enabled network's id
        // is the one it added.
        return shadowOf(wifi).getLastEnabledNetwork().first;
    }

    /** The device is connected to this network. */
    private void connect(String ssid, int networkId) {
        Context context = AppStart.context();
        // The Wi-Fi connection info carries both the SSID and the id, which the app can compare
        // with the network it configured.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        // A connected Wi-Fi NetworkInfo, used both as the active network and in the broadcast
        // below.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Code that asks ConnectivityManager and code that listens for the broadcast both see the
        // same connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Running the main looper lets the app's receivers handle the broadcast before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
