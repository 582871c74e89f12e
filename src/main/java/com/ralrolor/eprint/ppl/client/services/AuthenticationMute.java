/*
 * Runs a silent fast enrollment in the background for the server entry named by an intent extra.
 * Each intent is handled on the IntentService worker thread. The entry is looked up in
 * ApplicationData, checked for a base URL, a user email and a token, and passed to
 * AuthenticationBase. On SUCCESS the server URL is probed over HTTPS, with a plain HTTP probe when
 * that gives could_not_connect or unknown. A toast is then posted through the Handler built in
 * onCreate, and a local broadcast with status SUCCESS is sent; every other outcome is only logged.
 */
package com.ralrolor.eprint.ppl.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrolor.epe.security.network.SslAnalyzerImpl;
import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.AuthenticationBase;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.net.URL;

public class AuthenticationMute extends IntentService {

    final int DEFAULT_TIMEOUT = 20000;
    Handler mHandler;

    AuthenticationBase mAuthenticationBase;
    /**
     * Overwritten for every intent. Intents are handled one after another on a single worker
     * thread, so only one entry is in use at a time.
     */
    ServerInfo mServerInfo;

    public AuthenticationMute() {
        super("MuteAuthentication");
        Log.d(Constants.LOG_TAG, "AuthenticationMute:AuthenticationMute ");


        mAuthenticationBase = new AuthenticationBase();
        mServerInfo = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Delegates to IntentService, whose default returns null, so clients start this service
        // rather than bind to it.
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(Constants.LOG_TAG, "AuthenticationMute:onHandleIntent ");

        String ServerInfoType = intent.getExtras().getString(
                "ePrint_DetailsFromServerInfo");
        mServerInfo = ApplicationData.getInstance().getServerInfoByType(ServerInfoType);

        // A null or incomplete entry ends the intent with a log line only, and no broadcast is
        // sent.
        if (isValidServerInfoForMuteAuthentication(mServerInfo)) {

            AuthenticationBase.FastEnrollmentAnswer lAwnser;
            // This is a blocking call, which is acceptable here because onHandleIntent runs off
            // the main thread.
            lAwnser = mAuthenticationBase.userTagRequestFastEnrollment(mServerInfo);

            if (lAwnser == AuthenticationBase.FastEnrollmentAnswer.SUCCESS) {
                Log.d(Constants.LOG_TAG, "AuthenticationMute:onHandleIntent authenticated! ");

                URL lURL = Util.getValidatedServerUrl(mServerInfo.getBaseURL());

                int port = -1;
                if (lURL.getPort() != -1) {
                    port = lURL.getPort();
                }

                SslType lSslType = new SslAnalyzerImpl().tryHTTPSConnection(lURL,
                        DEFAULT_TIMEOUT, true);

                // Only these two HTTPS outcomes lead to the HTTP attempt, and its result is not
                // used.
                if (lSslType == SslType.could_not_connect || lSslType == SslType.unknown) {
                    new SslAnalyzerImpl().tryHTTPConnection(lURL);
                }

                //show toast
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(Constants.LOG_TAG,
                                "AuthenticationMute:onHandleIntent authenticated via AuthenticateMute! ");
                        // Runs on the Handler's thread, because a Toast needs a Looper thread, not
                        // the IntentService worker.
                        Toast.makeText(AuthenticationMute.this,
                                R.string.authentication_request_activation_success, Toast.LENGTH_LONG).show();
                    }
                });

                //broadcast the successful mute authentication
                Intent broadCastIntent = new Intent(Constants.AUTENTICATION_MUTE);
                broadCastIntent.putExtra(Constants.STATUS, Constants.SUCCESS);
                // Delivered only to receivers registered with LocalBroadcastManager inside this
                // app process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
            } else {
                // Any answer other than SUCCESS sends no broadcast, so listeners only ever hear
                // about success.
                Log.d(Constants.LOG_TAG,
                        "AuthenticationMute:onHandleIntent authentication error: " +
                                lAwnser.toString());
            }
        } else {
            Log.d(Constants.LOG_TAG,
                    "AuthenticationMute:onHandleIntent MuteAuthentication is not configured on the Good Control Server.");
        }

    }

    /**
     * True only when the entry is non-null and its base URL, email and token are each non-null and
     * non-empty. For example, a token of length zero gives false.
     */
    private boolean isValidServerInfoForMuteAuthentication(ServerInfo aServerInfo) {

        boolean lValid = false;

        if (aServerInfo != null
                && (aServerInfo.getBaseURL() != null
                && aServerInfo.getBaseURL().length() > 0
                && aServerInfo.getUserEmail() != null
                && aServerInfo.getUserEmail().length() > 0
                && aServerInfo.getToken() != null
                && aServerInfo.getToken().length() > 0)
                ) {
            lValid = true;
        }

        Log.d(Constants.LOG_TAG,
                "MuteAuthentication:isValidServerInfoForMuteAuthentication " + lValid);
        Log.d(Constants.LOG_TAG,
                "MuteAuthentication:isValidServerInfoForMuteAuthentication " +
                        String.valueOf(aServerInfo));

        return lValid;
    }

    @Override
    public void onCreate() {
        Log.d(Constants.LOG_TAG, "MuteAuthentication:onCreate ");
        // The no-argument Handler binds to the Looper of the thread running onCreate, the main
        // thread for a service, so Runnables posted from the worker run there.
        mHandler = new Handler();
        super.onCreate();
    }
}
