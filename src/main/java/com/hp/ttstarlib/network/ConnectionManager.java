/*
 * Takes a parsed handover select message and, when it holds a WiFi configuration token record,
 * joins the network named there through a WirelessAPConnection. connectToHandoverSelect checks
 * permissions, then WiFi state, then the record, and reports each early outcome through the
 * listener's onConnectionComplete. mConnection stays set only after connect has been started.
 * restoreConnectionState and unregisterReceivers therefore act on it only between that point and
 * the next restore.
 */
package com.hp.ttstarlib.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.hp.ttstarlib.common.IConnection;
import com.hp.ttstarlib.common.IConnectionListener;
import com.hp.ttstarlib.common.IConnectionManager;
import com.hp.ttstarlib.handoverselect.IHandoverSelectUtilities;
import com.hp.ttstarlib.handoverselect.WiFiProtectedSetupConfigurationTokenRecord;

import java.lang.ref.WeakReference;

/**
 * The ConnectionManager class is responsible for reading the given handover select utilities object
 * and connecting to the network designated in that object.
 */
public class ConnectionManager implements IConnectionManager {

    private static String TAG = ConnectionManager.class.getSimpleName();

    // Handles the actual Wireless AP connection.
    private IConnection mConnection;

    public ConnectionManager() {
    }

    @Override
    public void connectToHandoverSelect(Context pContext,
            IHandoverSelectUtilities pHandoverSelectUtilities, boolean pShouldConnect,
            IConnectionListener pListener) {

        // The permission and WiFi checks read the context through this reference, while
        // WirelessAPConnection receives pContext directly.
        final WeakReference<Context> weakContext = new WeakReference<Context>(pContext);

        // Failures are reported in order of checking: missing permissions first, then WiFi
        // disabled, then absence of the configuration record.
        if (ConnectionUtils.hasNecessaryNetworkPermissions(weakContext.get())) {

            if (ConnectionUtils.isWifiEnabled(weakContext.get())) {

                // First check if this is a Wireless AP connection
                WiFiProtectedSetupConfigurationTokenRecord wifiProtectedSetupConfigurationTokenRecord = pHandoverSelectUtilities.getWifiProtectedSetupRecord();
                if (wifiProtectedSetupConfigurationTokenRecord != null) {

                    // Only the SSID and network key from the record are passed; its authentication
                    // and encryption types are not used here.
                    mConnection = new WirelessAPConnection(pContext,
                            wifiProtectedSetupConfigurationTokenRecord.getSsid(),
                            wifiProtectedSetupConfigurationTokenRecord.getNetworkKey(), pListener);

                    // See if we are already connected to this network
                    if (mConnection.isConnected()) {

                        // Cleared so that a later restoreConnectionState does nothing for a
                        // network that was already joined.
                        mConnection = null; //not needed at this point
                        pListener.onConnectionComplete(ConnectionManagerResult.SUCCESS);

                    } else {

                        if (pShouldConnect) {

                            // mConnection stays set here, so a later restoreConnectionState or
                            // unregisterReceivers reaches this connection; this method makes no
                            // listener call on this path.
                            mConnection.connect();
                        } else {

                            mConnection = null; //not needed right now so cleanup

                            // Prompt before connecting
                            pListener.onConnectionComplete(ConnectionManagerResult.PROMPT_USER);
                        }
                    }

                } else {

                    // Only Wireless AP connections are handled
                    pListener.onConnectionComplete(ConnectionManagerResult.FAILURE_NO_HP_WIRELESS_DIRECT_RECORD);
                }
            } else {
                pListener.onConnectionComplete(ConnectionManagerResult.FAILURE_WIFI_DISABLED);
            }

        } else {

            pListener.onConnectionComplete(ConnectionManagerResult.FAILURE_MISSING_PERMISSIONS);
        }
    }

    @Override
    public void restoreConnectionState() {

        if (mConnection != null) {
            mConnection.restore();
            // Cleared after restore, so repeated calls do nothing until another connect starts.
            mConnection = null;
        }
    }

    @Override
    public void unregisterReceivers() {

        // Leaves mConnection set, so restoreConnectionState can still follow.
        if (mConnection != null) {
            mConnection.unregisterReceivers();
        }
    }

    @Override
    public boolean hasConnectedNetworkInterface(Context pContext) {
        // Counts any active network type, WiFi or not, that is connected or connecting; a missing
        // ConnectivityManager or no active network gives false.
        boolean hasConnectedNetwork = false;
        ConnectivityManager cm = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            if (cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                hasConnectedNetwork = true;
            }
        }
        return hasConnectedNetwork;
    }
}
