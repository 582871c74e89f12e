/*
 * Fetches the print settings of one directory from the ENTERPRISE server and reports them by
 * broadcast. Each intent is handled on the IntentService worker thread. The directory id and job
 * bitmask are read from the extras, a PrintSettingsGetOperation is run synchronously through the
 * OperationProcessor, and the PrintOptions from the response body are attached to the reply. The
 * ACTION_PRINT_SETTINGS_RECEIVED broadcast goes out on every path, so a listener sees a failure as
 * a broadcast without the .KEY_PRINT_SETTINGS extra.
 */
package com.ralrolor.eprint.ppl.client.services;

import android.app.IntentService;
import android.content.Intent;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.settings.model.PrintOptions;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.directory.PrintSettingsEnvelope;
import com.ralrolor.eprint.ppl.client.operations.directory.PrintSettingsGetOperation;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

/**
 * Handles the retrieval of the print settings for a given directory
 */
public class GetPrintSettingsService extends IntentService {

	public GetPrintSettingsService() {
		// The class name becomes the name of the IntentService worker thread.
		super(GetPrintSettingsService.class.getName());
		Log.d(Constants.LOG_TAG, GetPrintSettingsService.class.getSimpleName() + "::created");
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(Constants.LOG_TAG,
				  GetPrintSettingsService.class.getSimpleName() + "::onHandleIntent");
		// Built first so that every exit path sends the same action, with or without settings.
		Intent bc = new Intent("com.ralrolor.eprint.ppl.client.ACTION_PRINT_SETTINGS_RECEIVED");
		
		// Both a directory id and a nonzero bitmask are needed. A bitmask of 0, the default when
		// the extra is absent, skips the request and falls through to the empty broadcast without
		// a log line.
		if (intent != null && intent.getStringExtra(".EXTRAS_DIRECTORY_ID") != null) {
			String directoryId = intent.getStringExtra(
					".EXTRAS_DIRECTORY_ID");
			int jobBitmask = intent.getIntExtra(
					".EXTRAS_DIRECTORY_JOBBITMASK", 0);

			if (jobBitmask != 0 && directoryId != null) {
				ServerInfo serverInfo = ApplicationData.getInstance().getServerInfoByType(
						"ENTERPRISE");
				
				if (serverInfo == null) {
					Log.d(Constants.LOG_TAG,
					  GetPrintSettingsService.class.getSimpleName() + "::serverInfo is null");
					  // The empty broadcast is still sent before returning when there is no
					  // "ENTERPRISE" server.
					  sendBroadcast(bc);
					  return;
				}
				
				OperationResult result = null;
				PrintSettingsEnvelope envelope = null;

				PrintSettingsGetOperation op = new PrintSettingsGetOperation(serverInfo, directoryId, jobBitmask);
				result = OperationProcessor.getInstance().process(op);

				// A null result or envelope leaves envelope null, so the settings extra is simply
				// not added.
				if (result != null && result.getEnvelope() != null) {
					envelope = (PrintSettingsEnvelope) result.getEnvelope();
				}

				if (envelope != null && envelope.getBody() != null) {
					PrintOptions settings = envelope.getBody().getSettings();

					if (settings != null) {
						bc.putExtra(".KEY_PRINT_SETTINGS", settings);
					}
				}
			}
		} else {
			Log.d(Constants.LOG_TAG,
			  GetPrintSettingsService.class.getSimpleName() + "::intent is not valid!");
		}
		
		sendBroadcast(bc);
	}
}
