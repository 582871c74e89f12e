/*
 * Runs a connection-and-request sequence off the main thread. doInBackground classifies the saved
 * SSL state, probing the HPAC server through discover where needed, and may switch the device to
 * the printer's network. It then runs the connection action and reports each stage as a Message
 * through the callback messenger. The network switch is asynchronous: switchToPrintersNetwork
 * starts it and polls the volatile fields that onConnectionComplete sets from the connection
 * manager's callback. setLocalDesiredTimeout must be called before execution to affect the
 * per-attempt wait.
 */
package com.hp.ttauthlib.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.hp.ttauthlib.AccessControlServiceCommunication.HttpClientType;
import com.hp.ttauthlib.IServiceResponse;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.service.AuthenticationAction.AuthenticationType;
import com.hp.ttstarlib.common.IConnectionAction;
import com.hp.ttstarlib.common.IConnectionListener;
import com.hp.ttstarlib.common.IConnectionManager;
import com.hp.ttstarlib.handoverselect.IHandoverSelectUtilities;
import com.hp.ttstarlib.network.ConnectionManagerResult;

import java.lang.ref.WeakReference;

public class ConnectionTask extends AsyncTask<Void, Void, Intent> implements IConnectionListener {
    private static final String TAG = ConnectionTask.class.getSimpleName();
    /**
     * When true, a failed probe yields COULD_NOT_CONNECT instead of ATTEMPT_NETWORK_SWITCH, so the
     * device never leaves its current network.
     */
    private boolean mSwitchBlocked;
    /**
     * Passed through unchanged to connectToHandoverSelect on every switch attempt.
     */
    private boolean mSwitchOverride;
    /**
     * Milliseconds to wait for each switch attempt, polled in 100 ms steps, so 30000 gives 300
     * polls.
     */
    private int mLocalDesiredTimeout;
    private IMessenger mCallbackMessenger;
    /**
     * Written by onConnectionComplete on whatever thread the connection manager calls back on, and
     * read by the polling loop in switchToPrintersNetwork; volatile makes each write visible to
     * the loop without locking.
     */
    private volatile ConnectionManagerResult mConnectionManagerResult;
    private volatile boolean mConnectionReturned = false;
    /**
     * Held weakly so the task does not keep the context alive; get() may yield null, which is
     * passed on as is.
     */
    private WeakReference<Context> mAppContextRef;
    private IConnectionAction<IServiceResponse, AuthenticationType, HttpClientType> mConnectionAction;
    private IConnectionManager mConnectionManager;
    private IHandoverSelectUtilities mHsUtils;
    /**
     * Decides which probe getNetworkState runs and which client type the HPAC login in
     * doInBackground uses; null leads straight to COULD_NOT_CONNECT.
     */
    private SavedSslState mSslState;


    public ConnectionTask(boolean switchBlocked,
                          boolean switchOverride,
                          IMessenger callbackMessage,
                          Context appContext,
                          IConnectionManager connectionManager,
                          IConnectionAction<IServiceResponse, AuthenticationType, HttpClientType> action,
                          IHandoverSelectUtilities hsUtils,
                          SavedSslState sslState) {
        mCallbackMessenger = callbackMessage;
        mAppContextRef = new WeakReference<Context>(appContext);
        mSwitchOverride = switchOverride;
        mSwitchBlocked = switchBlocked;
        mConnectionAction = action;
        mConnectionManager = connectionManager;
        mConnectionManagerResult = ConnectionManagerResult.OK;
        mHsUtils = hsUtils;
        mSslState = sslState;

        // Default of 30 seconds per switch attempt; with three attempts the switch can wait about
        // 90 seconds before giving up.
        mLocalDesiredTimeout = 30000;
    }


    private enum NetworkState {
        OK,
        ATTEMPT_NETWORK_SWITCH,
        COULD_NOT_CONNECT,
        UI_PROMPT
    }

    /**
     * Maps the saved SSL state to the next step. States that already record a failure or a denial
     * skip probing. The trusted and allowed states probe the HPAC server via discover and fall
     * back only if the probe fails. The prompt-required state probes with a trust-all client and,
     * on success, asks the user to accept the certificate. Any state not tested here leaves OK.
     */
    private NetworkState getNetworkState() {
        NetworkState retVal = NetworkState.OK;
        if (mSslState != null) {
            if (mSslState == SavedSslState.could_not_connect ||
                    mSslState == SavedSslState.server_hostname_mismatch ||
                    mSslState == SavedSslState.user_denied_prompt) {

                // Example: user_denied_prompt with switching allowed gives ATTEMPT_NETWORK_SWITCH
                // without any network request.
                retVal = mSwitchBlocked ? NetworkState.COULD_NOT_CONNECT : NetworkState.ATTEMPT_NETWORK_SWITCH;
            }
            else if (mSslState == SavedSslState.server_trusted_no_prompt) {
                if (!discover(AuthenticationType.HPAC_SERVER_DISCOVERY, HttpClientType.STANDARD_CLIENT)) {
                    retVal = mSwitchBlocked ? NetworkState.COULD_NOT_CONNECT : NetworkState.ATTEMPT_NETWORK_SWITCH;
                }
            }
            else if (mSslState == SavedSslState.user_allowed_always ||
                    mSslState == SavedSslState.user_allowed_once) {

                // The user has already accepted the certificate, so the probe uses the trust-all
                // client.
                if (!discover(AuthenticationType.HPAC_SERVER_DISCOVERY, HttpClientType.TRUST_ALL_CLIENT)) {
                    retVal = mSwitchBlocked ? NetworkState.COULD_NOT_CONNECT : NetworkState.ATTEMPT_NETWORK_SWITCH;
                }
            }
            else if (mSslState == SavedSslState.server_untrusted_requires_prompt) {
                // Trust-all is needed just to reach the server; success here only proves
                // reachability, so the user still has to accept the certificate.
                if (!discover(AuthenticationType.HPAC_SERVER_DISCOVERY, HttpClientType.TRUST_ALL_CLIENT)) {
                    if (!mSwitchBlocked) {
                        Log.d(TAG, "Could not discover HPAC server, attempting to switch to printer's network");
                        retVal = NetworkState.ATTEMPT_NETWORK_SWITCH;
                    }
                    else {
                        Log.d(TAG, "Could not discover HPAC server, and network switch is blocked, so returning connection failure");
                        retVal = NetworkState.COULD_NOT_CONNECT;
                    }
                }
                else {
                    retVal = NetworkState.UI_PROMPT;
                }
            }
        }
        else {
            retVal = NetworkState.COULD_NOT_CONNECT;
        }
        return retVal;
    }

    @Override
    protected Intent doInBackground(Void... params) {
        AuthenticationType authenticationType;
        NetworkState networkState = getNetworkState();
        Intent responseIntent;
        if (networkState == NetworkState.COULD_NOT_CONNECT) { // couldn't get to hpac or the printer
            responseIntent = new Intent("MSG_ERROR");
            responseIntent.putExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT", ConnectionManagerResult.NO_NETWORK_CONNECTIVITY);
            sendMessage(responseIntent);
            return responseIntent;
        }
        else if (networkState == NetworkState.UI_PROMPT) { // the HPAC server's certificate needs to be accepted by the user
            // just send the message and return
            responseIntent = new Intent("MSG_PROMPT_FOR_SSL_ACCEPT");
            sendMessage(responseIntent);
            return responseIntent;
        }
        else if (networkState == NetworkState.ATTEMPT_NETWORK_SWITCH) { // could not connect w/ current network, try switching to printer's network

            responseIntent = switchToPrintersNetwork();
            // Every non-null intent switchToPrintersNetwork builds has one of these four actions,
            // including a MSG_CONNECTION_COMPLETE carrying a cancel or no-route result; null means
            // the switch and printer discovery both succeeded.
            if (responseIntent != null) { // if the result of the switch is that a message should be sent, send that message on to the intent receiver
                String action = responseIntent.getAction();
                if (action != null && (action.equals("MSG_CONNECTION_COMPLETE") ||
                        action.equals("MSG_PROMPT_FOR_SWITCH") ||
                        action.equals("MSG_PROMPT_FOR_WIFI_ENABLE") ||
                        action.equals("MSG_ERROR"))) {
                    sendMessage(responseIntent);
                    return responseIntent;
                }
            }
            // Reached only after a successful switch, so the login goes to the printer on its own
            // network.
            authenticationType = AuthenticationType.PRINTER_LOGIN;
        }
        else {
            authenticationType = AuthenticationType.HPAC_SERVER_LOGIN;
        }

        // this code is only reached if we think the network connection is good.
        // so the action's doAction() can assume that

        // tell the mCallbackMessenger that the connection has succeeded
        responseIntent = new Intent("MSG_CONNECTION_COMPLETE");
        responseIntent.putExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT", ConnectionManagerResult.SUCCESS);
        sendMessage(responseIntent);

        // send the request for either the HPAC server or the printer using the right transport channel
        IServiceResponse response;
        if (authenticationType == AuthenticationType.PRINTER_LOGIN) {
            // always use trust-all for printer login
            response = mConnectionAction.doAction(authenticationType, HttpClientType.TRUST_ALL_CLIENT);
        }
        else {
            // Matches the client getNetworkState used for the HPAC probe, so the login reaches the
            // server the same way the probe did.
            if (mSslState == SavedSslState.user_allowed_always || mSslState == SavedSslState.user_allowed_once) {
                response = mConnectionAction.doAction(authenticationType, HttpClientType.TRUST_ALL_CLIENT);
            }
            else {
                response = mConnectionAction.doAction(authenticationType, HttpClientType.STANDARD_CLIENT);
            }
        }

        // put the response into a new intent, so it doesn't interfere with the responseIntent above.
        responseIntent = new Intent("MSG_ACTION_COMPLETE");
        // The response is carried in the Message's data bundle with the intent as obj, not in the
        // intent's extras.
        Message actionMessage = Message.obtain(null, 0, responseIntent);
        if (actionMessage != null && actionMessage.getData() != null) {
            actionMessage.getData().putParcelable("com.hp.android.ttauthlib.extra.SERVER_RESPONSE", response);
            sendMessage(actionMessage);
        }
        else {
            // just send the response without any data
            Log.e(TAG, "Could not put IServiceResponse object in response intent");
            sendMessage(responseIntent);
        }

        // Undoes the switch made in switchToPrintersNetwork once the printer request is done; the
        // HPAC path never switched, so it restores nothing.
        if (authenticationType == AuthenticationType.PRINTER_LOGIN) {
            // restore the saved wifi state
            mConnectionManager.restoreConnectionState();
        }
        return responseIntent;
    }

    @Override
    protected void onPostExecute(Intent intent) {

    }

    /**
     * Tries up to RETRY_LIMIT connections to the printer's network, each waiting up to
     * mLocalDesiredTimeout in 100 ms polls. Only a FAILURE_TIMEOUT result triggers another
     * attempt; any other callback result ends the loop. Returns null on success with a reachable
     * printer, otherwise an intent describing the outcome for doInBackground to forward.
     */
    private Intent switchToPrintersNetwork() {
        Intent messageIntent;
        final int RETRY_LIMIT = 3;

        // notify the mCallbackMessenger that wifi switch has started
        Intent wifiIntent = new Intent("MSG_SWITCH_START");
        sendMessage(wifiIntent);

        // connect to the printer's network
        mConnectionManagerResult = ConnectionManagerResult.FAILURE_TIMEOUT;
        // keep retrying the connection in case of FAILURE_TIMEOUT
        for (int retryCount = 0; retryCount < RETRY_LIMIT; retryCount++) {
            // Cleared before connecting so a callback from an earlier attempt cannot end this
            // wait; it must precede the connect call in case the callback arrives during that
            // call.
            mConnectionReturned = false;
            mConnectionManager.connectToHandoverSelect(mAppContextRef.get(), mHsUtils, mSwitchOverride, this);
            // Example: 30000 ms gives 300 polls; any value below 100 gives 0, so the attempt does
            // not wait at all.
            int timeoutCount = mLocalDesiredTimeout / 100;

            int waitCount = 0;
            while (!mConnectionReturned && waitCount < timeoutCount) {
                // Cancellation is checked on each poll, so the task stops within about 100 ms,
                // restores the previous connection state and reports WIFI_SWITCH_CANCELLED.
                if (isCancelled()) {
                    mConnectionManager.restoreConnectionState();
                    Intent connectionCompleteIntent = new Intent("MSG_CONNECTION_COMPLETE");
                    connectionCompleteIntent.putExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT", ConnectionManagerResult.WIFI_SWITCH_CANCELLED);
                    return connectionCompleteIntent;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitCount++;
            }
            // A real result other than a timeout ends the retries, whether it is a success or a
            // failure.
            if (!ConnectionManagerResult.FAILURE_TIMEOUT.equals(mConnectionManagerResult))
                break;
            Log.d(TAG, "Wifi Connection Retry #" + (retryCount+1));
            // on wifi switch timeout, restore the connection state and initiate another switch attempt
            mConnectionManager.restoreConnectionState();
        }

        if (ConnectionManagerResult.SUCCESS.equals(mConnectionManagerResult)) {
            Log.d(TAG, "Connected to printers network, checking if server supports correct services...");
            // Joining the network is not enough; the printer must also answer its discovery
            // request, otherwise the switch is undone and FAILURE_NO_ROUTE_TO_PRINTER is reported.
            if (!discover(AuthenticationType.PRINTER_DISCOVERY, HttpClientType.TRUST_ALL_CLIENT)) {
                Log.d(TAG, "Could not get printer's discovery URL");
                mConnectionManager.restoreConnectionState();
                messageIntent = new Intent("MSG_CONNECTION_COMPLETE");
                messageIntent.putExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT", ConnectionManagerResult.FAILURE_NO_ROUTE_TO_PRINTER);
                return messageIntent;
            }

            return null;
        } else if (ConnectionManagerResult.PROMPT_USER.equals(mConnectionManagerResult)) {
            messageIntent = new Intent("MSG_PROMPT_FOR_SWITCH");
        } else if (ConnectionManagerResult.FAILURE_WIFI_DISABLED.equals(mConnectionManagerResult)) {
            messageIntent = new Intent("MSG_PROMPT_FOR_WIFI_ENABLE");
        } else {
            // Any other result, including FAILURE_TIMEOUT after the last attempt, is reported as
            // MSG_ERROR with the result attached.
            Log.e(TAG, "Error switching wifi: " + mConnectionManagerResult);
            messageIntent = new Intent("MSG_ERROR");
            messageIntent.putExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT", mConnectionManagerResult);
        }

        return messageIntent;
    }

    @Override
    public void onConnectionComplete(ConnectionManagerResult result) {
        mConnectionManagerResult = result;
        mConnectionReturned = true;
    }

    /**
     * Wraps the intent as obj of a Message with what 0; nothing is sent when the intent or
     * messenger is null, and a RemoteException is only printed.
     */
    private void sendMessage(Intent intent) {
        if (intent != null && mCallbackMessenger != null) {
            try {
                Message msg = Message.obtain(null, 0, intent);
                mCallbackMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when the Message already carries a data bundle, as for MSG_ACTION_COMPLETE; it has the
     * same null and RemoteException handling as the intent form.
     */
    private void sendMessage(Message message) {
        if (message != null && mCallbackMessenger != null) {
            try {
                mCallbackMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * Runs the given discovery action if a network interface is connected.
     *
     * @return true if the action returned a response without an error, false otherwise
     */
    private boolean discover(AuthenticationType type, HttpClientType clientType) {
        boolean retVal = false;
        if (mConnectionManager.hasConnectedNetworkInterface(mAppContextRef.get())) {
            IServiceResponse response = mConnectionAction.doAction(type, clientType);
            if (response != null) {
                // Either non-empty error field marks failure, even when the other is empty; a null
                // response also leaves false.
                if (!TextUtils.isEmpty(response.getErrorId()) || !TextUtils.isEmpty(response.getErrorMessage())) {
                    retVal = false;
                }
                else {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /***
     * @param localDesiredTimeout desired timeout for switching the Android device to the printer's network
     */
    protected void setLocalDesiredTimeout(int localDesiredTimeout) {
        // Takes effect only for attempts started after the call, because each attempt recomputes
        // its poll count; values below 100 produce no wait.
        mLocalDesiredTimeout = localDesiredTimeout;
    }
}
