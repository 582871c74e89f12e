package com.hp.ttauthlib.common;

/**
 * A central location to store the static variables for the Auth Lib.
 *
 */
public class TTAuthLibConstants {
    // Network related values
    public static final int    MAX_WIFI_CONNECTION_ATTEMPTS = 3;
    public static final int    WIFI_CONNECTION_WAIT_INTERVAL = 100;
    public static final int    WIFI_CONNECTION_DESIRED_RETRY_LIMIT = 30000;
    public static final String UTF_8 = "UTF-8";

    // Connection Test related values
    
    /**
     * A message indicating that the test has finished.
     */
    public static final String MSG_CONNECTION_COMPLETE = "MSG_CONNECTION_COMPLETE";

    /**
     * A message indicating that the test has encountered an error.
     */
    public static final String MSG_ERROR = "MSG_ERROR";

    /**
     * Extra contains the connection error code.
     */
    public static final String EXTRA_CONNECTION_RESULT = "com.hp.android.ttauthlib.extra.CONNECTION_RESULT";

    /**
     * A Server Address string.
     */
    public static final String EXTRA_SERVER_ADDRESS = "com.hp.android.ttauthlib.extra.SERVER_ADDRESS";

    /**
     * A server response string.
     */
    public static final String EXTRA_SERVER_RESPONSE = "com.hp.android.ttauthlib.extra.SERVER_RESPONSE";

    // Switch-Related Values

    /**
     * A message from the switch dialog indicating that a switch should be
     * started
     */
    public static final String MSG_SWITCH_START = "MSG_SWITCH_START";

    /**
     * A message indicating that the switch is complete.
     */
    public static final String MSG_ACTION_COMPLETE = "MSG_ACTION_COMPLETE";

    /**
     * A message indicating that we should inform the user that an authentiation is already in progress
     */
    public static final String MSG_ALREADY_AUTHENTICATING = "MSG_ALREADY_AUTHENTICATING";
    
    /**
     * Returns the NFC payload used to return to the server when the Prompt for Switch is completed
     */
    public static final String EXTRA_NDEF_BYTES = "com.hp.android.ttauthlib.extra.NDEF_BYTES";

    
    /**
     * User was allowed to switch to WIFI.
     */
    public static final String EXTRA_SWITCH_OVERRIDE = "com.hp.android.ttauthlib.extra.SWITCH_OVERRIDE";
    
    /**
     * Switch attempt was blocked.
     */
    public static final String EXTRA_SWITCH_BLOCKED = "com.hp.android.ttauthlib.extra.SWITCH_BLOCKED";

    /**
     * A message indicating that the user should be prompted to switch networks.
     */
    public static final String MSG_PROMPT_FOR_SWITCH = "MSG_PROMPT_FOR_SWITCH";

    /**
     * A message indicating that the user should be prompted to enable WIFI.
     */
    public static final String MSG_PROMPT_FOR_WIFI_ENABLE = "MSG_PROMPT_FOR_WIFI_ENABLE";
    
    /**
     * User id use  for the user authentication. 
     *
     */
    public static final String EXTRA_USER_ID = "com.hp.android.ttauthlib.extra.USER_ID";


    // Values related to the SSL Prompt and test.

    /**
     * A message indicating that we should prompt the user about SSL.
     */
    public static final String MSG_PROMPT_FOR_SSL_ACCEPT = "MSG_PROMPT_FOR_SSL_ACCEPT";

    /**
     * Extra holding the SSL state.
     */
    public static final String EXTRA_SSL_STATE = "com.hp.android.ttauthlib.extra.SSL_STATE";

    
    // Connection Manger Service related constants
    /**
     * This is the message number reseved for Connection Manger Service to let the service
     * associating the Client App Messenger.
     */
    public static final int CONNECTION_MANANGER_SERVICE_MSG__SERVICE_BIND                    = 0;
    
    /**
     * This is the message number reseved for Connection Manger Service to let the service
     * dissociating the Client App Messenger.
     */    
    public static final int CONNECTION_MANANGER_SERVICE_MSG__SERVICE_UNBIND                  = 1;
    
    /**
     * This is the message number reseved for Connection Manger Service to let the service
     * switch the network to the desired type.
     */    
    public static final int CONNECTION_MANANGER_SERVICE_MSG__SWITCH_NETWORK                  = 2;
    
    
    /**
     * This is the message number reserved for Connection Manger Service to let the service
     * disconnect the network from its connected AP.
     */
    public static final int CONNECTION_MANANGER_SERVICE_MSG__DISCONNECT_NETWORK                     = 3;
    
    /**
     * This is the message number reserved for Connection Manager Service to let the 
     * service restore the network to its original AP after the completion of the switching
     * network.
     */
    public static final int CONNECTION_MANANGER_SERVICE_MSG__RESTORE_NETWORK                       = 4;
    
    /**
     * This is the application intent to let CN get the service of Connection Manger Service via
     * the binder.
     */
    public static final String ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE = "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE";
  
    /**
     * This is the application intent for CN to inform Connection Manger Service of that we want
     * to cancel the current action
     */
    public static final String ACTION_TTA_CONNECTION_MANANGER_SERVICE_CANCEL_ACTION             = "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANANGER_SERVICE_CANCEL_ACTION";      

    /**
     * This is the intent used for the background process like the switch network
     */
    public static final String ACTION_TTA_CONNECTION_MANAGER_SERVICE_BEGIN  = "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_BEGIN";

}
