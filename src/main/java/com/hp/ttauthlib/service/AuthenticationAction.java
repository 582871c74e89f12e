package com.hp.ttauthlib.service;

import android.text.TextUtils;
import android.util.Log;

import com.hp.ttauthlib.AccessControlServiceCommunication.HttpClientType;
import com.hp.ttauthlib.AuthenticationResponse;
import com.hp.ttauthlib.DiscoveryResponse;
import com.hp.ttauthlib.IAccessControl;
import com.hp.ttauthlib.IServiceResponse;
import com.hp.ttstarlib.common.IConnectionAction;
import com.hp.ttstarlib.handoverselect.IHandoverSelectUtilities;
import com.hp.ttstarlib.handoverselect.PrinterConnectionInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Abstracts connection actions allowing customizable background architecture.
 *
 */
public class AuthenticationAction
    implements IConnectionAction<IServiceResponse, AuthenticationAction.AuthenticationType, HttpClientType>
{
    /**
     * The types of authentication actions to do.
     *
     */
    public enum AuthenticationType
    {
        /**
         * Authentication discovery for HP Authentication server.
         */
        HPAC_SERVER_DISCOVERY,
        /**
         * Authentication discovery for Printer.
         */
        PRINTER_DISCOVERY,
        /**
         * Authenticate with HP Authentication server.
         */
        HPAC_SERVER_LOGIN,
        /**
         * Logout from HP Authentication server.
         */
        HPAC_SERVER_LOGOUT,
        /**
         * Authenticate with Printer.
         */
        PRINTER_LOGIN,
        /**
         * Log out from Printer.
         */
        PRINTER_LOGOUT
    }
    
    private static final String TAG = AuthenticationAction.class.getSimpleName();
    //HPAC MPS discovery URI
    private static final String HPAC_DISCOVERY_URI = "/AD-Authenticator/HPMobile.svc/discoveryTree";
    //PRINTER discovery URI
    private static final String PRINTER_DISCOVERY_URI = "/hp/device/HPACMobile/discoveryTree";
    //PRINTER authentication request URI
    private static final String PRINTER_AUTHENTICATION_REQUEST_URI = "/hp/device/HPACMobile/request";
    //colon
    private static final String COLON = ":";
    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    private static final String HTTPS_SCHEME = "https";

    /**
     * Initialize a new {@link AuthenticationAction} for use
     * in making authentication requests to the MPS or the Printer.
     */
    public AuthenticationAction(IAccessControl printerAccessControl, IAccessControl hpServerAccessControl, IHandoverSelectUtilities hsUtils,
            String serverAddress, String userId)
    {
        mPrinterAccessControl = printerAccessControl;
        mHpServerAccessControl = hpServerAccessControl;
        mHsUtils = hsUtils;
        try {
            mServerAddress  = new URI(serverAddress);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mUserId = userId;
    }

    @Override
    public IServiceResponse doAction(AuthenticationType actionType, HttpClientType clientType)
    {
        if (actionType != null) {
            String locale =  Locale.getDefault().toString().replace('_', '-');
            if (actionType == AuthenticationType.HPAC_SERVER_DISCOVERY) {
                return hpacDiscovery(mHpServerAccessControl, clientType);
            } else if (actionType == AuthenticationType.PRINTER_DISCOVERY) {
                return printerDiscovery(mPrinterAccessControl, clientType);
            } else if (actionType == AuthenticationType.HPAC_SERVER_LOGIN) {
                List<PrinterConnectionInfo> printerAddresses = mHsUtils.getPrinterAddresses();
                UUID deviceIdentityUUID = mHsUtils.getPrinterUUID();
                return hpacLogin(mHpServerAccessControl, locale, printerAddresses, deviceIdentityUUID, clientType);
            } else if (actionType == AuthenticationType.HPAC_SERVER_LOGOUT) {
                return hpacLogout(mHpServerAccessControl, locale, clientType);
            } else if (actionType == AuthenticationType.PRINTER_LOGIN) {
                List<PrinterConnectionInfo> mfpAddresses = mHsUtils.getPrinterAddresses();
                UUID deviceIdentityUUID = mHsUtils.getPrinterUUID();
                return printerLogin(mPrinterAccessControl, locale, mfpAddresses, deviceIdentityUUID, clientType);
            } else if (actionType == AuthenticationType.PRINTER_LOGOUT) {
                return printerLogout(mPrinterAccessControl, locale, clientType);
            }
        }
        return null;
    }
    
    /**
     * Performs an discovery action on the HP MPS server.
     * @param accessControl - IAccessControl to use
     *
     * @return - {@link DiscoveryResponse}
     */
    private IServiceResponse hpacDiscovery (IAccessControl accessControl, HttpClientType clientType)
    {
        DiscoveryResponse response = null;

        if (this.checkEmptyServer()) {
            response = new DiscoveryResponse(Integer.valueOf(17), "no Server address");
        } else {
            boolean discoverySecureConnection = (mServerAddress.getScheme() != null) && (mServerAddress.getScheme().equals(HTTPS_SCHEME));
            String discoveryRequestPort = (mServerAddress.getPort() != -1) ? Integer.toString(mServerAddress.getPort()) : null;
            String requestUriString = getUrlString(mServerAddress.getHost(), discoverySecureConnection, discoveryRequestPort, HPAC_DISCOVERY_URI);
            Log.i(TAG, "HPAC discovery URI: " + requestUriString);
            response = accessControl.discover(requestUriString, clientType);

            if ((response != null) && (response.getErrorId() == null) && (response.getErrorMessage() == null)) {

                mHpacLoginRequestUri = response.getOperationLoginUri();
                mHpacLogoutRequestUri = response.getOperationLogoutUri();
                mHpacLoginRequestPort = response.getOperationLoginPort();
                mHpacLogoutRequestPort = response.getOperationLogoutPort();
                mUseSecureHPACLoginConnection = response.getSecureLoginConnection();
                mUseSecureHPACLogoutConnection = response.getSecureLogoutConnection();

                Log.i(TAG, "HPAC discovery login URI: " + mHpacLoginRequestUri);
                Log.i(TAG, "HPAC discovery logout URI: " + mHpacLogoutRequestUri);
                Log.i(TAG, "HPAC discovery login port: " + mHpacLoginRequestPort);
                Log.i(TAG, "HPAC discovery logout port: " + mHpacLogoutRequestPort);
                Log.i(TAG, "HPAC discovery use secure login connection: " + mUseSecureHPACLoginConnection);
                Log.i(TAG, "HPAC discovery use secure logout connection: " + mUseSecureHPACLogoutConnection);
            }
        }
        return response;
    }
    
    /**
     * Performs an authentication action on the HP MPS server.
     * @param accessControl - IAccessControl to use
     * @param userCredential - the locale tag sent with the request
     * @param printerAddresses - device addresses needed for authentication
     * @param deviceIdentityUUID - device identity needed for authentication
     *
     * @return - {@link AuthenticationResponse}
     */
    private IServiceResponse hpacLogin (IAccessControl accessControl, String userCredential, 
                                                      List<PrinterConnectionInfo> printerAddresses, UUID deviceIdentityUUID, HttpClientType clientType)
    {
        AuthenticationResponse response = null;
        if (this.checkEmptyServer()) {
            return new DiscoveryResponse(Integer.valueOf(17), "no Server address");
        } else if (!TextUtils.isEmpty(mHpacLoginRequestUri)) {
            String requestUriString = getUrlString(mServerAddress.getHost(), mUseSecureHPACLoginConnection, mHpacLoginRequestPort, mHpacLoginRequestUri);
            Log.i(TAG, "HPAC login URI: " + requestUriString);
            response = accessControl.authenticate(requestUriString, userCredential, printerAddresses, deviceIdentityUUID, mUserId, clientType);
            if (response != null) {
                mSessionId = response.getSessionId();
                Log.i(TAG, "HPAC Session ID received: " + (mSessionId != null));
            }
        }
        return response;
    }
    

    /**
     * Performs a logout action on the HP MPS server.
     * @param accessControl - IAccessControl to use.
     * @param userCredential - the locale tag sent with the request
     *
     * @return - {@link AuthenticationResponse}
     */
    private IServiceResponse hpacLogout(IAccessControl accessControl, String userCredential, HttpClientType clientType)
    {
        AuthenticationResponse response = null;
        if (this.checkEmptyServer()) {
            return new DiscoveryResponse(Integer.valueOf(17), "no Server address");
        }
        else if (!TextUtils.isEmpty(mHpacLogoutRequestUri)) {
            String requestUriString = getUrlString(mServerAddress.getHost(), mUseSecureHPACLogoutConnection, mHpacLogoutRequestPort, mHpacLogoutRequestUri);
            Log.i(TAG, "HPAC logout URI: " + requestUriString);
            response = accessControl.logout(requestUriString, userCredential, mSessionId, clientType);
            if ((response != null) && (response.getErrorId() == null) && (response.getErrorMessage() == null)) {
                mSessionId = null;
            }
        }
        return response;
    }
    
    /**
     * Performs an discovery action on the Printer.
     * @param accessControl - IAccessControl to use
     *
     * @return - {@link DiscoveryResponse}
     */  
    private IServiceResponse printerDiscovery (IAccessControl accessControl, HttpClientType clientType)
    {
        DiscoveryResponse discoveryResponse = null;

        boolean discoverySecureConnection = !checkEmptyServer() && (mServerAddress.getScheme() != null) && (mServerAddress.getScheme().equals(HTTPS_SCHEME));
        // The scheme's default port, unless the setting ttauthlib.printer.port names another
        String discoveryRequestPort = System.getProperty("ttauthlib.printer.port");
        String requestUriString = getUrlString(mHsUtils.getPrinterWifiAddress().getHostAddress(), discoverySecureConnection, discoveryRequestPort, PRINTER_DISCOVERY_URI);
        Log.i(TAG, "Printer discovery URI: " + requestUriString);
        discoveryResponse = accessControl.discover(requestUriString, clientType);

        if ((discoveryResponse != null) && (discoveryResponse.getErrorId() == null) && (discoveryResponse.getErrorMessage() == null)) {

            String loginResponseUri = discoveryResponse.getOperationLoginUri();
            String logoutResponseUri = discoveryResponse.getOperationLogoutUri();
                            
            if ((loginResponseUri != null) && (logoutResponseUri != null)) {
                mPrinterLoginRequestUriOverride  = discoveryResponse.getOperationLoginUri();
                mPrinterLogoutRequestUriOverride  = discoveryResponse.getOperationLogoutUri();
                mPrinterLoginRequestPort = discoveryResponse.getOperationLoginPort();
                mPrinterLogoutRequestPort = discoveryResponse.getOperationLogoutPort();
                mUseSecurePrinterLoginConnection = discoveryResponse.getSecureLoginConnection();
                mUseSecurePrinterLogoutConnection = discoveryResponse.getSecureLogoutConnection();
                
                Log.i(TAG, "Printer discovery login URI: " + mPrinterLoginRequestUriOverride );
                Log.i(TAG, "Printer discovery logout URI: " + mPrinterLogoutRequestUriOverride  );
                Log.i(TAG, "Printer discovery login port: " + mPrinterLoginRequestPort);
                Log.i(TAG, "Printer discovery logout port: " + mPrinterLogoutRequestPort);
                Log.i(TAG, "Printer discovery use secure login connection: " + mUseSecurePrinterLoginConnection);
                Log.i(TAG, "Printer discovery use secure logout connection: " + mUseSecurePrinterLogoutConnection);
           }
        }
        return discoveryResponse;
    }
    
    /**
     * Performs an authentication action on the Printer.
     * @param accessControl - IAccessControl to use
     * @param userCredential - the locale tag sent with the request
     * @param printerAddresses - device addresses needed for authentication
     * @param deviceIdentityUUID - device identity needed for authentication
     *
     * @return - {@link AuthenticationResponse}
     */
    private IServiceResponse printerLogin (IAccessControl accessControl, String userCredential, 
            List<PrinterConnectionInfo> printerAddresses, UUID deviceIdentityUUID, HttpClientType clientType)
    {
        AuthenticationResponse response = null;
        String requestUriString = getUrlString(mHsUtils.getPrinterWifiAddress().getHostAddress(), mUseSecurePrinterLoginConnection, mPrinterLoginRequestPort, getPrinterLoginUri());
        Log.i(TAG, "Printer login URI: " + requestUriString);
        response = accessControl.authenticate(requestUriString, userCredential, printerAddresses, deviceIdentityUUID, mUserId, clientType);
        if (response != null) {
            mSessionId = response.getSessionId();
        }
        return response;
    }

    /**
     * Performs a logout action on the Printer.
     * @param accessControl - IAccessControl to use
     * @param userCredential - the locale tag sent with the request
     *
     * @return - {@link AuthenticationResponse}
     */
    private IServiceResponse printerLogout(IAccessControl accessControl, String userCredential, HttpClientType clientType)
    {
        AuthenticationResponse response = null;
        String requestUriString = getUrlString(mHsUtils.getPrinterWifiAddress().getHostAddress(), mUseSecurePrinterLogoutConnection, mPrinterLogoutRequestPort, getPrinterLogoutUri());
        Log.i(TAG, "Printer logout URI: " + requestUriString);
        response = accessControl.logout(requestUriString, userCredential, mSessionId, clientType);
        if ((response != null) && (response.getErrorId() == null) && (response.getErrorMessage() == null)) {
            mSessionId = null;
        }
        return response;
    }
    
    private boolean checkEmptyServer()
    {
        return (mServerAddress == null);
    }

    /**
     * Login URI for the Printer
     * @return String
     */
    private String getPrinterLoginUri()
    {
        return mPrinterLoginRequestUriOverride != null ? mPrinterLoginRequestUriOverride : PRINTER_AUTHENTICATION_REQUEST_URI;
    }

    /**
     * Logout URI for the Printer
     * @return String
     */
    private String getPrinterLogoutUri()
    {
        return mPrinterLogoutRequestUriOverride != null ? mPrinterLogoutRequestUriOverride : PRINTER_AUTHENTICATION_REQUEST_URI;
    }

    /**
     * Helper to get the URL string.
     * @param host the host name or address
     * @param useSecureConnection whether to use https instead of http
     * @param port the port, or null/empty to omit it
     * @param uriPath the path appended after host and port
     * @return the assembled URL
     */
    private String getUrlString(String host, boolean useSecureConnection, String port, String uriPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(useSecureConnection ? HTTPS_PREFIX : HTTP_PREFIX);
        sb.append(host);
        if (!TextUtils.isEmpty(port)) {
            sb.append(COLON);
            sb.append(port);
        }
        sb.append(uriPath);
        return sb.toString();
    }

    private boolean mUseSecureHPACLoginConnection;
    private boolean mUseSecureHPACLogoutConnection;
    private boolean mUseSecurePrinterLoginConnection;
    private boolean mUseSecurePrinterLogoutConnection;
    private String mPrinterLoginRequestUriOverride;
    private String mPrinterLogoutRequestUriOverride;
    private String mHpacLoginRequestUri;
    private String mHpacLogoutRequestUri;
    private String mPrinterLoginRequestPort;
    private String mPrinterLogoutRequestPort;
    private String mHpacLoginRequestPort;
    private String mHpacLogoutRequestPort;
    String mSessionId;
    String mUserId;
    URI mServerAddress;
    IAccessControl mPrinterAccessControl, mHpServerAccessControl;
    IHandoverSelectUtilities mHsUtils;

}
