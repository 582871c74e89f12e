/*
 * Shows the PPL entry that starts authentication, with every top bar button hidden. Two local
 * broadcasts drive it: a success status on AUTENTICATION_MUTE finishes the screen, and one on
 * GOOD_ONUPDATEPOLICY refreshes the PPL entry. Both receivers are registered in onCreate and
 * unregistered in onDestroy. The screen finishes on any resume once an account is authenticated,
 * and back moves the task to the background instead of closing it.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Constants.TopBarButton;
import com.ralrolor.eprint.ppl.client.util.Log;

public class AuthenticationDashboard extends ActivityBase 
 {
    public AuthenticationDashboard() 
    {
		// checkForPendingAuth is false, so ActivityBase never shows the pending-authentication
		// message over this screen.
		super(R.layout.authentication_dashboard, false);
	}      
    
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive ");
	    	// The STATUS extra is dereferenced directly, so senders must include it; any value
	    	// other than SUCCESS (case ignored) only logs.
	    	if(intent.getStringExtra(Constants.STATUS).equalsIgnoreCase(Constants.SUCCESS))
			{
    			Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive SUCCESS");
    			finish();	      
			}
			else 
			{
				Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive FAIL");
			}
	    }
	};	
	
	private BroadcastReceiver mGoodMessageReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive ");
	    	if(intent.getStringExtra(Constants.STATUS).equalsIgnoreCase(Constants.SUCCESS))
			{
    			Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mGoodMessageReceiver.new BroadcastReceiver() {...}:onReceive SUCCESS");
    			
    			// Re-evaluates isPPLEnabled, which returns true in ActivityBase unless a subclass
    			// overrides it.
    			showPPL(isPPLEnabled());
			}
			else 
			{
				Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mGoodMessageReceiver.new BroadcastReceiver() {...}:onReceive FAIL");
			}
	    }
	};	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(Constants.LOG_TAG, "AuthenticationDashboard:onCreate ");
	    	  		
		showPPL(isPPLEnabled());

        //Hide the top button bar for this screen.
		showTopBarButton(TopBarButton.NONE);
		// Registered after super.onCreate, and unregistered in onDestroy before the superclass
		// teardown.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,	new IntentFilter(Constants.AUTENTICATION_MUTE));  
		LocalBroadcastManager.getInstance(this).registerReceiver(mGoodMessageReceiver,	new IntentFilter(Constants.GOOD_ONUPDATEPOLICY));
	}
	
	/**
	 * Shows or hides the PPL entry. onClick starts the authentication.  
	 */
	private void showPPL(boolean show) 
	{
		LinearLayout llPPL = (LinearLayout) findViewById(R.id.authdash_ppl);
		final TextView tvTitle = (TextView) findViewById(R.id.authdash_title_ppl);
		if (show)
		{
			tvTitle.setVisibility(View.VISIBLE); 
			llPPL.setVisibility(View.VISIBLE);
			
			// Tapping enables the PPL button in settings before starting Authentication with extra
			// PPL=true; once that flag is set, ActivityBase's pending-authentication check no
			// longer fires.
			llPPL.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ApplicationSettings as = ApplicationData.getInstance().getApplicationSettings();
					as.setButtonEnablePPL(true);

					Intent intent = new Intent();
                    intent.putExtra("PPL", true);
					intent.setClass(getApplicationContext(), Authentication.class);
					startActivity(intent);				
				}
			});
		}	
		else 
		{
			tvTitle.setVisibility(View.GONE); 
			llPPL.setVisibility(View.GONE); 
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(Constants.LOG_TAG, this.getLocalClassName() + "::onResume is authenticated?" + ApplicationData.getInstance().isAuthenticatedAny());
		// Checked on every resume, so returning with any account authenticated closes this screen.
		if (ApplicationData.getInstance().isAuthenticatedAny())
		{
			finish();
		}
	}
	
	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGoodMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
	{
		Log.d(Constants.LOG_TAG, this.getLocalClassName() + "::onBackPressed::about to use move task to back"); 
		// Back keeps this activity alive and moves the whole task to the background.
		moveTaskToBack(true);
	}  
}
