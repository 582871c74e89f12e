package com.hp.ttauthlib.service;

import android.app.Service;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.hp.ttauthlib.AccessControlServiceCommunication;
import com.hp.ttauthlib.HpServerAccessControl;
import com.hp.ttauthlib.PrinterAccessControl;
import com.hp.ttauthlib.network.HttpClientConnection;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttstarlib.handoverselect.HandoverSelectFactory;
import com.hp.ttstarlib.handoverselect.HandoverSelectUtilities;
import com.hp.ttstarlib.network.ConnectionManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Service through which a client application can communicate with the TTAuthLib library.
 */
public abstract class BaseConnectionManagerService extends Service
{
    /**
     * The tag used for identifying this class in log messages.
     */
    private static final String TAG = BaseConnectionManagerService.class.getSimpleName();
    /**
     * The amount of time (in milliseconds) the Service will wait for an Intent
     * from the client UI before self terminating.
     */
    private static final int QUIT_DELAY = 60000;
    /**
     * HTTP connection timeout value for the {@link DefaultHttpClient}.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * HTTP socket timeout value for the {@link DefaultHttpClient}.
     */
    private static final int SOCKET_TIMEOUT = 60000;

    /**
     * The {@link Handler} that coerces actions back onto the main Thread.
     */
    private ServiceHandler mServiceHandler;
    /**
     * The {@link Messenger} through which the client Activity can send
     * messages to and receive messages from this {@link Service}.
     */
    private Messenger mServiceMessenger;
    /**
     * The start ID for this instance.
     */
    private int mStartID = 0;
    
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // initialize the ServiceHandler instance
        mServiceHandler = new ServiceHandler(this);
        // initialize the Messenger instance that pairs to mServiceHandler
        mServiceMessenger = new Messenger(mServiceHandler);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        Log.d(TAG, "onStartCommand");
        
        mStartID = startId;
        
        int result = super.onStartCommand(intent, flags, startId);

        if (intent == null) {
            this.queueStopRequest();
        } else if (!"com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE".equals(intent.getAction())) {
            // forward the Intent to the ServiceHandler
            mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, intent));
        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind");

        Messenger messenger = null;

        if (intent != null && !TextUtils.isEmpty(intent.getAction()) &&
            "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE".equals(intent.getAction())) {
                
            Intent startServiceIntent = new Intent(this, getClass());
            startServiceIntent.setAction(intent.getAction());
            startService(startServiceIntent);
            
            // remove any pending Messages
            mServiceHandler.removeMessages(0);
            mServiceHandler.removeMessages(1);
            // forward the Intent to the ServiceHandler at the front of the queue
            mServiceHandler.sendMessageAtFrontOfQueue(mServiceHandler.obtainMessage(0, intent));

            messenger = mServiceMessenger;
        }
        return messenger != null ? messenger.getBinder() : null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);

        Log.d(TAG, "onUnbind");

        // remove any pending Messages
        mServiceHandler.removeMessages(1);
        mServiceHandler.removeMessages(0);
        // forward the Intent to the destroy action at the front of the queue
        mServiceHandler.sendMessageAtFrontOfQueue(mServiceHandler.obtainMessage(1));
        
        return true;
    }
    
    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        
        Log.d(TAG, "onRebind");

        if (intent != null && !TextUtils.isEmpty(intent.getAction()) &&
            "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE".equals(intent.getAction())) {
                
            Intent startServiceIntent = new Intent(this, BaseConnectionManagerService.class);
            startServiceIntent.setAction(intent.getAction());

            // remove any pending Messages
            mServiceHandler.removeMessages(0);
            mServiceHandler.removeMessages(1);
            // forward the Intent to the ServiceHandler at the front of the queue
            mServiceHandler.sendMessageAtFrontOfQueue(mServiceHandler.obtainMessage(0, intent));
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
    }
    
    /**
     * Remove a queued stop request.
     */
    private synchronized void removeStopRequest()
    {
        mServiceHandler.removeCallbacks(mQuitRunnable);
    }

    /**
     * Instruct the Service to send a delayed stop message so that it automatically stops itself if
     * it does not receive another start request within some time frame
     * (see {@link BaseConnectionManagerService#QUIT_DELAY}).
     */
    private synchronized void queueStopRequest()
    {
        this.removeStopRequest();
        mServiceHandler.postDelayed(mQuitRunnable, QUIT_DELAY);
    }

    /**
     * Executes the task, using AsyncTask.executeOnExecutor on devices that support it.
     */
    private static <T extends AsyncTask<Void, Void, Intent>> void executeTask(T task)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    
    /**
     * Retrieve a {@link DefaultHttpClient} that will be used for unsecured (no SSL) transactions.
     * Subclasses must override this to supply their own logic for initializing and returning a {@link DefaultHttpClient} instance.
     * @param connectionTimeout The time to allow a connection to be established before giving up.
     * @param socketTimeout     The time to allow for waiting for data to arrive.
     * @return The (unsecured) {@link DefaultHttpClient}.
     * @throws IOException
     */
    protected abstract DefaultHttpClient getDefaultHttpClient(int connectionTimeout, int socketTimeout) throws IOException;
    
    /**
     * Retrieve a {@link DefaultHttpClient} that will be used for totally insecure (trust all SSL certs) transactions.
     * Subclasses must override this to supply their own logic for initializing and returning a {@link DefaultHttpClient} instance.
     * @param connectionTimeout The time to allow a connection to be established before giving up.
     * @param socketTimeout     The time to allow for waiting for data to arrive.
     * @return The (totally insecure) {@link DefaultHttpClient}.
     * @throws IOException
     */
    protected abstract DefaultHttpClient getTrustAllCertsDefaultHttpClient(int connectionTimeout, int socketTimeout) throws IOException;
    
    /**
     * The {@link Runnable} that will stop the {@link Service} during idle time.
     */
    private Runnable mQuitRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopSelf(mStartID);
        }
    };

    /**
     * The {@link Handler} the channels actions back onto the main thread.
     *
     */
    private static class ServiceHandler extends Handler
    {
        /**
         * The {@link WeakReference} for the {@link BaseConnectionManagerService}.
         * This prevents a memory leak when the {@link Service} associated with
         * this class gets destroyed.
         */
        private WeakReference<BaseConnectionManagerService> mServiceRef;
        /**
         * The active {@link ConnectionTask} instance associated with
         * this {@link Service}.
         */
        private ConnectionTask mActiveConnectionTask;
        /**
         * The {@link ConnectionManager} instance handed to each {@link ConnectionTask}.
         */
        ConnectionManager mConnectionManager;
        
        
        /**
         * Initialize a new {@link ServiceHandler} instance.
         * @param service The associated {@link BaseConnectionManagerService} instance.
         */
        public ServiceHandler(BaseConnectionManagerService service)
        {
            mServiceRef = new WeakReference<BaseConnectionManagerService>(service);
            mConnectionManager = new ConnectionManager();
        }

        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg)
        {
            if(msg == null) return;

            if (msg.what == 1) {
                BaseConnectionManagerService service = mServiceRef.get();
                if (service != null) {
                    service.queueStopRequest();
                }
                return;
            }

            Intent intent = null;

            if (msg.obj != null && msg.obj instanceof Intent) {
                intent = (Intent) msg.obj;
            }

            if (intent != null) {
                String action = intent.getAction();
                Log.d(TAG, "handleMessage: " + action);
                
                BaseConnectionManagerService bs = mServiceRef.get();

                if (bs != null) {
                    if (!TextUtils.isEmpty(action) && "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANAGER_SERVICE_BEGIN".equals(action)) {
                        try {
                            NdefMessage ndefMessage = new NdefMessage(intent.getByteArrayExtra("com.hp.android.ttauthlib.extra.NDEF_BYTES"));
                            
                            HandoverSelectUtilities utils = new HandoverSelectUtilities(new HandoverSelectFactory().parseMessage(ndefMessage));
                            

                            boolean switchOverride = intent.getBooleanExtra("com.hp.android.ttauthlib.extra.SWITCH_OVERRIDE", false);
                            String serverAddress = intent.getStringExtra("com.hp.android.ttauthlib.extra.SERVER_ADDRESS");
                            String userId = intent.getStringExtra("com.hp.android.ttauthlib.extra.USER_ID");
                            PrinterAccessControl prtAC;
                            HpServerAccessControl hpACAC;
                            SavedSslState savedSslState = null;
                            boolean switchBlocked = intent.hasExtra("com.hp.android.ttauthlib.extra.SWITCH_BLOCKED");

                            HttpClientConnection httpclientConnection = new HttpClientConnection(bs.getDefaultHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT),
                                                                                                                                            bs.getTrustAllCertsDefaultHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT) );
                            prtAC = new PrinterAccessControl(new AccessControlServiceCommunication(httpclientConnection));
                            hpACAC = new HpServerAccessControl(new AccessControlServiceCommunication(httpclientConnection));                                
                            AuthenticationAction action2 = new AuthenticationAction(prtAC, hpACAC, utils, serverAddress, userId);

                            // SSL State may or may not be present.  Only use if it is present.
                            if (intent.hasExtra("com.hp.android.ttauthlib.extra.SSL_STATE")) {
                                savedSslState = (SavedSslState)intent.getSerializableExtra("com.hp.android.ttauthlib.extra.SSL_STATE");
                                if (savedSslState != null) {
                                    Log.i(TAG, "SSL State: " + savedSslState.toString());
                                }
                            } else {
                                Log.e(TAG, "SSL State NOT present in the Intent");
                            }
                            
                            if (mActiveConnectionTask != null && mActiveConnectionTask.getStatus() != ConnectionTask.Status.FINISHED) {
                                Intent returnIntent = new Intent("MSG_ALREADY_AUTHENTICATING");
                                Message returnMsg = Message.obtain();
                                if (returnMsg != null) {
                                    returnMsg.obj = returnIntent;
                                    if (msg.replyTo != null) {
                                        try {
                                            msg.replyTo.send(returnMsg);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                return;
                            }
                            // Give the ConnectionTask the SSL State.
                            mActiveConnectionTask = 
                                    new ConnectionTask(switchBlocked, switchOverride, new ServiceMessenger(msg.replyTo), bs.getApplicationContext(), mConnectionManager,
                                                             action2, utils, savedSslState);
                        } catch (IOException e) {
                            Log.e(TAG, "IOException when retrieving DefaultHttpClient: " + e.getMessage());
                        } catch (FormatException e) {
                            e.printStackTrace();
                        }
                        
                        if (mActiveConnectionTask != null && mActiveConnectionTask.getStatus() == ConnectionTask.Status.PENDING) {
                            BaseConnectionManagerService.executeTask(mActiveConnectionTask);
                        }
                    } else if (!TextUtils.isEmpty(action) && "com.hp.android.ttauthlib.intent.ACTION_TTA_CONNECTION_MANANGER_SERVICE_CANCEL_ACTION".equals(action)) {
                        if (mActiveConnectionTask != null) {                           
                            mActiveConnectionTask.cancel(false);                   
                        }
                    }                
                }
            }
        }
    }
}
