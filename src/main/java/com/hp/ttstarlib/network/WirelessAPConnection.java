package com.hp.ttstarlib.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hp.ttstarlib.R;
import com.hp.ttstarlib.common.IConnection;
import com.hp.ttstarlib.common.IConnectionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 Wireless Access Point Configuration

 Intent filters for:
 WifiManager.NETWORK_STATE_CHANGED_ACTION
 WifiManager.SCAN_RESULTS
*/

public class WirelessAPConnection implements IConnection {

    private final static String TAG                        = WirelessAPConnection.class.getSimpleName();

    private long                mConnectionStartTime;
    private String              mSSID;
    private String              mNetworkKey;
    private IConnectionListener mConnectionListener;
    private WifiEventReceiver   mEventReceiver;
    private boolean             mReceiverRegistered;
    private int                 mPreviousNetID;
    private int                 mNetID;

    // Context is held only weakly
    private WeakReference<Context>      mContextRef;
    // For recording state of currently configured networks
    private List<Integer>       mEnabledNetworkIDs;
    /**
     * True when mNetID refers to a profile that existed before connect(). It decides between
     * update and add, and between disable and remove in restore().
     */
    private boolean             mPreexistingProfile;


    public WirelessAPConnection(Context context, String SSID, String networkKey, IConnectionListener connectionListener) {
        mContextRef = new WeakReference<>(context);
        mConnectionListener = connectionListener;
        mEventReceiver = new WifiEventReceiver();
        // -1 marks "no network id", the same value WifiManager returns when addNetwork() or
        // updateNetwork() fails.
        mNetID = -1;
        mPreviousNetID = -1;

        mSSID = SSID;
        mNetworkKey = networkKey;

        mEnabledNetworkIDs = new ArrayList<>();
        mPreexistingProfile = false;
    }

    @Override
    public void connect() {
        Log.d(TAG, "connect - WifiAP");

        if (null != mSSID) {
            // Start time feeds only the duration log written on success.
            mConnectionStartTime = System.currentTimeMillis();
            // The snapshot is taken before any profile is added, enabled or registered, so
            // restore() sees the state as it was before this connection.
            saveNetworkState();

            WifiManager wifiManager = null;
            Context context = mContextRef.get();
            if( null != context ) {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }

            // register for when the network state changes, means the connected SSID has changed
            registerNetworkStateChangedReceiver();

            // If a configuration already exists for this SSID, remember its networkID so that
            // it is updated with WifiManager.updateNetwork() instead of adding a new one.
            if(-1 != (mNetID = findExistingNetworkConfig(convertToQuotedString(mSSID)))) {
                Log.d(TAG, "connect - found existing config");
                mPreexistingProfile = true;
            }

            // register a handler for the scan results and issue the scan request;
            // the results are compared to the desired SSID and, on a match, a connect is attempted
            Log.d(TAG, "connect - start scan");
            // The scan receiver is registered before startScan() so a quick result broadcast is
            // not missed.
            registerWifiScanResultsReceiver();
            if( null != wifiManager ) {
                wifiManager.startScan();            // request the scan
            }
        }
        else {
            // nothing to do; notify listener
            if (null != mConnectionListener) {
                // With no SSID, no receivers are registered and no network state is saved. The
                // listener is told there was nothing to configure.
                mConnectionListener.onConnectionComplete( ConnectionManagerResult.OK_NO_WIRELESS_INFO);
            }
        }
    }

    /**
     * Undo changes to the Wifi connection state
     */
    @Override
    public void restore() {
        Log.d(TAG, "Wireless AP restore");

        // Undo changes to the Wireless Network Connection
        unregisterReceivers();

        WifiManager wifiManager = null;
        Context context = mContextRef.get();
        if( null != context ) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        // enableNetwork(id, true) disables every other configured network, so it has to run before
        // the loop below re-enables the ones saved as ENABLED.
        if (-1 != mPreviousNetID && null != wifiManager) {
            wifiManager.enableNetwork(mPreviousNetID, true);
        }

        // Set previously enabled networks back to enabled
        for (Integer networkID : mEnabledNetworkIDs) {
            if( null != wifiManager ) {
                wifiManager.enableNetwork(networkID, false);
            }
        }

        // If previously existing configuration, disable it unless it was enabled before.
        // Otherwise, remove it...
        if (-1 != mNetID && null != wifiManager) {
            // A profile that existed before connect() is only disabled, and only when it was not
            // enabled or current before, so the saved network outlives this connection. A profile
            // this class added is removed.
            if (mPreexistingProfile) {
                if (mNetID != mPreviousNetID && !mEnabledNetworkIDs.contains(mNetID)) {
                    wifiManager.disableNetwork(mNetID);
                }
            }
            else {
                wifiManager.removeNetwork(mNetID);
            }
        }

        if( null != wifiManager ) {
            // Persists the re-enabled, disabled or removed profiles.
            wifiManager.saveConfiguration();

            //debug
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            if (null == wifiConfigurations) {
                wifiConfigurations = new ArrayList<>();
            }
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                Log.d(TAG, "ID: " + wifiConfiguration.networkId + " Priority: " + wifiConfiguration.priority + " SSID: " + wifiConfiguration.SSID +
                        (wifiConfiguration.status == WifiConfiguration.Status.CURRENT ? " CURRENT" : (wifiConfiguration.status == WifiConfiguration.Status.ENABLED ? " ENABLED" : " DISABLED")));
            }
        }
    }

    @Override
    public boolean isConnected() {
        // False whenever no SSID was given.
        return mSSID != null && mSSID.equals( ConnectionUtils.getConnectedSSID(mContextRef.get()));
    }

    /**
     * Unregisters observers (stops broadcast receivers) and or broadcast handlers
     */
    @Override
    public void unregisterReceivers() {
        Context context = mContextRef.get();

        // unregister the Network State Changed Receiver
        if (mReceiverRegistered && (null != context) && (null != mEventReceiver)) {
            context.unregisterReceiver(mEventReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Register for Wireless network change notifications
     */
    private void registerNetworkStateChangedReceiver() {
        Context context = mContextRef.get();

        if (!mReceiverRegistered && (null != context) && (null != mEventReceiver)) {
            // The flag is set only on this path and guards against registering the state receiver
            // twice.
            mReceiverRegistered = true;
            context.registerReceiver(mEventReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Register a handler for the Wireless network scan results (SSID list)
     */
    private void registerWifiScanResultsReceiver() {
        Context context = mContextRef.get();

        if (null != context && (null != mEventReceiver)) {
            // The same receiver instance is registered a second time here without touching
            // mReceiverRegistered, so this must run after registerNetworkStateChangedReceiver(). A
            // single unregisterReceiver() call then drops both filters.
            context.registerReceiver(mEventReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Saves the current Network State (Connected, Enabled, Disabled, etc.)
     * so that it can be reinstated by restore().
     */
    private void saveNetworkState() {
        Log.d(TAG, "Saving Network State");

        Context context = mContextRef.get();
        WifiManager wifiManager = null;
        if( null != context ) {
            wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        }

        if (null == context || null == wifiManager || !ConnectionUtils.isConnectedToANetwork(context)) {
            mPreviousNetID = -1;
        }
        else if (null != wifiManager.getConnectionInfo()) {
            mPreviousNetID = wifiManager.getConnectionInfo().getNetworkId();
        }
        else {
            mPreviousNetID = -1;
        }

        mEnabledNetworkIDs.clear();
        if( null != wifiManager ) {
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            if (null == wifiConfigurations) {
                wifiConfigurations = new ArrayList<>();
            }

            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                Log.d(TAG, "ID: " + wifiConfiguration.networkId + " Priority: " + wifiConfiguration.priority + " SSID: " + wifiConfiguration.SSID +
                        (wifiConfiguration.status == WifiConfiguration.Status.CURRENT ? " CURRENT" : (wifiConfiguration.status == WifiConfiguration.Status.ENABLED ? " ENABLED" : " DISABLED")));
                // Only ENABLED entries are kept. The CURRENT network is captured separately in
                // mPreviousNetID, and DISABLED entries are left untouched by restore().
                if (WifiConfiguration.Status.ENABLED == wifiConfiguration.status) {
                    mEnabledNetworkIDs.add(wifiConfiguration.networkId);
                }
            }
        }
    }

    /**
     * Takes a single ScanResult and converts it into a WifiConfiguration
     */

    private WifiConfiguration convertScanResultToWifiConfiguration(ScanResult scanResult) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();

        if (null != scanResult) {
            wifiConfiguration.SSID = convertToQuotedString(scanResult.SSID);

            // add Bssid to configuration to force connection to the AP we desire
            // (in case multiple APs are advertising the same SSID)
            if (null != scanResult.BSSID && !scanResult.BSSID.isEmpty()) {
                // Pinning the BSSID ties the profile to the access point that produced this scan
                // result.
                wifiConfiguration.BSSID = scanResult.BSSID;
            }

            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            wifiConfiguration.priority = 1;

            // Each branch recomputes the security type from the capabilities string. An EAP result
            // matches none of them and gets only SSID, BSSID, status and priority.
            if (getSecurityFromResult(scanResult) == R.id.wifi_security_type_none) {   // No Encoding, i.e. OPEN network
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN); //RSN WPA2
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            } else if (getSecurityFromResult(scanResult) == R.id.wifi_security_type_wep) {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // Slot 0 holds the key, and wepTxKeyIndex below must point to the same slot.
                wifiConfiguration.wepKeys[0] = isHexWepKey(mNetworkKey) ? mNetworkKey : convertToQuotedString(mNetworkKey);
                wifiConfiguration.wepTxKeyIndex = 0; //Default WEP key to use to transmit data
            } else if (getSecurityFromResult(scanResult) == R.id.wifi_security_type_psk) {

                if (getPskType(scanResult) == PskType.WPA_WPA2) {
                    wifiConfiguration.preSharedKey = convertToQuotedString(mNetworkKey);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN); //RSN WPA2
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); //WPA_PSK (WPA Pre-Shared Key)
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                }
                else if (getPskType(scanResult) == PskType.WPA) {
                    wifiConfiguration.preSharedKey = convertToQuotedString(mNetworkKey);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); //WPA_PSK (WPA Pre-Shared Key)
                }
                else if (getPskType(scanResult) == PskType.WPA2) {
                    wifiConfiguration.preSharedKey = convertToQuotedString(mNetworkKey);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN); //RSN WPA2
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); //WPA_PSK (WPA Pre-Shared Key)
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                }

                // Pairwise ciphers are added only when the capabilities string names them. With
                // PskType.UNKNOWN these are the only security fields set.
                if (scanResult.capabilities.contains("CCMP")) {
                    wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);    //CCMP (CTR with Cipher-Block Chaining Mode and Message Authentication Code Protocol)
                    wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.GCMP_256);
                }
                if (scanResult.capabilities.contains("TKIP")) {
                    wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);   //TKIP (Temporal Key Integrity Protocol)
                    wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);    //CCMP (CTR with Cipher-Block Chaining Mode and Message Authentication Code Protocol)
                }
            }
        }

        return wifiConfiguration;
    }

    /**
     * Based on the scanResult.capabilities, determines which type of connection security is used (Open, WEP, PSK or EAP)
     */
    static private int getSecurityFromResult(ScanResult scanResult) {
        // Checks run in order WEP, PSK, EAP, so a capabilities string naming both PSK and EAP is
        // treated as PSK. For example, "[WPA2-PSK-CCMP][ESS]" yields the PSK type.
        if (scanResult.capabilities.contains("WEP")) {
            return R.id.wifi_security_type_wep;
        } else if (scanResult.capabilities.contains("PSK")) {
            return R.id.wifi_security_type_psk;
        } else if (scanResult.capabilities.contains("EAP")) {
            return R.id.wifi_security_type_eap;
        }
        return R.id.wifi_security_type_none;
    }

    enum PskType {
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }

    static private PskType getPskType(ScanResult scanResult) {
        // "WPA-PSK" is not a substring of "WPA2-PSK", so both flags can be read independently. For
        // example, "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" yields WPA_WPA2.
        boolean wpa = scanResult.capabilities.contains("WPA-PSK");
        boolean wpa2 = scanResult.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            return PskType.UNKNOWN;
        }
    }

    /**
     * Determines if a WifiConfiguration already exists for the provided SSID
     * If so, the networkId is returned else -1 is returned.
     *
     * @return networkId or -1
     */
    private int findExistingNetworkConfig(String SSIDwithQuot) {
        // Callers in this class pass quoted strings, which are never empty, so this guard only
        // filters null or empty input from elsewhere.
        if (null != SSIDwithQuot && !SSIDwithQuot.isEmpty()) {
            List<WifiConfiguration> configuredNetworks = null;

            Context context = mContextRef.get();
            WifiManager wifiManager = null;
            if( null != context ) {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }

            if( null != wifiManager ) {
                configuredNetworks = wifiManager.getConfiguredNetworks();
                if (null == configuredNetworks) {
                    configuredNetworks = new ArrayList<>();
                }

                for (WifiConfiguration existingConfig : configuredNetworks) {
                    if (SSIDwithQuot.equals(existingConfig.SSID)) {
                        return existingConfig.networkId;
                    }
                }
            }
        }
        return -1;
    }

    // Ensure that strings used as SSID or key have the necessary quotes
    private static String convertToQuotedString(String quotedString) {
        // A null input becomes a pair of empty quotes, so the result is always at least two
        // characters. For example, Lab becomes "Lab" with the quotes included.
        quotedString = (null==quotedString) ? "" : quotedString;
        return "\"" + quotedString + "\"";
    }

    // WEP keys of 10, 26 or 58 hex digits are raw keys and must not be quoted
    private static boolean isHexWepKey(String key) {
        if (null == key) {
            return false;
        }
        int length = key.length();
        return (length == 10 || length == 26 || length == 58) && key.matches("[0-9A-Fa-f]+");
    }

    private class WifiEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "wifi event received");

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {

                Log.d(TAG, "Scan Results");

                // Validate that we don't already have a compliant connection
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                // Reconfiguration only happens when the active network is not Wi-Fi or not
                // connected, or when it is on a different SSID than mSSID.
                if (null == networkInfo || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                        || !networkInfo.isConnectedOrConnecting() || !ConnectionUtils.getConnectedSSID(context).equals(mSSID)) {

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiConfiguration wifiConfiguration;
                    List<ScanResult> scanResults = wifiManager.getScanResults();

                    for( ScanResult result : scanResults ) {
                        if (result.SSID.equals(mSSID)) {
                            wifiConfiguration = convertScanResultToWifiConfiguration(result);
                            Log.d(TAG, "Desired network found: " + mSSID + ", attempting connection...");
                            if (mPreexistingProfile || -1 != mNetID) {
                                // updateNetwork() overwrites the profile identified by networkId,
                                // so it must carry the id found in connect() or added earlier.
                                wifiConfiguration.networkId = mNetID;
                                mNetID = wifiManager.updateNetwork(wifiConfiguration);
                            }
                            else {
                                mNetID = wifiManager.addNetwork(wifiConfiguration);
                            }
                            wifiManager.enableNetwork(mNetID, true);
                            // Persists the added or updated profile right after enabling it.
                            wifiManager.saveConfiguration();
                            break;
                        }
                    }
                    // Still -1 only when no scan result matched and no profile pre-existed, or
                    // when addNetwork() failed. The scan is then reissued and this receiver
                    // handles the next batch. With a pre-existing profile mNetID is never -1, so
                    // no rescan happens.
                    if (-1 == mNetID) {
                        Log.e(TAG, "required network not found");
                        wifiManager.startScan();
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                if ((null != intent.getExtras())) {

                    // The EXTRA_NETWORK_INFO extra may be absent, so a null result is ignored.
                    final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (null != networkInfo) {
                        Log.d(TAG, "Network State Changed: " + networkInfo.getState());
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected() && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {

                            Log.d(TAG, "Comparing SSID's for match: need(" + mSSID + ") got(" + ConnectionUtils.getConnectedSSID(context) + ")");
                            if (null != mSSID && mSSID.equals(ConnectionUtils.getConnectedSSID(context))) {
                                // Unregistering before notifying keeps later state broadcasts from
                                // reporting completion a second time.
                                unregisterReceivers(); // also unregisters this current receiver
                                if (null != mConnectionListener) {
                                    // Integer division truncates to whole seconds, so 12,500 ms is
                                    // logged as 12.
                                    Log.i(TAG, "Connection duration connected: " + ((System.currentTimeMillis() - mConnectionStartTime) / 1000) + " seconds");
                                    mConnectionListener.onConnectionComplete(ConnectionManagerResult.SUCCESS);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
