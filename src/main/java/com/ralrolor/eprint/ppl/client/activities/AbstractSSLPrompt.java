package com.ralrolor.eprint.ppl.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttstarlib.nfc.NfcHandler;

/**
 * activity holds the basic framework for our ssl fragments to display
 */
public abstract class AbstractSSLPrompt extends AbstractPrompt {

    private SavedSslState mSSLState;
    private CheckBox mRememberBox;
    private boolean mShowRememberTrust;

    /**************************************************************************************************
     * Initializes ssl state so that proper fragment is setup
     **************************************************************************************************/
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(Constants.LOG_TAG, getLocalClassName()+ "::onCreate");
        mSSLState = SavedSslState.could_not_connect;
        Bundle extras = null;
        // mIntent is instantiated in abstract parent
        if (mIntent!=null) {
            extras = mIntent.getExtras();
        }
        if (extras != null) {
            mSSLState = (SavedSslState) extras.getSerializable("key_SSL_STATE_ACTION");
            mShowRememberTrust = extras.getBoolean("key_SHOW_REMEMBER_TRUST_DECISION", true);
        }
        setFragment();
    }

    /**************************************************************************************************
     * Enables our nfc handlers so that nfc events are still intercepted
     **************************************************************************************************/
    @Override
    public void onResume()
    {
        Log.d(Constants.LOG_TAG, getLocalClassName()+ "::onResume");
        super.onResume();
        NfcHandler.enableForegroundDispatch(this);
    }

    /**************************************************************************************************
     * Disables foreground pushes so that our apps Nfc handler does not stay active after activity is dead
     **************************************************************************************************/
    @Override
    public void onPause() {
        super.onPause();
        NfcHandler.disableForgroundDispatch(this);
    }


    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**************************************************************************************************
     * Saves ssl state so we can setup correct fragment if context lost
     **************************************************************************************************/
    @Override
    protected void onSaveInstanceState(final Bundle tosavedInstanceState)
    {
        super.onSaveInstanceState(tosavedInstanceState);
        tosavedInstanceState.putSerializable("key_SSL_STATE_ACTION", mSSLState);

        if (mRememberBox!=null) {
            tosavedInstanceState.putBoolean(
                    "key_REMEMBER_TRUST_DECISION", mRememberBox.isChecked());
        }
    }

    /**************************************************************************************************
     * Restores ssl state so we can setup correct fragment if context lost
     **************************************************************************************************/
    @Override
    protected void onRestoreInstanceState(final Bundle fromSavedInstanceState)
    {
        super.onRestoreInstanceState(fromSavedInstanceState);
        mSSLState = (SavedSslState) fromSavedInstanceState.getSerializable(
                "key_SSL_STATE_ACTION");

        if (mRememberBox!=null) {
            mRememberBox.setChecked(fromSavedInstanceState.getBoolean(
                    "key_REMEMBER_TRUST_DECISION", false));
        }
    }


    /**************************************************************************************************
     * fragments are setup based on ssl state provided by intent
     **************************************************************************************************/
    private void setFragment()
    {
        Log.d(Constants.LOG_TAG, this.getLocalClassName() + "::setFragment " + mSSLState);
        // make sure fragment container is present
        if (findViewById(R.id.ssl_prompt_fragment_container)!=null)
        {
            switch (mSSLState) {

                case server_trusted_no_prompt:
                case user_allowed_always:
                    // pass ssl state back to the caller
                    mIntent.putExtra("key_FROM_SSL_ACTION", true);
                    mIntent.putExtra("key_SSL_STATE_ACTION", SavedSslState.server_trusted_no_prompt);
                    setResult(Activity.RESULT_OK, mIntent);
                    finish();

                    break;

                case server_untrusted_requires_prompt:// allow user to continue
                    proceed();
                    break;

                case server_hostname_mismatch:
                    setUpSslBlocking();
                    break;

                default:
                    setResult(Activity.RESULT_CANCELED, mIntent);
                    finish();
                    break;
            }
        }

    }

    /**************************************************************************************************
     * marks the intent so the user may continue to the untrusted server, and passes it back
     **************************************************************************************************/
    private void proceed() {

        Log.d(Constants.LOG_TAG, "AbstractSSLPrompt::proceed");
        mIntent.putExtra("key_FROM_SSL_ACTION", true);
        mIntent.putExtra("key_SSL_STATE_ACTION", SavedSslState.user_allowed_always);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }

    /**************************************************************************************************
     * sets up ssl blocking page with button to end activity
     **************************************************************************************************/
    private void setUpSslBlocking()
    {
        setContentView(R.layout.ssl_block_message);

        findViewById(R.id.block_cancel_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_CANCELED, mIntent);
                finish();
            }
        });
    }

}
