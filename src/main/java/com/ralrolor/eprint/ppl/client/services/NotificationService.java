/*
 * Posts user-visible notifications on request from other components, such as the job processor.
 * Each start intent may carry a ready activity intent under key_to_get_intent_from_extras.
 * handleIntent takes a partial wake lock, checks the background data setting, passes that activity
 * intent to triggerNotification, and then stops the service through a no-op AsyncTask.
 */
package com.ralrolor.eprint.ppl.client.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.Random;

/**
 * Service for notifications
 */
public class NotificationService extends Service {


	private final String TAG = "NotificationService";
	/**
	 * Source of notification ids. Random ids keep a new notification from replacing an earlier
	 * one.
	 */
	private Random rand = new Random();
	private PowerManager.WakeLock wakeLock;

	/**
	 * doInBackground does nothing, so stopSelf in onPostExecute runs on the main thread right
	 * after the current intent has been handled.
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// all things done, stop yourself
			stopSelf();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Gives the legacy start callback the same handling as onStartCommand.
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// The wake lock taken in handleIntent is released by the next intent or in onDestroy.
		return START_STICKY_COMPATIBILITY;
	}

	private void handleIntent(Intent intent) {
		// Acquire a wake lock while the intent is handled.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationService");
		wakeLock.acquire();

		// Check if the user preference for background data is false.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// With background data off, no notification is posted at all.
		if (!manager.getBackgroundDataSetting()) {
			// Don't poll if the user has background data turned off.
			stopSelf();
		}else{
			Bundle extras = intent.getExtras();
			if(extras != null){
				// The value is the activity intent itself, not a flag; createJobNotification in
				// JobProcessorService puts it there.
				Intent appIntent = (Intent) extras.get("key_to_get_intent_from_extras");
				if(appIntent != null){
					triggerNotification(appIntent, getApplicationContext());
				}
			}
            new PollTask().execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void triggerNotification(Intent intent, Context context) {

		// Checked before anything else, so with notifications disabled the extras checks and
		// logging are skipped too.
		if (!ApplicationData.getInstance().getApplicationSettings().getEnableNotifications()) {
			return;
		}

		// Create notification and notification manager
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String tickerText = extras.getString("key_TICKERTEXT");
			String title = extras.getString("key_TITLE");
			String msg = extras.getString("key_TEXT");
			// All three texts are required. If any is missing, the notification is dropped and
			// only an error is logged.
			if (tickerText != null && title != null && msg != null) {
				// PendingIntent.getActivity with request code 1 and flags 0 would return an
				// earlier PendingIntent for an equal intent, keeping that intent's old extras. A
				// unique action per call makes each intent distinct.
				intent.setAction("notification" + System.currentTimeMillis());
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, 0);
				Notification.Builder mBuilder =
						new Notification.Builder(context)
								.setAutoCancel(true)
								.setTicker(tickerText)
								.setContentTitle(title)
								.setContentText(msg)
								.setSmallIcon(R.drawable.notification_icon)
								.setContentIntent(pendingIntent)
								.setOngoing(true);

				Notification notification = mBuilder.build();
				// A negative id is flipped, so -42 is posted as 42.
				int idNotification = rand.nextInt();
				if (idNotification < 0) {
					idNotification = idNotification * -1;
				}
				Log.d(Constants.LOG_TAG, "NotificationService:: New idNotification:" + extras.getString("job"));
				notificationManager.notify(idNotification, notification);
			} else {
				Log.e(Constants.LOG_TAG, "NotificationService::triggerNotification - Missing notification message contents");
			}
		} else {
			Log.e(Constants.LOG_TAG, "NotificationService::triggerNotification - Missing extras on intent to create the Notification message.");
		}
	}

}
