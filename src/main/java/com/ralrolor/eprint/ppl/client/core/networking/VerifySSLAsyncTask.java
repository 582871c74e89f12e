/*
 * Runs a server SSL check off the main thread and reacts to the result on the UI thread. A
 * progress dialog is shown before the check and dismissed afterwards. The background step hands
 * the address, timeout and prior state to the network manager's testSslSite. If the activity is
 * still alive, a non-null result is written into the extras bundle, opens SSLPrompt for a host
 * name mismatch, and is then passed to the State object. A null result shows a cannot-connect
 * alert instead.
 */
package com.ralrolor.eprint.ppl.client.core.networking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.activities.SSLPrompt;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.State;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * asyn task for verifying the SSL during various flow
 */
public class VerifySSLAsyncTask<T extends AppCompatActivity> extends AsyncTask<Void, Void, ServerSslState> {

    //
    // Private members
    //

    private WeakReference<T> mActivity;
    private ProgressDialog mProgressDialog;
    private URL mAddress;
    private ServerSslState mState;
    private int mConnectionTimeout;
    private AbstractNetworkManager mNetworkManager;
    private Bundle mExtras;

    /**
     * Saves the SSL state
     */
    private State mSavior;


    /**
     * Public API
     */
    public VerifySSLAsyncTask(T activity, ProgressDialog dialog, AbstractNetworkManager networkManager, URL address, int connectionTimeout, Bundle extras, ServerSslState state, State savior) {
        // The activity is held weakly so the task does not keep it alive; get() returns null once
        // it is gone, and both UI callbacks then skip their dialog work.
        mActivity = new WeakReference<T>(activity);
        mProgressDialog = dialog;
        mAddress = address;
        mConnectionTimeout = connectionTimeout;
        mNetworkManager = networkManager;
        mExtras = extras;
        mState = state;
        mSavior = savior;
    }


    //
    // Inherited methods
    //

    @Override
    protected void onPreExecute() {
        Log.d(Constants.LOG_TAG, "VerifySSLAsyncTask:onPreExecute ");

        T activity = mActivity.get();

        if (activity != null && mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }


    }

    @Override
    protected ServerSslState doInBackground(Void... params) {
        Log.d(Constants.LOG_TAG, "VerifySSLAsyncTask:doInBackground: " + mAddress);
        // Runs on the worker thread with mState as the starting state; a null return is treated as
        // a connection failure in onPostExecute.
        return mNetworkManager.testSslSite(mAddress, mConnectionTimeout, mState, false);

    }

    @Override
    protected void onPostExecute(ServerSslState state) {
        Log.d(Constants.LOG_TAG, "VerifySSLAsyncTask::onPostExecute: " + (state != null ? state.getSavedSslState() : null));

        T activity = mActivity.get();
        // A caller may pass null extras, so an empty bundle is created to give putSerializable a
        // target.
        mExtras = (mExtras == null) ? new Bundle() : mExtras;

        Log.d(Constants.LOG_TAG, "VerifySSLAsyncTask::onPostExecute::activity is  " + ((activity != null) ? activity.getLocalClassName() : "activity is null"));

        if (activity != null) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (state != null) {
                SavedSslState savedSslState = state.getSavedSslState();
                mExtras.putSerializable("key_SSL_STATE_ACTION", savedSslState);
                Log.d(Constants.LOG_TAG, "VerifySSLAsyncTask::" + savedSslState);

                // Trigger the SSL prompt...
                if (savedSslState == SavedSslState.server_hostname_mismatch) {

                    Intent sslIntent = new Intent(activity, SSLPrompt.class);
                    sslIntent.putExtras(mExtras);
                    // The prompt receives every extra, including key_SSL_STATE_ACTION, and its
                    // answer comes back to the activity's onActivityResult with request code 7.
                    activity.startActivityForResult(sslIntent, 7);

                }

                // The state is saved for every non-null result, including a mismatch, right after
                // the prompt is started.
                mSavior.save(state);

            } else {
                // This branch runs only with a live activity, so its resources can supply the
                // message text.
                showErrorMessage(activity.getString(R.string.hpac_cant_connect), activity);
                Log.d(Constants.LOG_TAG, "VerifySSLAsyncTask::showErrorMessage");
            }

        }
    }
     /*
     * Private Methods
     */


    /**
     * Show an error message to the user
     *
     * @param msg
     */
    private void showErrorMessage(String msg, T activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(msg);
        // With a null listener, the OK button only closes the dialog.
        alert.setPositiveButton(R.string.ok, null);
        alert.create().show();
    }
}
