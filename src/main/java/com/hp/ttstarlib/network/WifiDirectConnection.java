package com.hp.ttstarlib.network;

import android.content.Intent;
import android.os.Build;

import com.hp.ttstarlib.common.IConnection;
import com.hp.ttstarlib.common.IConnectionListener;
import com.hp.ttstarlib.handoverselect.WiFiP2PCarrierConfigurationRecord;

/**
 * The WifiDirectConnection class is a placeholder for connecting to a Wifi Direct network as
 * received from the Wifi Direct Handover Select record; connecting is not implemented.
 */
public class WifiDirectConnection implements IConnection {
    
    @SuppressWarnings("unused")
    private IConnectionListener mConnectionListener;

    /**
     * Both constructors keep only the listener; neither the record nor the intent is retained by
     * this class.
     */
    public WifiDirectConnection(WiFiP2PCarrierConfigurationRecord pWifiP2PRecord, IConnectionListener pListener) {
        mConnectionListener = pListener;
    }

    public WifiDirectConnection(Intent pRouteIntent, IConnectionListener pListener) {
        mConnectionListener = pListener;
    }

    @Override
    public void connect() {
        
        int sdkVersion = Build.VERSION.SDK_INT;
    }
    
    @Override
    public boolean isConnected() {
        return false; // not yet implemented
    }
    
    @Override
    public void restore() { 
        // no-op
    }
    
    @Override
    public void unregisterReceivers() {
        // no-op
    }
}
