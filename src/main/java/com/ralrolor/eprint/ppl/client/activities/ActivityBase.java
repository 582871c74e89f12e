/*
 * Base activity that places each subclass's content layout inside a shared master layout with a
 * custom top bar holding home, settings and search controls. On resume it clears
 * key-store-dependent data when SeedManager reports the key store not ready. It then sends the
 * user to the terms-of-use screen, or shows a pending-authentication message, as the settings
 * require. Orientation locking and a partial wake lock go together: lockScreen takes both and
 * unlockScreen releases both, and showProgressDialog calls lockScreen while dismissProgressDialog
 * does not unlock. NFC tag intents open a dialog leading to HPAC or the Dashboard, and
 * processOperation resets the matching account on an unauthorized result.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.ApplicationData.PersistenceType;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccountList;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Constants.TopBarButton;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.UserMessage.MessageCode;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;
import com.hp.ttstarlib.nfc.NfcHandler;

import core.primadesk.com.models.SearchDocument;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;

import java.util.ArrayList;

public class ActivityBase extends AppCompatActivity
{
	private LinearLayout mLlHome; 
	private LinearLayout mLlSettings; 
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Created lazily by the first showProgressDialog call and reused afterwards, so its message
	 * and cancel listener are replaced on each show.
	 */
	private ProgressDialog mProgressDialog = null; 
	/**
	 * Layout inflated into MasterLayoutContent; onActivityResult also compares it with
	 * R.layout.dashboard to decide whether to replace this activity with a new Dashboard.
	 */
	private final int mContentViewId; 
	/**
	 * When true, onResume shows the pending-authentication message if neither the PPL nor the
	 * Enterprise button is enabled in settings.
	 */
	private final boolean mCheckForPendingAuth; 
    /**
     * Last dialog opened by showMessageDialog; showHowToTTA dismisses it before opening another,
     * so repeated NFC taps don't stack dialogs.
     */
    protected AlertDialog mBaseActivityNfcAlertDialog;

	private SearchView searchView;

    /**
     * Static, so shared by every ActivityBase instance and filled by the first onCreate; a zero in
     * any of the three makes onCreate read the default display metrics again.
     */
    private static int mDisplayDensityDpi = 0; 
	private static int mDisplayWidth = 0; 
	private static int mDisplayHeight = 0; 
	
	/******************************************************************************************************************************************************************
	 * PUBLIC METHODS 
	 ******************************************************************************************************************************************************************/
	protected ActivityBase(int contentViewId, boolean checkForPendingAuth)
	{
		// Zero or negative ids are rejected, so a subclass must pass a real layout resource.
		if (contentViewId <= 0) 
		{
			throw new IllegalArgumentException("ActivityBase needs a content view."); 
		}
		mContentViewId = contentViewId; 
		mCheckForPendingAuth = checkForPendingAuth; 
	}
	
	/**
	 * Always throws, because -1 fails the id check in the two-argument constructor.
	 */
	private ActivityBase()
	{
		this(-1, false); 
	}
	
	@SuppressLint({ "InflateParams", "WakelockTimeout" })
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(Constants.LOG_TAG, "ActivityBase:onCreate " + this.getClass().getSimpleName());
        
        // Check for information about screen metrics.
        if (mDisplayDensityDpi == 0 || mDisplayWidth == 0 || mDisplayHeight == 0)
        {
        	DisplayMetrics metrics = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	
        	mDisplayDensityDpi = metrics.densityDpi;
        	mDisplayWidth = metrics.widthPixels;
        	mDisplayHeight = metrics.heightPixels;
        }

        //Setup standard view elements. 
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.masterlayout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
        
        // Inflate content view.
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup mainViewGroup = (ViewGroup) findViewById(R.id.MasterLayoutContent);
		// Inflated with a null parent, so the root element's layout_ attributes from the XML are
		// not applied when it is added to the container.
		View child = layoutInflater.inflate(mContentViewId, null);
		mainViewGroup.addView(child);
		
		//Setup common button listeners
        mLlHome = (LinearLayout) findViewById(R.id.TitleBarButtonHome);
        mLlHome.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				onClickHomeButton();
			}
		});
        
        mLlSettings = (LinearLayout) findViewById(R.id.TitleBarButtonSettings);

        searchView = (SearchView) findViewById(R.id.TitleBarButtonSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not launch its
                // default search; clearFocus takes focus off the query field.
                startSearchDocuments(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's default handling; no live
                // search happens while typing.
                return false;
            }
        });

        mLlSettings.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Settings.class);
                startActivity(intent);
			}
		});        

        //set default state
        showTopBarButton(TopBarButton.HOME);
        
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // lockScreen acquires this lock with no timeout, and unlockScreen or onDestroy releases
        // it. The isHeld checks around each call keep at most one acquisition outstanding, so a
        // single release frees it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ralrolor.eprint.ppl.client.activities.ActivityBase");
    }

    /**
     * Shows the progress dialog and sends the query through the shared PrimadeskNetworkManager. On
     * success it starts UnifySearchResultsActivity with the result list and the query as extras;
     * on failure it toasts the error message.
     */
    private void startSearchDocuments(String query) {
        // showProgressDialog also locks orientation and takes the wake lock. dismissProgressDialog
        // below releases neither, so unlockScreen follows it.
        showProgressDialog(null);
        PrimadeskNetworkManager.getInstanceSharedManager().searchContent(query, 4, new ResponseListener<ArrayList<SearchDocument>>(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<SearchDocument>> result) {

                dismissProgressDialog();
                unlockScreen();
                if (result.isSucces()) {
                    Intent cameraIntent = new Intent(ActivityBase.this, UnifySearchResultsActivity.class);
                    // putParcelableArrayListExtra requires a list of Parcelable items, so
                    // SearchDocument must implement Parcelable.
                    cameraIntent.putParcelableArrayListExtra("SEARCH_RESULTS_KEY", result.getResultObj());
                    cameraIntent.putExtra("SEARCH_QUERY_KEY", query);
                    startActivity(cameraIntent);

                } else {
                    Toast.makeText(ActivityBase.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(Constants.LOG_TAG, "ActivityBase::onResume");
		
		// When the key store is not ready, cleanUpKeyStore disables HPAC, wipes its data and
		// removes the stored email accounts.
		SeedManager keyStoreAdapter = SeedManager.getInstance();
		
		if (!keyStoreAdapter.isKeyStoreReady()) 
		{
			cleanUpKeyStore();
		}
		
		ApplicationData applicationData = ApplicationData.getInstance(); 
		// Unaccepted terms take priority: any seed is removed (only when the key store is ready),
		// and the terms screen starts under request code 104, which onActivityResult handles.
		if (!applicationData.getApplicationSettings().isTermsOfUserAccepted()) 
		{
			Log.d(Constants.LOG_TAG, "ActivityBase::onResume showing terms of use");
			if (keyStoreAdapter.isKeyStoreReady()) 
			{
				keyStoreAdapter.removeSeed();
			}
			createTermsOfUseIntent(); 
		}
		else if (mCheckForPendingAuth && 
				!applicationData.getApplicationSettings().isButtonEnablePPL() && !applicationData.getApplicationSettings().isButtonEnableEnterprise())
		{
			// Reached only when the activity was built with checkForPendingAuth true and neither
			// PPL nor Enterprise is enabled; OK on the message opens Settings.
			Log.d(Constants.LOG_TAG, "ActivityBase::onResume showing authentication message");
			new UserMessage(MessageCode.PENDING_AUTHENTICATION, this) {
				@Override
				public void onClickOK()
				{
					showSettings(); 
				}
			};  
		}

        // Paired with the disable call in onPause, so NFC foreground dispatch is active only
        // between resume and pause.
        NfcHandler.enableForegroundDispatch(this);
	}

    @Override
    public void onPause() {
        super.onPause();

        NfcHandler.disableForgroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Every new intent goes to handleNfcEvent, which subclasses may override; the default
        // shows the HPAC dialog only for intents carrying an NFC tag extra.
        handleNfcEvent(intent);
    }

    protected void handleNfcEvent(Intent intent) {
        showHowToTTA(intent);
    }

    protected void showHowToTTA(Intent intent) {
        // Intents without a tag extra are ignored.
        if (NfcHandler.getNfcExtraTag(intent) != null) {
            // Check for and hide/cancel any displayed dialog
            if (mBaseActivityNfcAlertDialog != null && mBaseActivityNfcAlertDialog.isShowing())
                mBaseActivityNfcAlertDialog.dismiss();

            // With HPAC disabled, the dialog leads to the HPAC screen to enable it; otherwise it
            // offers the Dashboard.
            if (!ApplicationData.getInstance().getApplicationSettings().isHPACEnabled()) {
                showMessageDialog(R.string.hpac, R.string.must_enable_hpac, R.string.enable, HPAC.class);
            } else {
                showMessageDialog(R.string.hpac_tts, R.string.go_to_homescreen, R.string.homescreen, Dashboard.class);
            }
        }
    }

    /**
     * descId and imageId are optional: null leaves those views as the layout defines them, while
     * the title is always set.
     */
    protected View getCenteredMessageDialogView(int titleId, Integer descId, Integer imageId) {
        View centeredMessageDialogView = getLayoutInflater().inflate(R.layout.centered_message_dialog, null);
        if (descId != null)
            ((TextView) centeredMessageDialogView.findViewById(R.id.centered_dialog_message)).setText(descId);
        ((TextView) centeredMessageDialogView.findViewById(R.id.centered_dialog_title)).setText(titleId);
        if (imageId != null)
            ((ImageView) centeredMessageDialogView.findViewById(R.id.centered_dialog_image)).setImageResource(imageId);
        return centeredMessageDialogView;
    }

    protected void showMessageDialog(int titleTextId, int descTextId, int buttonTextId, final Class<?> intentDestClass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // descTextId autoboxes to a non-null Integer, so the description is always set here, and
        // no image is used.
        builder.setView(getCenteredMessageDialogView(titleTextId, descTextId, null))
                .setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getApplicationContext(), intentDestClass);
                        // CLEAR_TOP reuses an existing destination instance and finishes the
                        // activities above it, instead of stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        mBaseActivityNfcAlertDialog = builder.create();
        mBaseActivityNfcAlertDialog.show();
    }

    private void createTermsOfUseIntent() 
	{
		Log.d(Constants.LOG_TAG, "ActivityBase:createTermsOfUseIntent ");

		// The result comes back in onActivityResult under 104: OK goes home, and anything else
		// finishes this activity.
		Intent intent = new Intent(this, ShowPrivacyTerms.class);
		// 104: terms of use request code
		startActivityForResult(intent, 104); 
	}

	private void showSettings()
	{
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Settings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	/**
	 * Will wait for sync thread to signal it has been done.
	 */
	protected void waitForSync()
	{
		// Blocks the calling thread on applicationData.lockObject until isSynced is true, and
		// returns at once if sync has already happened. The sync side must notify on the same
		// object after setting the flag. An interrupt or other exception is logged, and the method
		// returns without waiting further.
		ApplicationData applicationData = ApplicationData.getInstance();
		
		synchronized (applicationData.lockObject)
		{
			if (!applicationData.isSynced()) 
			{
            	try 
            	{
            		synchronized (applicationData.lockObject) 
            		{ 
            			if (!applicationData.isSynced())
            			{
            				// wait releases the monitor while blocked, so the sync thread can take
            				// the lock to update the state and notify.
            				applicationData.lockObject.wait(); 
            			}
            		}
            	}
            	catch (Exception e) 
            	{
            		Log.e(Constants.LOG_TAG, "Error while waiting for sync. " + e.getMessage());
            	}
			}
		}
	}
	
	/**
	 * Shared place to trigger an operation and handle an error result. 
	 */
	public <T extends EnvelopeBase> OperationResult<T> processOperation(OperationBase<T> operation)
	{
		// The public entry always resets the account when the result is unauthorized.
		return processOperation(operation, true); 
	}
	
	/**
	 * @param resetOnUnauthorized - whether the account associated with the operation should be reset on unauthorized attempts. 
	 */
	private <T extends EnvelopeBase> OperationResult<T> processOperation(OperationBase<T> operation, boolean resetOnUnauthorized)
	{
		OperationResult<T> operationResult = OperationProcessor.getInstance().process(operation);
		// Only the account of the operation's directory type is reset; accounts of other directory
		// types stay as they are.
		if (!operationResult.isAuthorized() && resetOnUnauthorized )
		{
			ApplicationData.getInstance().resetAccount(operation.getDirectory().getType());
		}
		return operationResult; 
	}
	
	
	////// DISPLAY METHODS
	/**
	 * Shows or hides the top bar button given a parameter.
	 */
	public void showTopBarButton(TopBarButton topBarButton)
	{	
		// SETTINGS shows search together with settings, while HOME and NONE hide search. Any other
		// value only logs an error and leaves visibility unchanged.
		if (topBarButton == TopBarButton.HOME)
		{
			mLlHome.setVisibility(View.VISIBLE);
			mLlSettings.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);
		}
		else if (topBarButton == TopBarButton.SETTINGS)
		{
			mLlHome.setVisibility(View.GONE);
			searchView.setVisibility(View.VISIBLE);
			mLlSettings.setVisibility(View.VISIBLE);
		}
		else if (topBarButton == TopBarButton.NONE)
		{
			mLlHome.setVisibility(View.GONE);
			mLlSettings.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);
		}
		else 
		{
			Log.e(Constants.LOG_TAG, "ActivityBase:onActivityResult NOT IMPLEMENTED");
		}  
	}	
	
	
	
	//////////
	/**
	 * Trigger appropriate action for each activity result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    Log.d(Constants.LOG_TAG, "ActivityBase::onActivityResult ");
	    
	    // 100: authentication request code
	    if (requestCode == 100)
		{
 			// Only an activity using the dashboard layout reacts to a successful authentication,
 			// by finishing and starting a new Dashboard; other activities just log.
 			if (resultCode == RESULT_OK)
 			{
 				Log.d(Constants.LOG_TAG, "ActivityBase::onActivityResult - Authentication flow finished! ");
 				if (mContentViewId == R.layout.dashboard) 
 				{
 					finish();
 					startActivity(new Intent(this, Dashboard.class));
 				}
 			}
 			else 
 			{
 				Log.d(Constants.LOG_TAG, "ActivityBase::onActivityResult - Authentication flow ERROR! ");
 			}
		}
		// 104: terms of use request code
		else if (requestCode == 104)
		{
			// Accepted terms lead to the Dashboard through onClickHomeButton; anything else
			// finishes this activity.
			if (resultCode == RESULT_OK)
			{
				Log.d(Constants.LOG_TAG, "ActivityBase::onActivityResult - Terms Of Use flow OK! ");
				onClickHomeButton();
			}
			else 
			{
				Log.d(Constants.LOG_TAG, "ActivityBase::onActivityResult - Terms Of Use flow ERROR! ");
				finish();
			}
		}
	}
	
    /**
     * Locks device rotation to prevent device from changing screen orientation during its processing. Normally used with unlockScreen().
     * 
     * Example: call lockScreen() when starting a processing in an async task and unlockScreen() in its onPostExecute() to keep screen from rotating. 
     */
	public void lockScreen()
	{
		// Maps the current rotation to a fixed requested orientation, so the screen keeps its
		// present layout.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		Display display = windowManager.getDefaultDisplay(); 
		
		int rotation = display.getRotation();
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels; 
		
		// Detects displays whose natural orientation is landscape: width greater than height at
		// rotation 0 or 180, or height greater than width at 90 or 270. For example, such a
		// display at ROTATION_90 reports portrait-shaped metrics and locks to REVERSE_PORTRAIT.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height < width) 
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width < height)) 
		{
			switch (display.getRotation()) 
			{
			case Surface.ROTATION_0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_90:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			} 
		}
		else 
		{
			// Natural-portrait displays: for example, a phone at ROTATION_90 reports width greater
			// than height and locks to LANDSCAPE.
			switch (display.getRotation()) 
			{
			case Surface.ROTATION_0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
		}
		
		// Acquired with no timeout, so it stays held until unlockScreen or onDestroy releases it.
		if (!wakeLock.isHeld()) 
		{
			wakeLock.acquire();
		}
	}
	/**
	 * Unlocks device rotation. Normally used with lockScreen(). 
	 * 
	 * Example: call lockScreen() when starting a processing in an async task and unlockScreen() in its onPostExecute() to keep screen from rotating. 
	 */
	public void unlockScreen()
	{
		// UNSPECIFIED hands orientation back to the system and sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		if (wakeLock.isHeld()) 
		{
			wakeLock.release();
		}
	}
	
	public void showProgressDialog(String title)
	{
		// The dialog is reused; a null title falls back to the loading string.
		if (mProgressDialog == null) 
		{
			mProgressDialog = new ProgressDialog(this);
		}

		if (title != null) 
		{       	
			mProgressDialog.setMessage(title);
		}
		else 
		{
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
		}
	    // Does nothing while the dialog is already showing or the activity is finishing, so
	    // repeated calls neither stack dialogs nor lock again.
	    if (mProgressDialog != null && 
	    		!mProgressDialog.isShowing() && !isFinishing()) 
	    {
        	// If someone calls this method from an async task then the app might crash 
        	// on screen rotation because of this.
	    	lockScreen();
	        mProgressDialog.setCancelable(true);
	        // Cancelling by back or an outside touch toasts a cancellation and unlocks the screen;
	        // the listener does nothing else.
	        mProgressDialog.setOnCancelListener(new OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					Toast.makeText(getApplicationContext(), R.string.job_details_error_cancelled, Toast.LENGTH_SHORT).show(); 
					unlockScreen(); 
				}
			});
	        mProgressDialog.show();
	    } 	
	}
	
	public void dismissProgressDialog()
	{
	    // Only hides the dialog; callers that used showProgressDialog must also call unlockScreen
	    // to restore rotation and release the wake lock.
	    if (mProgressDialog != null &&
	    		mProgressDialog.isShowing()) 
	    {
	    	mProgressDialog.dismiss();
	    } 
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases a wake lock that is still held if the activity is destroyed between lockScreen
		// and unlockScreen.
		if (wakeLock.isHeld()) 
		{
			wakeLock.release();
		}
	}
	
	public void onClickHomeButton()
	{
		// Go to an existing Dashboard activity, or if not on stack, to create a new one.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), Dashboard.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		
	}
	
	protected void cleanUpKeyStore()
	{
        ApplicationSettings applicationSettings = ApplicationData.getInstance().getApplicationSettings();
        
        // Clears the validator, disables HPAC and wipes its data, then removes the stored email
        // accounts.
        applicationSettings.setKeyStoreValidator(null);
        applicationSettings.setHPACEnabled(false);
        applicationSettings.cleanHPACData();
        
        ApplicationData appData = ApplicationData.getInstance(); 
        EmailAccountList currentList = appData.getEmailAccountList(); 

        // Persists only when there was something to remove, so a null or empty list causes no
        // write.
        if(currentList != null && currentList.size() > 0)
        {
        	currentList.removeAll(); 
        	appData.persist(PersistenceType.EMAIL_CONFLIST); 
        }
	}
	
	protected boolean isPPLEnabled()
	{
		// Always true here; AuthenticationDashboard uses it to decide whether to show the PPL
		// entry, and subclasses may override it.
		return true;
	}
	
}
