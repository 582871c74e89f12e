/*
 * Receives a broadcast that carries PrintOptions under the ".KEY_PRINT_SETTINGS" extra and stores
 * them in ApplicationData for the directory they name. Intents with no extras, options that are
 * absent, and options without a directory are only logged.
 */
package com.ralrolor.eprint.ppl.client.activities.directory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.settings.model.PrintOptions;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

public class PrintSettingsReceiver extends BroadcastReceiver {

	public PrintSettingsReceiver() {
		super();
		Log.d(Constants.LOG_TAG, PrintSettingsReceiver.class.getSimpleName() + "::created");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Constants.LOG_TAG,PrintSettingsReceiver.class.getSimpleName() + "::onReceive");
		if (intent == null || intent.getExtras() == null) {
			// Intent has no extras
		} else {
			Log.d(Constants.LOG_TAG,
					PrintSettingsReceiver.class.getSimpleName()	+ "::intent::"
					+ intent.getSerializableExtra(".KEY_PRINT_SETTINGS"));
			final PrintOptions printOptions = (PrintOptions) intent.getSerializableExtra(".KEY_PRINT_SETTINGS");
			Log.d(Constants.LOG_TAG,PrintSettingsReceiver.class.getSimpleName() + "::onReceive::getDirectory::"
					+ (printOptions != null ? printOptions.getDirectory() : null));
			// Options are saved only when both the options and their directory are non-null, since
			// setPrintOptionsForDirectory files them under that directory.
			if (printOptions != null) {
				if (printOptions.getDirectory() != null) {
					ApplicationData.getInstance().setPrintOptionsForDirectory(printOptions);
				}
			}
		}
	}

}
