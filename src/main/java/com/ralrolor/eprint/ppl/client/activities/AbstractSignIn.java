/*
 * Runs a sign-in activity: it tests the configured server's SSL state in the background, sends an
 * authentication request to a bound connection-manager service through a Messenger, and swaps
 * layouts according to the service's replies. onCreate has the subclass bind the service, reads
 * the NFC bytes, server URL and user card ID, and then starts the SSL test; the test result feeds
 * sendAuthToService. Each outgoing message carries a reply Messenger, and messages sent before the
 * service connects are queued and flushed once it does. Replies reach the static handler, which
 * dispatches on the action string to prompt views, the SSL prompt activity (request code 7) or
 * result views. The static mPointOfNoReturn flag decides whether leaving with back also sends a
 * cancel request.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.core.networking.AbstractNetworkManager;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttauthlib.IServiceResponse;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;
import com.hp.ttstarlib.network.ConnectionManagerResult;
import com.hp.ttstarlib.nfc.NfcHandler;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

public abstract class AbstractSignIn extends AppCompatActivity {
	/**
	 * An MSG_ACTION_COMPLETE reply whose error ID equals this value is treated as sign-in still in
	 * progress, not as a failure: the info-sent view is shown without auto-dismiss.
	 */
	private static final String ENROLLING = "warning:maybeEnroll";
	/**
	 * Milliseconds (5 seconds) that autoDismissUi waits before finishing the activity.
	 */
	private static final int AUTO_DISMISS_TIME = 5000;
	/**
	 * Read from the launching intent in onCreate and forwarded in every begin request; null when
	 * the intent lacks the extra.
	 */
	private byte[] mLastNfcBytes = null;
	/**
	 * Cleared when the auto-dismiss timer is armed and set when the user taps OK, so a timer that
	 * fires after the tap skips its own finish call.
	 */
	private boolean mAutoDismiss = false;
	// Messages waiting for the service connection, sent in arrival order
	private Queue<Message> mStartMessageQueue = new ArrayDeque<>();
	/**
	 * Null until onServiceConnected and again after a disconnect; sendMessage checks it to choose
	 * between sending at once and queueing.
	 */
	protected Messenger mConnectionManagerServiceMessenger = null;

	/**
	 * Built in a field initializer, so the no-argument Handler binds to the looper of the thread
	 * constructing the activity, and service replies run there.
	 */
	private ConnectionManagerServiceCallbackHandler mConnectionManagerServiceCallbackHandler = new ConnectionManagerServiceCallbackHandler(this);
	/**
	 * Set as replyTo on every outgoing message, so the service's replies reach the callback
	 * handler.
	 */
	private Messenger mConnectionManagerServiceCallbackMessenger = new Messenger(mConnectionManagerServiceCallbackHandler);
	/**
	 * Both are loaded from settings in onCreate before start, and each request built from them
	 * calls mHpacServer.toString().
	 */
	String mUserId;
	URL mHpacServer;
	/**
	 * Static, so every instance shares it. Reset to false on resume and on each begin request, set
	 * to true by MSG_CONNECTION_COMPLETE; while false, onBackPressed sends a cancel request.
	 */
	private static boolean mPointOfNoReturn = false;

	/**
	 * Subclasses bind using mConnectionManagerServiceConnection; onCreate calls this before start,
	 * and onDestroy unbinds the same connection.
	 */
	protected abstract void bindToService();

	/**
	 * Read on every begin request: false adds the SWITCH_BLOCKED extra. This is separate from the
	 * allowSwitchToWifi parameter, which fills SWITCH_OVERRIDE.
	 */
	protected abstract boolean allowSwitchToWifi();

	protected ServiceConnection mConnectionManagerServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Requests sent before binding completed are waiting in the queue, so they are flushed
			// as soon as the messenger exists.
			mConnectionManagerServiceMessenger = new Messenger(service);
			handleMessagesInQueue();
		}

		public void onServiceDisconnected(ComponentName className) {
			mConnectionManagerServiceMessenger = null;
		}
	};

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to precede setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth_signing_in);

		// Binding comes before start, but the connection may complete later; requests sent in
		// between are queued by sendMessage.
		bindToService();

		Intent intent = getIntent();

		mLastNfcBytes = intent.getByteArrayExtra("NFC_MESSAGE_BYTES");
		ApplicationSettings appSettings = ApplicationData.getInstance().getApplicationSettings();
		mHpacServer = appSettings.getHPACServer();
		mUserId = appSettings.getHpacUserCardId();

		start();
	}

	private void start() {
		// A 5000 ms connection timeout; the result comes back on the main thread in onPostExecute,
		// which sends the auth request.
		new SignInVerifySSLAsyncTask(ApplicationData.getInstance().getNetworkManager(), mHpacServer, 5000).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unBindToService();
	}

	@Override
	public void onResume() {
		Log.d(Constants.LOG_TAG, "AbstractSignIn::Auth::onResume");
		super.onResume();

		// Each return to the foreground makes back press cancel the service request again until a
		// connection-complete reply arrives.
		mPointOfNoReturn = false;

		NfcHandler.enableForegroundDispatch(this);
	}

	private ServerSslState getHpacServerSslState(ApplicationSettings appSettings) {
		return appSettings.getHpacServerSslState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Constants.LOG_TAG, "AbstractSignIn::Auth::onActivityResult");

		// Code 7 is the request code used by createSslPrompt. Any other code, a cancelled result
		// or an unknown action ends the activity.
		if (requestCode == 7) {
			Log.d(Constants.LOG_TAG, getLocalClassName() + "onActivityResult SSL PROMPT RETURN");
			if (resultCode == RESULT_OK) {
				String action = data.getStringExtra("key_AFTER_SSL_ACTION");
				Log.d(Constants.LOG_TAG, getLocalClassName() + "onActivityResult - action: " + action);

				if ("ACTION_AUTHENTICATE".equals(action)) {
					SavedSslState userDecision = (SavedSslState) data.getSerializableExtra("key_SSL_STATE_ACTION");
					Log.d(Constants.LOG_TAG, getLocalClassName() + "onActivityResult - userDecision: " + userDecision);

					ApplicationData appData = ApplicationData.getInstance();
					ApplicationSettings appSettings = appData.getApplicationSettings();
					// The user's choice is stored in settings and used for this request; settings
					// are persisted after the request is sent.
					appSettings.setHPACSavedSslState(userDecision);
					sendAuthToService(appSettings.getAutoSwitchTouchToAuthNetowrk(), mUserId, mHpacServer.toString(), userDecision);

					appData.persist(ApplicationData.PersistenceType.SETTINGS);
				} else {
					Log.w(Constants.LOG_TAG, getLocalClassName() + "onActivityResult Unknown action: " + action);
					finish();
				}
			} else {
				finish();
			}
		} else {
			Log.e(Constants.LOG_TAG, getLocalClassName() + "onActivityResult unknown code");
			finish();
		}
	}

	private void createSslPrompt() {
		Log.d(Constants.LOG_TAG, "AbstractSignIn::Creating SSLPrompt");
		Intent intent = new Intent(getApplicationContext(), SSLPrompt.class);
		intent.putExtra("key_AFTER_SSL_ACTION", "ACTION_AUTHENTICATE");
		intent.putExtra("key_SSL_STATE_ACTION", ApplicationData.getInstance().getApplicationSettings().getHpacServerSslState().
				getSavedSslState());
		startActivityForResult(intent, 7);
	}

	@Override
	public void onPause() {
		super.onPause();
		NfcHandler.disableForgroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// After MSG_CONNECTION_COMPLETE no cancel is sent and the activity simply finishes.
		if (!mPointOfNoReturn) {
			sendMessage(new Intent("com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANANGER_SERVICE_CANCEL_ACTION"));
		}
		finish();
	}

	private void sslTestResults(ServerSslState serverSslState) {
		// The stored auto-switch setting becomes the switch override, and the state just tested is
		// passed as the SSL decision.
		sendAuthToService(
				ApplicationData.getInstance().getApplicationSettings().getAutoSwitchTouchToAuthNetowrk(),
				mUserId,
				mHpacServer.toString(),
				serverSslState.getSavedSslState());
	}

	private class SignInVerifySSLAsyncTask extends AsyncTask<Void, Void, ServerSslState> {

		private URL mAddress;
		private int mConnectionTimeout;
		private AbstractNetworkManager mNetworkManager;

		public SignInVerifySSLAsyncTask(AbstractNetworkManager networkManager , URL address, int connectionTimeout) {
			mAddress = address;
			mConnectionTimeout = connectionTimeout;
			mNetworkManager = networkManager;
		}

		@Override
		protected ServerSslState doInBackground(Void... arg0) {
			// The stored state is handed to testSslSite together with the address and timeout;
			// this read runs on the background thread.
			ServerSslState previousState = getHpacServerSslState(ApplicationData.getInstance().getApplicationSettings());
			return mNetworkManager.testSslSite(mAddress, mConnectionTimeout, previousState, true);
		}

		@Override
		protected void onPostExecute(ServerSslState serverSslState) {

			Log.d(Constants.LOG_TAG, "AbstractSignIn::ServerSslState.getSavedSslState(): " + serverSslState
					.getSavedSslState());

			// The auth request goes out before the new state is stored, using the freshly tested
			// state either way.
			sslTestResults(serverSslState);

			ApplicationData appData = ApplicationData.getInstance();
			ApplicationSettings appSettings = appData.getApplicationSettings();

			// The new state is stored when none is stored yet, or when the test got past
			// could_not_connect. So a stored state survives an offline test: with a stored state
			// and a could_not_connect result, nothing is written.
			if (appSettings.getHpacServerSslState() == null || serverSslState.getSavedSslState() != SavedSslState.could_not_connect) {
				appSettings.setHpacServerSSLState(serverSslState);
				appData.persist(ApplicationData.PersistenceType.SETTINGS);
			}
		}

	}

	/**
	 * Both buttons resend the request with switching allowed; they differ only in the persisted
	 * auto-switch setting, which later requests read in sslTestResults.
	 */
	private void displaySwitchNetworkPromptView() {
		setContentView(R.layout.auth_switch_prompt);
		Log.d(Constants.LOG_TAG, "displaySwitchNetworkPrompt()");

		final ApplicationData appData = ApplicationData.getInstance();
		final ApplicationSettings appSettings = appData.getApplicationSettings();

		View alwaysButton = findViewById(R.id.always_button);
		alwaysButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The SSL decision is reread from stored settings here rather than taken from the
				// last test.
				sendAuthToService(true, mUserId, mHpacServer.toString(), getHpacServerSslState(appSettings).getSavedSslState());
				appSettings.setAutoSwitchTouchToAuthNetowrk(true);
				appData.persist(ApplicationData.PersistenceType.SETTINGS);
				displaySwitchingNetworksView();
			}
		});
		View onceButton = findViewById(R.id.once_button);
		onceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendAuthToService(true, mUserId, mHpacServer.toString(), getHpacServerSslState(appSettings).getSavedSslState());
				appSettings.setAutoSwitchTouchToAuthNetowrk(false);

				appData.persist(ApplicationData.PersistenceType.SETTINGS);
				displaySwitchingNetworksView();
			}
		});
	}

	private void displayEnableWifiPromptView() {
		setContentView(R.layout.auth_wifi_not_enabled);
		Log.d(Constants.LOG_TAG, "displayEnableWifiPrompt()");

		View alwaysButton = findViewById(R.id.wifi_not_enabled_settings_button);
		alwaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the system Wi-Fi settings and ends this activity, so sign-in must be
				// started again afterwards.
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				finish();
			}
		});

		View onceButton = findViewById(R.id.wifi_not_enabled_cancel_button);
		onceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void displayConnectionFailedView() {

		Log.d(Constants.LOG_TAG, "displaySigningInSpinner()");
		setContentView(R.layout.auth_connection_failed);
		ApplicationData.getInstance().getApplicationSettings();

		View tryAgainbutton = findViewById(R.id.try_again_button);
		tryAgainbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Reruns the whole flow from the SSL test and shows the signing-in layout while it
				// runs.
				start();
				displaySigningInView();
			}
		});
		View cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void displaySwitchingNetworksView() {
		Log.d(Constants.LOG_TAG, "displaySwitchingNetworksDialog()");
		setContentView(R.layout.auth_switching_nw);

		TextView cancelButton = (TextView) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The service is told to cancel before the activity closes.
				Intent CMIntent = new Intent("com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANANGER_SERVICE_CANCEL_ACTION");
				sendMessage(CMIntent);
				finish();
			}
		});

	}

	private void displaySigningInView() {
		Log.d(Constants.LOG_TAG, "displaySigningInSpinner()");
		setContentView(R.layout.auth_signing_in);
	}

	/**
	 * autoDismiss is true for a clean success and false for the enrolling warning, where the user
	 * must tap OK.
	 */
	private void displaySignInInfoSentView(boolean autoDismiss) {
		Log.d(Constants.LOG_TAG, "displaySignInInfoSentView()");
		setContentView(R.layout.auth_sign_in_sent);

		if (autoDismiss) {
			autoDismissUi();
		}

		View cancelButton = findViewById(R.id.sign_in_sent_ok_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				mAutoDismiss = true;
				finish();
			}
		});

		// If first time login the auth screen is overlaid with an info box
		// explaining what to do. Otherwise, once signed in, the user is told
		// to unlock the front panel.
		ApplicationData appData = ApplicationData.getInstance();
		ApplicationSettings appSettings = appData.getApplicationSettings();

		// The first-attempt flag is persisted at once, so only the first attempt shows the info
		// box; after that the title and text change only on a clean success.
		if (!appSettings.getHaveAttemptedTouchToSignIn()) {
			appSettings.setHaveAttemptedTouchToSignIn(true);
			appData.persist(ApplicationData.PersistenceType.SETTINGS);
			View authInfoSent = findViewById(R.id.auth_info_sent);
			authInfoSent.setVisibility(View.VISIBLE);
		} else {
			if (autoDismiss) {
				TextView authTitle = (TextView) findViewById(R.id.auth_title);
				authTitle.setText(R.string.signed_in);

				TextView authInfoSent = (TextView) findViewById(R.id.auth_info_sent);
				authInfoSent.setText(R.string.front_panel_unlock);
				authInfoSent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void autoDismissUi() {
		// Resetting the flag ensures an earlier OK tap cannot suppress this timer. The handler
		// posts to the current thread's looper.
		mAutoDismiss = false;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!mAutoDismiss) {
					finish();
				}
			}
		}, AUTO_DISMISS_TIME);
	}

	private void sendAuthToService(boolean allowSwitchToWifi, String userId, String hpacServer, SavedSslState userDecision) {
		Log.d(Constants.LOG_TAG, "sendAuthToService(): " + allowSwitchToWifi);
		// Each new request reopens the window in which back press sends a cancel.
		mPointOfNoReturn = false;
		Intent CMIntent = new Intent();
		if (!allowSwitchToWifi()) {
			CMIntent.putExtra("com.hp.android.ttauthlib.extra.SWITCH_BLOCKED", "true");
		}

		CMIntent.putExtra("com.hp.android.ttauthlib.extra.SERVER_ADDRESS", hpacServer);
		CMIntent.setAction("com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_BEGIN");
		CMIntent.putExtra("com.hp.android.ttauthlib.extra.SWITCH_OVERRIDE", allowSwitchToWifi);
		// NFC bytes, user ID and SSL state are all sent, even when some are null.
		CMIntent.putExtra("com.hp.android.ttauthlib.extra.NDEF_BYTES", mLastNfcBytes);
		CMIntent.putExtra("com.hp.android.ttauthlib.extra.USER_ID", userId);
		CMIntent.putExtra("com.hp.android.ttauthlib.extra.SSL_STATE", userDecision);
		sendMessage(CMIntent);
	}

	private void unBindToService() {
		unbindService(mConnectionManagerServiceConnection);
	}

	/**
	 * Messages are sent in arrival order. A RemoteException ends the flush, leaves the rest queued
	 * and shows the failure view.
	 */
	private void handleMessagesInQueue() {
		try {
			Message msg = mStartMessageQueue.poll();
			while (msg != null) {
				if (mConnectionManagerServiceMessenger != null) {
					mConnectionManagerServiceMessenger.send(msg);
				}
				msg = mStartMessageQueue.poll();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			displayConnectionFailedView();
		}
	}

	private void sendMessage(Intent intent) {
		// The intent travels as obj with what set to 0; the service's reply comes back through
		// replyTo.
		Message msg = Message.obtain(null, 0, intent);
		if (msg != null) {
			msg.replyTo = mConnectionManagerServiceCallbackMessenger;
			msg.obj = intent;
			try {
				if (mConnectionManagerServiceMessenger != null) {
					mConnectionManagerServiceMessenger.send(msg);
					Log.d(Constants.LOG_TAG, "AbstractSignIn::message sent");
				} else {
					mStartMessageQueue.add(msg);
					Log.d(Constants.LOG_TAG, "AbstractSignIn::no service, add message to queue");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				displayConnectionFailedView();
			}
		} else {
			Log.e(Constants.LOG_TAG, "AbstractSignIn::sendMessage() could not obtain a message.");
		}
	}

	/**
	 * Static and holding only a weak reference, so it does not keep a destroyed activity alive;
	 * replies arriving after collection are ignored.
	 */
	private static class ConnectionManagerServiceCallbackHandler extends Handler {
		private final WeakReference<AbstractSignIn> mContext;

		public ConnectionManagerServiceCallbackHandler(AbstractSignIn context) {
			mContext = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			AbstractSignIn context = mContext.get();
			if (context != null) {
				if ((msg != null) && (msg.obj != null) && (msg.obj instanceof Intent)) {
					Intent serviceIntent = (Intent) msg.obj;
					String serviceAction = serviceIntent.getAction();
					Log.d(Constants.LOG_TAG, "got service response. action= " + serviceAction);

					ConnectionManagerResult result = null;
					// The connection result is only consulted for MSG_CONNECTION_COMPLETE.
					if (serviceIntent.hasExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT")) {
						result = (ConnectionManagerResult) serviceIntent.getSerializableExtra("com.hp.android.ttauthlib.extra.CONNECTION_RESULT");
						Log.d(Constants.LOG_TAG, "connectionResult = " + result);
					}

					if ("MSG_SWITCH_START".equals(serviceAction)) {
						context.displaySwitchingNetworksView();
					} else if ("MSG_PROMPT_FOR_SWITCH".equals(serviceAction)) {
						context.displaySwitchNetworkPromptView();
					} else if ("MSG_PROMPT_FOR_WIFI_ENABLE".equals(serviceAction)) {
						context.displayEnableWifiPromptView();
					} else if ("MSG_PROMPT_FOR_SSL_ACCEPT".equals(serviceAction)) {
						context.createSslPrompt();
					} else if ("MSG_CONNECTION_COMPLETE".equals(serviceAction)) {
						// Written directly because the flag is static; from now on back press no
						// longer cancels.
						mPointOfNoReturn = true;
						// Only FAILURE_NO_ROUTE_TO_PRINTER shows the failure view; any other
						// result, including a missing one, keeps the signing-in layout.
						if (ConnectionManagerResult.FAILURE_NO_ROUTE_TO_PRINTER.equals(result)) {
							context.displayConnectionFailedView();
						} else {
							context.displaySigningInView();
						}
					} else if ("MSG_ACTION_COMPLETE".equals(serviceAction)) {
						String errorId = null;
						String errorMessage = null;
						if ((msg != null)
								&& (msg.getData() != null)) {
							// The class loader is set so the parcelable response can be
							// unmarshalled from the bundle.
							msg.getData()
									.setClassLoader(IServiceResponse.class.getClassLoader());
							IServiceResponse serviceResponse = (IServiceResponse) msg.getData()
									.getParcelable("com.hp.android.ttauthlib.extra.SERVER_RESPONSE");
							if (serviceResponse != null) {
								errorId = serviceResponse.getErrorId();
								errorMessage = serviceResponse.getErrorMessage();
								Log.d(Constants.LOG_TAG, "Server Response error ID: " + errorId);
								Log.d(Constants.LOG_TAG, "Server Response error message: " + errorMessage);
							}
						}
						// No Error ID and Error Message so Authentication OK
						if ((errorId == null) && (errorMessage == null)) {
							context.displaySignInInfoSentView(true);
						} else {
							// Only Error ID of ENROLLING (warning:maybeEnroll)
							// so we are still Authenticating
							if ((errorId != null) && (errorId.equals(ENROLLING))) {
								context.displaySignInInfoSentView(false);
							} else {
								// Error encountered so display Error Message
								context.displayConnectionFailedView();
							}
						}
					} else if ("MSG_ALREADY_AUTHENTICATING".equals(serviceAction)) {
						// No layout change; the current view stays.
						Log.d(Constants.LOG_TAG, "Already Auth");
					} else if ("MSG_ERROR".equals(serviceAction)) {
						context.displayConnectionFailedView();
					} else {
						Log.d(Constants.LOG_TAG, "unknown action: " + serviceAction);
					}
				}
			}
		}
	}
}
