package com.ralrolor.eprint.ppl.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.ralrolor.epe.security.network.VerifySslTypeAsyncTask;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.AuthenticationBase;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.services.AuthenticationMute;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.net.URL;

/**
 * Activates the user on the server of the type the launcher asks for: the mail address gets an
 * activation code, and the code (typed, or from the activation link) activates the user tag. An
 * enterprise server is first added by its address, after its SSL check.
 */
public class Authentication extends AbstractAuthentication {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        ed_code = (EditText) findViewById(R.id.ed_code);
        ed_email = (EditText) findViewById(R.id.ed_email);
        ed_servername = (EditText) findViewById(R.id.ed_servername);

        // The activation link that the server mails carries the code; one that names no known
        // directory type is not a link of this app.
        Uri uri = getIntent().getData();
        if (uri != null) {
            activationCode = uri.getQueryParameter(Constants.AUTHENTICATION_CODE);
            fromURI = activationCode != null;
        }
        mType = getType();
        if (mType == null) {
            new UserMessage(UserMessage.MessageCode.WRONG_LINK, this) {
                @Override
                public void onClickOK() {
                    finish();
                }
            };
            return;
        }

        serverInfo = ApplicationData.getInstance().getServerInfoByType(mType);
        // An enterprise server is stored only once it has been added.
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            serverInfo.setType(mType);
        }
        Log.d(Constants.LOG_TAG, "Authentication::onCreate " + serverInfo);

        // An enterprise server set up for silent enrolment (its address, the user's e-mail and a
        // token it trusts) enrols without a code; mMessageReceiver then closes this screen.
        if (mType.equals("ENTERPRISE")) {
            Intent mute = new Intent(this, AuthenticationMute.class);
            mute.putExtra("ePrint_DetailsFromServerInfo", mType);
            startService(mute);
        }

        findViewById(R.id.authentication_request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActivationCode();
            }
        });

        findViewById(R.id.authentication_activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ed_code.getText().toString().trim().length() == 0) {
                    new UserMessage(UserMessage.MessageCode.CODE_EMPTY, Authentication.this);
                } else {
                    onActivate();
                }
            }
        });

        findViewById(R.id.authentication_add_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEnterpriseServer();
            }
        });

        if (savedInstanceState != null) {
            flipper.setDisplayedChild(savedInstanceState.getInt(CURRENT_SCREEN));
        } else if (fromURI) {
            onActivate();
        } else if (serverInfo.getBaseURL() == null || serverInfo.getBaseURL().length() == 0) {
            changeScreen(Screen.ADDENTERPRISE);
        } else {
            checkUserTagAndValidation();
        }
    }

    /**
     * Asks the server to mail an activation code to the typed address, then shows the code entry.
     */
    private void requestActivationCode() {
        String email = ed_email.getText().toString().trim();
        if (!Util.isValidEmail(email)) {
            new UserMessage(UserMessage.MessageCode.EMAIL_INVALID, this);
            return;
        }
        serverInfo.setUserEmail(email);

        progressDialog = ProgressDialog.show(this, "", getText(R.string.checking), true);
        requestActivationGoTask = new AsyncTask<Integer, Integer, AuthenticationBase.activationCodeRequestAnswer>() {
            protected AuthenticationBase.activationCodeRequestAnswer doInBackground(Integer... integers) {
                return mAuthenticationBase.activationCodeRequest(serverInfo);
            }

            protected void onPostExecute(AuthenticationBase.activationCodeRequestAnswer answer) {
                Log.d(Constants.LOG_TAG, "Authentication.requestActivationCode:onPostExecute " + answer);
                progressDialog.dismiss();
                if (answer == AuthenticationBase.activationCodeRequestAnswer.REQUEST_OK) {
                    changeScreen(Screen.ACTIVATE);
                } else {
                    new UserMessage(UserMessage.MessageCode.REQUEST_ACTIVATION_ERROR, Authentication.this);
                }
            }
        };
        requestActivationGoTask.execute(TRUE);
    }

    /**
     * Checks the SSL of the typed server; onPostSslVerification adds it.
     */
    private void addEnterpriseServer() {
        URL url = Util.getValidatedServerUrl(ed_servername.getText().toString().trim());
        if (url == null) {
            new UserMessage(UserMessage.MessageCode.URL_INVALID, this);
            return;
        }
        serverInfo.setBaseURL(url.toString());

        sslProgressDialog = new ProgressDialog(this);
        sslProgressDialog.setIndeterminate(true);
        sslProgressDialog.setMessage(getText(R.string.checking));
        sslProgressDialog.setCancelable(false);
        new VerifySslTypeAsyncTask<Authentication>(this, sslProgressDialog).execute(url.toString());
    }
}
