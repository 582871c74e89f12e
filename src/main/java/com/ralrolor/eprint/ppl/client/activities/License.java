/*
 * Shows one license text built from three parts joined by blank lines: a raw license resource, a
 * text asset read line by line, and the raw Apache license resource. The back link only finishes
 * this activity. The home button instead asks for confirmation, then finishes this activity and
 * starts the dashboard.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.DisclaimerView;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Displays the license texts.
 */
public class License extends ActivityBase {

	/**
	 * Name of the license text asset file.
	 */
	private static String LEGAL_PRIVACY_TXT = "license.txt";

	/**
	 * Class constructor
	 */
	public License() {

		super(R.layout.license, false);

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/** @see ActivityBase::onCreate() */
		if(isFinishing()) {

			// The base onCreate may already have started finishing the activity, so the views are
			// left untouched.
			return;

		}

		DisclaimerView TV = (DisclaimerView) findViewById(R.id.LicenseText);
		// If the asset cannot be read, the middle part is an empty string and only the blank-line
		// separators remain between the two raw texts.
		TV.setText(

			Util.readRawTextFile(this, R.raw.license) + "\n\n" +
			getLicensesText(LEGAL_PRIVACY_TXT) + "\n\n" +
			Util.readRawTextFile(this, R.raw.license_apache)

		);

		/**
		 * Logic for the "Back" link.
		 */
		TextView VerifySubmitLink = (TextView) findViewById(R.id.LicenseBack);

			VerifySubmitLink.setOnClickListener(new View.OnClickListener() {

				/**
				 * Go back calling this activity.
				 */
				@Override
				public void onClick(View v) {

					finish();

				}

			});

	}

	/**
	 * Retrieve license text file.
	 *
	 * @return String containing the license text data
	 */
	private String getLicensesText(String license_type) {

		AssetManager asset_manager = getAssets();
		StringBuilder buf = new StringBuilder();
		InputStream json = null;

			try {

				// On an IOException, such as a missing asset, the catch logs the name and the
				// method returns whatever was read before the failure, possibly nothing.
				json = asset_manager.open(license_type, AssetManager.ACCESS_UNKNOWN);

			InputStreamReader in = new InputStreamReader(json);
			BufferedReader reader = new BufferedReader(in);

			String str;

			while((str = reader.readLine() ) != null ) {

				// readLine drops line terminators, so each line is prefixed with one: the result
				// starts with a newline and has none at its end.
				buf.append("\n" + str);

			}

			json.close();
			in.close();
			reader.close();

			} catch(IOException ex) {

				Log.e(Constants.LOG_TAG, "License::getLicensesText(): " + license_type + " not loaded " + ex.getMessage());

			}

		return buf.toString();

	}

		/**
		 * Handle home button presses
		 */
		@Override
		public void onClickHomeButton() {

			new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

				/**
				 * Go back to the dashboard
				 */
				@Override
				public void onClickOK() {

					License.this.finish();

					Intent intent = new Intent();

						intent.setClass(License.this.getApplicationContext(), Dashboard.class);
						// CLEAR_TOP removes any activities above an existing dashboard instance in
						// the task instead of stacking a new one on top.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						License.this.startActivity(intent);

				}

			};

		}

}
