/*
 * Runs the activation flow for a PPL or enterprise server described by the static serverInfo. It
 * switches a ViewFlipper among the four Screen pages and queries the server for a user tag in a
 * background task. Based on the activation status it then shows the request, activate or
 * add-server page, and sends the activation code in a second background task whose numeric result
 * picks an error message or a persisted activated state. Enterprise addresses come in through
 * onPostSslVerification and addEnterpriseGo, which then start the user tag check. A local
 * broadcast can close the screen, and leaving the ACTIVATE page posts a notification that onResume
 * and a successful activation cancel.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrolor.epe.security.network.SslConsultant;
import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.AuthenticationBase;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.authentication.Envelope;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagActivate;
import com.ralrolor.eprint.ppl.client.operations.sync.SyncEnvelope;
import com.ralrolor.eprint.ppl.client.operations.sync.SyncOperation;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Implements SslConsultant so that the SSL check of an enterprise address reports back through
 * onPostSslVerification, which either opens SSLPrompt or continues with addEnterpriseGo.
 */
public class AbstractAuthentication extends ActivityBase implements
        SslConsultant {

    /**
     * Used as TRUE == 1 to yield true and TRUE != 1 to yield false, and as the argument to both
     * task executions, which doInBackground does not read.
     */
    public static final int TRUE = 1;

    /**
     * Each value is a ViewFlipper child index: changeScreen passes it to setDisplayedChild and the
     * displayed child is compared against it, so the flipper's children must be ordered 0 to 3 as
     * listed here.
     */
    public static enum Screen {
        REQUEST_ACTIVATION(0), ACTIVATE(1), ADDENTERPRISE(2), BLANK(3);
        public int value;

        Screen(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Kept in a field so that the activation progress dialog's cancel listener can cancel the
     * running task.
     */
    public AsyncTask<Integer, Integer, Integer> activationTask;

    // Check if there is a userTag for the server connected.
    public AsyncTask<Integer, Integer, Integer> checkUserTagAndValidationTask;

    // Request activation
    public AsyncTask<Integer, Integer, AuthenticationBase.activationCodeRequestAnswer> requestActivationGoTask;
    /**
     * The two results the user tag task returns; onPostExecute treats anything other than
     * EXECUTE_ERROR as success.
     */
    public static final int EXECUTE_ERROR = 1;
    public static final int EXECUTE_SUCCESS = 2;

    public ProgressDialog progressDialog;

    public AuthenticationBase mAuthenticationBase;
    public TextView authentication_change_server;
    public EditText ed_email, ed_code, ed_servername;
    public ViewFlipper flipper;

    /**
     * Static, so every instance shares it; the receiver, onResume, both tasks and addEnterpriseGo
     * all read it, and onActivate, checkUserTagAndValidation and addEnterpriseGo dereference it
     * without a null check, so it must be set before they run.
     */
    public static ServerInfo serverInfo;
    /**
     * Bundle key under which onSaveInstanceState stores the index of the displayed flipper child.
     */
    public final String CURRENT_SCREEN = "current_screen";

    /**
     * When true, onActivate sends activationCode instead of the ed_code text, and the 403, 400 and
     * 401 dialogs also finish the activity.
     */
    public boolean fromURI = false;
    public String mType;
    public String activationCode = null;
    public ProgressDialog sslProgressDialog;
    /**
     * Selects the terms-of-use variant of the PPL user tag failure message in
     * checkUserTagAndValidation.
     */
    public boolean from_termsofuse = false;

    // Closes the screen once a successful enterprise result is broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Constants.LOG_TAG,
                    "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive ");

            // Status is compared case-insensitively; a non-success status, a null serverInfo or a
            // PPL server only logs, so only an enterprise success closes the screen.
            String status = intent.getStringExtra(Constants.STATUS);
            if (status.equalsIgnoreCase(Constants.SUCCESS)
                    && serverInfo != null
                    && serverInfo.getType().equalsIgnoreCase("ENTERPRISE")) {
                Log.d(Constants.LOG_TAG,
                        "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive SUCCESS");
                finish();
            } else {
                Log.d(Constants.LOG_TAG,
                        "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive FAIL");
            }
        }
    };

    /**
     * Passes the authentication layout to ActivityBase and creates the AuthenticationBase that
     * checkUserTagAndValidation uses for the user tag request.
     */
    public AbstractAuthentication() {
        super(R.layout.authentication, false);
        mAuthenticationBase = new AuthenticationBase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.AUTENTICATION_MUTE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Clears any pending-authentication notification. If some server is authenticated and
     * ApplicationData's stored entry of the same type has activation status 1, the screen closes
     * and the home screen opens. The status is read from ApplicationData's entry, not from the
     * static field.
     */
    @Override
    public void onResume() {
        Log.d(Constants.LOG_TAG, "AbstractAuthentication::onResume");
        cancelNotification();
        if (ApplicationData.getInstance().isAuthenticatedAny()) {
            if (serverInfo != null && serverInfo.getType() != null) {
                ServerInfo serverInfo1 = ApplicationData.getInstance()
                        .getServerInfoByType(serverInfo.getType());
                if (serverInfo1.getActivationStatus() == 1) {
                    finish();
                    onClickHomeButton();
                }
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The displayed page index is saved only when a bundle is given and the flipper exists.
        if (outState != null) {
            super.onSaveInstanceState(outState);
            if (flipper != null) {
                outState.putInt(CURRENT_SCREEN, flipper.getDisplayedChild());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving while the ACTIVATE page is shown posts the pending-authentication notification;
        // the result is set to RESULT_CANCELED on every stop.
        if (flipper != null) { // it's null if user is activated.
            if (flipper.getDisplayedChild() == Screen.ACTIVATE.getValue()) {
                sendNotification();
            }
        }
        setResult(RESULT_CANCELED);
    }

    /**
     * Without a data URI, the launcher's "PPL" extra gives "PPL" and its absence "ENTERPRISE".
     * With one, a "dir" of PPL or PARTNER gives "PPL", ENTERPRISE gives "ENTERPRISE", and anything
     * else or a missing parameter gives null.
     */
    public String getType() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            return getIntent().getBooleanExtra("PPL", false) ? "PPL" : "ENTERPRISE";
        }
        // Example: a data URI with ?dir=partner returns "PPL", ?dir=Enterprise returns
        // "ENTERPRISE", and ?dir=other returns null without logging.
        String mainType = uri.getQueryParameter("dir");

        if (mainType != null) {
            if (mainType.equalsIgnoreCase("PPL")
                    || mainType.equalsIgnoreCase("PARTNER")) {
                return "PPL";
            } else if (mainType
                    .equalsIgnoreCase("ENTERPRISE")) {
                return "ENTERPRISE";
            }
        } else {
            Log.e(Constants.LOG_TAG,
                    "AbstractAuthentication:getType COULD NOT READ DIRECTORY: " + uri.toString());
        }
        return null;
    }

    /**
     * Locks the screen and shows a cancelable progress dialog, then sends the code on a background
     * thread through requestActivation. onPostExecute maps the result: 1 or 500 show an error and
     * finish, 999 reports a disabled enterprise user, 403 a wrong code, 400 or 401 an invalid key,
     * and 200 stores the activation. Any other value shows the generic error and finishes.
     */
    public void onActivate() {
        Log.d(Constants.LOG_TAG,
                "AbstractAuthentication:onActivate ");

        lockScreen();

        progressDialog = ProgressDialog.show(this, "", getText(R.string.checking),
                true);
        progressDialog.setCancelable(TRUE == 1);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog unlocks the screen and cancels the task with interruption.
                unlockScreen();
                if (activationTask != null) {
                    activationTask.cancel(TRUE == 1);
                }
            }
        });

        activationTask = new AsyncTask<Integer, Integer, Integer>() {
            protected Integer doInBackground(Integer... integers) {
                Log.d(Constants.LOG_TAG,
                        "AbstractAuthentication.onActivate().new AsyncTask() {...}:doInBackground ");

                // A code from a URI is used as given, while a typed code is trimmed of surrounding
                // spaces.
                String username = fromURI ? activationCode :
                        ed_code.getText().toString().trim();
                return requestActivation(username);
            }

            protected void onPostExecute(Integer result) {
                Log.d(Constants.LOG_TAG,
                        "AbstractAuthentication.onActivate().new AsyncTask() {...}:onPostExecute " + result);

                progressDialog.dismiss();
                unlockScreen();
                // 1 is the value requestActivation keeps when the operation produced no result.
                if (result == 1 || result == 500) {
                    new UserMessage(
                            UserMessage.MessageCode.REQUEST_ACTIVATION_ERROR,
                            AbstractAuthentication.this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    };

                } else if (result == 999) { // disabled enterprise user.
                    new UserMessage(
                            UserMessage.MessageCode.ENTERPRISE_USER_DISABLED,
                            AbstractAuthentication.this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    };

                } else if (result == 403) {
                    new UserMessage(
                            UserMessage.MessageCode.REQUEST_ACTIVATION_NOT_CORRECT,
                            AbstractAuthentication.this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            // For a typed code the activity stays open on the current page after
                            // OK, so another code can be entered; a code from a URI has no field
                            // to edit, so the screen closes.
                            if (fromURI) {
                                finish();
                            }
                        }
                    };

                } else if (result == 401 || result == 400) {
                    new UserMessage(
                            UserMessage.MessageCode.REQUEST_ACTIVATION_INVALID_KEY,
                            AbstractAuthentication.this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            if (fromURI) {
                                finish();
                            }
                        }
                    };

                } else if (result == 200) {
                    // Shows the BLANK page, clears the notification and sets activation status 1
                    // on the shared serverInfo, which updateServerInfo then writes into
                    // ApplicationData.
                    changeScreen(Screen.BLANK);
                    cancelNotification();

                    serverInfo.setActivationStatus(1);

                    ApplicationData applicationData = ApplicationData
                            .getInstance();
                    ApplicationSettings appSettings = applicationData
                            .getApplicationSettings();

                    applicationData.updateServerInfo(serverInfo);

                    Toast.makeText(
                            getApplicationContext(),
                            AbstractAuthentication.this.getString(R.string.authentication_request_activation_success),
                            Toast.LENGTH_LONG).show();

                    setResult(RESULT_OK);

                    // Settings are changed only when present: the splash is turned off and the
                    // button for this server's type ("PPL" or any other type as enterprise) is
                    // enabled.
                    if (appSettings != null) {
                        // reset time calculations to start fresh
                        appSettings.setLastSyncAttempt(-1);
                        appSettings.setShowInitialSplash(TRUE != 1);
                        if (serverInfo.getType().equals("PPL")) {
                            appSettings.setButtonEnablePPL(TRUE == 1);
                        } else {
                            appSettings.setButtonEnableEnterprise(TRUE == 1);
                        }
                    }

                    // Persists the settings changed above before leaving, so the activated state
                    // survives a restart.
                    applicationData.persist(ApplicationData.PersistenceType.SETTINGS);

                    onClickHomeButton();
                    finish();
                } else {
                    Log.d(Constants.LOG_TAG,
                            "AbstractAuthentication.onActivate().new AsyncTask() {...}:onPostExecute  Generic error result is: "
                                    + result);
                    new UserMessage(
                            UserMessage.MessageCode.REQUEST_ACTIVATION_ERROR,
                            AbstractAuthentication.this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    };
                }
            }
        };
        // Starts the background request; the dialog stays up until onPostExecute dismisses it.
        activationTask.execute(TRUE);
    }

    /**
     * Needs a non-null flipper; it also takes focus after the page change.
     */
    public void changeScreen(Screen view) {
        flipper.setDisplayedChild(view.getValue());
        flipper.requestFocus();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // connection & AUTHENTICATION
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public int requestActivation(String key) {
        int result = 1;

        Log.d(Constants.LOG_TAG,
                "AbstractAuthentication:requestActivation " + key);

        OperationUserTagActivate operation = new OperationUserTagActivate(
                serverInfo);
        operation.setActivationCode(key, null);

        // AUTHENTICATE
        OperationProcessor op = OperationProcessor.getInstance();
        // The processor fills the operation's result, which is read back from the operation right
        // after.
        op.process(operation);

        OperationResult<Envelope> operationResult = operation
                .getOperationResult();

        if (operationResult != null) {

            if (serverInfo.getType().equals("ENTERPRISE")) {

                // to handle the disabled user case
                SyncOperation syncOperation = new SyncOperation(
                        serverInfo, null);
                OperationResult resultSync = OperationProcessor.getInstance()
                        .process(syncOperation);
                if (resultSync.getHttpCode() == 403) {
                    if (((SyncEnvelope) resultSync.getEnvelope()).getHeader().getStatus()
                            .getCode().equals("1")) {
                        Log.w(Constants.LOG_TAG, "User not authorized.");
                        ApplicationSettings applicationSettings = ApplicationData
                                .getInstance().getApplicationSettings();
                        applicationSettings.setLastSyncAttempt(-1);

                        result = 999;
                        return result;
                    }
                }
            }
            result = operationResult.getHttpCode();
        }
        return result;

    }

    // Check if any userTag and activation status
    public void checkUserTagAndValidation() {

        Log.d(Constants.LOG_TAG,
                "AbstractAuthentication:checkUserTagAndValidation ");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(this, "",
                getText(R.string.initializing), true);
        progressDialog.setCancelable(TRUE == 1);
        progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        unlockScreen();
                        if (checkUserTagAndValidationTask != null) {
                            checkUserTagAndValidationTask.cancel(TRUE == 1);
                            // Cancelling while the BLANK page is shown would leave nothing on
                            // screen, so the activity finishes.
                            if (flipper.getDisplayedChild() == Screen.BLANK
                                    .getValue()) {
                                finish();
                            }
                        }
                    }
                });

        checkUserTagAndValidationTask = new AsyncTask<Integer, Integer, Integer>() {
            protected Integer doInBackground(Integer... integers) {

                AuthenticationBase.userTagRequestAnswer answer = mAuthenticationBase
                        .userTagRequest(serverInfo);

                if (answer == AuthenticationBase.userTagRequestAnswer.ERROR) {
                    return EXECUTE_ERROR;
                }
                return EXECUTE_SUCCESS;
            }

            protected void onPostExecute(Integer result) {

                unlockScreen();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (result == EXECUTE_ERROR) {

                    ApplicationData.getInstance().getApplicationSettings().cleanEnterpriseSSLState();
                    UserMessage.MessageCode errorCode = null;
                    if (serverInfo.getType().equalsIgnoreCase("PPL")) {
                        if (!from_termsofuse) {
                            errorCode = UserMessage.MessageCode.REQUEST_USERTAG_FAIL;
                        } else {
                            errorCode = UserMessage.MessageCode.REQUEST_USERTAG_FAIL_FROMTERMSOFUSE;
                        }
                    } else {
                        errorCode = UserMessage.MessageCode.REQUEST_USERTAG_FAIL_ENTERPRISE;
                    }

                    new UserMessage(errorCode, AbstractAuthentication.this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            ApplicationSettings appSettings = ApplicationData
                                    .getInstance().getApplicationSettings();
                            if (serverInfo.getType().equalsIgnoreCase("PPL")) {
                                appSettings.setButtonEnablePPL(false);

                                finish();
                            } else { // enterprise: back to the server screen
                                appSettings.setButtonEnableEnterprise(false);

                                changeScreen(Screen.ADDENTERPRISE);
                            }
                        }
                    };
                } else {
                    // Settings are persisted on every successful answer before the status is
                    // inspected; status 1 persists them again.
                    ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);

                    if (serverInfo.getActivationStatus() == 1) {
                        ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);
                        new UserMessage(UserMessage.MessageCode.USERTAG_ALREADY_ACTIVATED,
                                AbstractAuthentication.this) {
                            @Override
                            public void onClickOK() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        };

                    } else if (serverInfo.getActivationStatus() == 0) {
                        changeScreen(Screen.ACTIVATE);
                    } else if (serverInfo.getActivationStatus() == -1) {
                        if (serverInfo.getType().equalsIgnoreCase("PPL")) {
                            changeScreen(Screen.REQUEST_ACTIVATION);
                        } else {
                            if (flipper.getDisplayedChild() == Screen.ADDENTERPRISE
                                    .getValue()) {
                                changeScreen(Screen.REQUEST_ACTIVATION);
                            } else {
                                changeScreen(Screen.ADDENTERPRISE);
                            }
                        }
                    }
                }
            }
        };
        checkUserTagAndValidationTask.execute(TRUE);
    }

    /**
     * Does nothing when notifications are disabled in the settings. It posts an ongoing,
     * auto-cancel notification whose tap opens Settings, under id 1234, the same id
     * cancelNotification removes.
     */
    public void sendNotification() {
        if (!ApplicationData.getInstance().getApplicationSettings()
                .getEnableNotifications()) {
            return;
        }
        Log.d(Constants.LOG_TAG,
                "AbstractAuthentication:isElegibleForLinkAuthentication - New notification");
        String notification_title = getString(R.string.pending_authentication);
        String notification_text = getString(R.string.you_have_pending_authentication);

        String notification_tick = getString(R.string.pending_authentication);

        Intent notifIntent = getIntent();
        notifIntent.setAction("notification" + System.currentTimeMillis());

        // the notification opens the settings screen
        Intent intent2Settings = new Intent(getApplicationContext(),
                Settings.class);

        PendingIntent pendingItent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent2Settings,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Ongoing keeps the notification from being swiped away; it goes away when tapped, through
        // auto-cancel, or through cancelNotification.
        Notification notification = new Notification.Builder(this)
                .setAutoCancel(TRUE == 1).setTicker(notification_tick)
                .setContentTitle(notification_title)
                .setContentText(notification_text)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingItent).setOngoing(TRUE == 1).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(1234, notification);
        }
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1234);
        }
    }

    /**
     * Takes serverInfo's base URL, optionally rewritten to http, normalizes and validates it,
     * stores it, persists the settings and starts the user tag check. An invalid address only
     * shows URL_INVALID and changes nothing.
     */
    public void addEnterpriseGo(boolean force_http) {
        Log.d(Constants.LOG_TAG, "AbstractAuthentication:addEnterpriseGo useHttp = " + force_http);
        String url = serverInfo.getBaseURL();

        if (force_http) {
            try {
                URL url1 = new URL(url);
                URL url2 = new URL("http", url1.getHost(), url1.getPort(),
                        url1.getFile());
                url = url2.toString();
            } catch (MalformedURLException e) {
                Log.e(Constants.LOG_TAG,
                        "AbstractAuthentication:addEnterpriseGo " + e.getMessage());
            }
        }

        String formatedUrl = Util.normalizeEnterpriseServer(url);
        if (Util.isValidURL(formatedUrl)) {
            String oldUrl = serverInfo.getBaseURL();
            // The user tag is dropped whenever the normalized address differs case-insensitively
            // from the stored one. A forced http rewrite of a stored https address always counts
            // as different.
            if (oldUrl != null && !oldUrl.equalsIgnoreCase(formatedUrl)) {
                serverInfo.setUserTag(null);
            }

            serverInfo.setBaseURL(formatedUrl);
            ApplicationData applicationData = ApplicationData.getInstance();
            ApplicationSettings settings = applicationData
                    .getApplicationSettings();
            settings.setButtonEnableEnterprise(TRUE == 1);

            applicationData.updateServerInfo(serverInfo);
            applicationData.persist(ApplicationData.PersistenceType.SETTINGS);

            // The URL and the enabled enterprise button are persisted before the check starts, so
            // they remain even if the check fails.
            checkUserTagAndValidation();
        } else {
            new UserMessage(UserMessage.MessageCode.URL_INVALID,
                    AbstractAuthentication.this) {
                @Override
                public void onClickOK() {
                }
            };
        }
    }

    @Override
    public void onPostSslVerification(final SslType sslInfoType) {
        // A hostname mismatch and an invalid certificate both open SSLPrompt with the
        // hostname-mismatch action, under request code 7 for onActivityResult. Any other result
        // is stored as always allowed, and the server is added, over HTTP when the check reported
        // plain http.
        if (sslInfoType == SslType.https_hostname_does_not_match
                || sslInfoType == SslType.https_certificate_invalid) {

            final Intent intent = new Intent(this, SSLPrompt.class);
            intent.putExtra("key_SSL_STATE_ACTION",
                    SavedSslState.server_hostname_mismatch);
            startActivityForResult(intent, 7);
        } else {
            ApplicationSettings settings = ApplicationData.getInstance()
                    .getApplicationSettings();
            settings.setEnterpriseSSLState(new ServerSslState(new Date(),
                    SavedSslState.user_allowed_always));
            ApplicationData.getInstance().getApplicationSettings()
                    .setEnterpriseSslType(sslInfoType);

            // The server is added over HTTP only when the check reported SslType.http; every other
            // accepted type keeps the stored scheme.
            addEnterpriseGo(sslInfoType == SslType.http);
        }
    }

    /**
     * Only an OK result for request code 7, the SSLPrompt launched by onPostSslVerification, is
     * handled: it clears the stored enterprise SSL type and closes the activity. Any other result
     * is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(Constants.LOG_TAG,
                "AbstractAuthentication::onActivityResult request code="
                        + requestCode + " resultCode=" + resultCode);

        if (resultCode == RESULT_OK && requestCode == 7) {
            ApplicationSettings settings = ApplicationData.getInstance()
                    .getApplicationSettings();
            settings.setEnterpriseSslType(null);

            finish();
        }
    }
}
