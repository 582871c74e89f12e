/*
 * Asks the user to enable the key store and reports the outcome to the caller through setResult,
 * with the intent it was started with. OK starts SeedManager's key-store enable intent under
 * request code 8. Returning from that request reports RESULT_OK, while cancel, back or any other
 * request code reports RESULT_CANCELED. NFC foreground dispatch is enabled between resume and
 * pause, and new intents are passed to the superclass only.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;
import com.hp.ttstarlib.nfc.NfcHandler;

public class CredentialStorage extends AppCompatActivity
{

	/**
	 * The launching intent, kept so that every result is returned with it as data.
	 */
	private Intent mIntent; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.credential_storage_prompt);
		mIntent = getIntent(); 
		
		findViewById(R.id.ok_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = SeedManager.getKeyStoreEnableIntent(); 
				startActivityForResult(intent, 8);
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED, mIntent);
				finish(); 
			}
		});
	}
	
	@Override
	public void onResume()
	{
		Log.d(Constants.LOG_TAG, this.getLocalClassName() + "::onResume"); 
		super.onResume();		

        NfcHandler.enableForegroundDispatch(this);
	}

    @Override
    public void onPause() {
        super.onPause();

        NfcHandler.disableForgroundDispatch(this);
    }           

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are passed to the superclass and otherwise ignored here.
        super.onNewIntent(intent);

    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d(Constants.LOG_TAG, this.getLocalClassName() + "::Auth::onActivityResult"); 
		// resultCode is not read: returning from request 8 reports RESULT_OK whatever the key
		// store screen returned.
		if (requestCode == 8)
		{
			setResult(RESULT_OK, mIntent); 
			finish(); 
		}
		else 
		{
			Log.e(Constants.LOG_TAG, this.getLocalClassName() + "onActivityResult unknown code"); 
			setResult(RESULT_CANCELED, mIntent); 
			finish(); 
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		setResult(RESULT_CANCELED, mIntent); 
		finish(); 
	}		
	
	/**
	 * Replaces the whole content view with a Wi-Fi prompt. The settings button opens the system
	 * Wi-Fi settings and finishes, and cancel only finishes. Neither sets a result, so the caller
	 * sees RESULT_CANCELED.
	 */
	private void displayEnableWifiPromptView() 
	{
		setContentView(R.layout.auth_wifi_not_enabled);

		Log.d(Constants.LOG_TAG, this.getLocalClassName() + "displayEnableWifiPrompt()");


		findViewById(R.id.wifi_not_enabled_settings_button).setOnClickListener(new OnClickListener()
		{						
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); 
				finish(); 
			}
		});		
		findViewById(R.id.wifi_not_enabled_cancel_button).setOnClickListener(new OnClickListener()
		{						
			@Override
			public void onClick(View v)
			{
				finish(); 
			}
		});	
	}	
}
