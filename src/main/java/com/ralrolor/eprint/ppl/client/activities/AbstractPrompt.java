/*
 * Base prompt activity that shows the prompt container layout without a title bar. It keeps the
 * launching intent so that subclasses can add extras and return it as their result.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;
import com.hp.ttstarlib.nfc.NfcHandler;

/**
 * base for prompts that keeps NFC foreground dispatch active
 * and cancels the prompt on back press
 */
public abstract class AbstractPrompt extends AppCompatActivity {

    protected Intent mIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ssl_prompt_container);
        // Subclasses read extras from this intent and pass it back through setResult.
        mIntent = getIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcHandler.enableForegroundDispatch(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcHandler.disableForgroundDispatch(this);
    }

    /**************************************************************************************************
     * back pressed cancels the prompt
     **************************************************************************************************/
    @Override
    public void onBackPressed() {
        // Returns the original intent unchanged, marked as cancelled.
        setResult(Activity.RESULT_CANCELED, mIntent);
        this.finish();
    }
}
