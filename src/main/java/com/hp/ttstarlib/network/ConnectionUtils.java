package com.hp.ttstarlib.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * The ConnectionUtils class provides a set of utility methods for working with the device's
 * network connection.
 */
public class ConnectionUtils {
    
    private static final String TAG = ConnectionUtils.class.getSimpleName();
    
    /**
     * Indicates whether WiFi is enabled.
     * 
     * @param pContext the context.
     * 
     * @return <code>true</code> if WiFi is enabled, <code>false</code> otherwise.
     */
    public static boolean isWifiEnabled(Context pContext) {
        // Returns false for a null context or when no WifiManager is available.
        if (pContext != null) {
            WifiManager wifiManager = (WifiManager)pContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                return wifiManager.isWifiEnabled();
            }
        }
        return false;
    }
    
    /**
     * Indicates whether WiFi is enabled and the device is connected to a WiFi access point,
     * which does not necessarily have an internet connection.
     * 
     * NOTE: this method does <i>not</i> check the app's permissions to determine if it is 
     * allowed to access network state via the {@link android.Manifest.permission#ACCESS_NETWORK_STATE}
     * permission.
     * 
     * @param pContext the context.
     * 
     * @return <code>true</code> if WiFi is enabled and the device is connected to a WiFi
     * access point, <code>false</code> otherwise.
     */
    public static boolean isConnectedToANetwork(Context pContext) {
        boolean connected = false;
        
        if (pContext != null) {
            
            ConnectivityManager connectivityManager = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // WiFi is enabled...
            if (isWifiEnabled(pContext) && (connectivityManager != null)) {
                
                // ... but are we connected to a particular WiFi access point?
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // The active network must be Wi-Fi; mobile data active while Wi-Fi is on gives
                // false. A connection still being set up counts.
                if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        && (networkInfo.isConnectedOrConnecting()) ) {
                    connected = true;
                }
            }
        }
        return connected;
    }
    
    /**
     * Get the SSID of the wireless AP the device is currently connected to, if any.
     * 
     * @param pContext the context.
     * 
     * @return the SSID of wireless AP the device is currently connected to, if any.
     */
    public static String getConnectedSSID(Context pContext) {
        // Null when not connected over Wi-Fi or when no WifiManager is available.
        String ssid = null;
        
        if ((pContext != null) && isConnectedToANetwork(pContext)) {
            // get the SSID from the CURRENT wifi association
            WifiManager wifiManager = (WifiManager)pContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                ssid = wifiManager.getConnectionInfo().getSSID();
                if (ssid != null) {
                    // Android reports a UTF-8 SSID wrapped in double quotes; removing every quote
                    // character lets it compare with plain SSID strings, though quotes inside the
                    // name are removed too.
                    ssid = ssid.replace("\"", "");
                }
            }
        }
        return ssid;
    }
    
    /**
     * Indicates whether the app might be allowed to access network functionality based on
     * its permissions.
     * 
     * @param pContext the context.
     * 
     * @return <code>true</code> if the app might be allowed to access network functionality
     * based on its permissions, <code>false</code> otherwise.
     */
    public static boolean hasNecessaryNetworkPermissions(Context pContext) {
        
        // A null context yields false without checking anything.
        boolean hasNecessaryNetworkPermissions = false;
        
        if (pContext != null) {
            hasNecessaryNetworkPermissions = true;
            String missingPermission = null;
            
            // All four permissions are checked without stopping early so each missing one is
            // logged. checkCallingOrSelfPermission also passes when only the calling process holds
            // the permission.
            if (pContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) 
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermission = Manifest.permission.ACCESS_NETWORK_STATE;
                Log.w(TAG, "Missing permission: " + missingPermission);
                hasNecessaryNetworkPermissions = false;
            }
            
            if (pContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermission = Manifest.permission.ACCESS_WIFI_STATE;
                Log.w(TAG, "Missing permission: " + missingPermission);
                hasNecessaryNetworkPermissions = false;
            }
            
            if (pContext.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermission = Manifest.permission.CHANGE_WIFI_STATE;
                Log.w(TAG, "Missing permission: " + missingPermission);
                hasNecessaryNetworkPermissions = false;
            }
            
            if (pContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermission = Manifest.permission.INTERNET;
                Log.w(TAG, "Missing permission: " + missingPermission);
                hasNecessaryNetworkPermissions = false;
            }
        }
        
        return hasNecessaryNetworkPermissions;
    }
    
}
