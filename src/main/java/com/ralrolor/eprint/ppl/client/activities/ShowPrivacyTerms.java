package com.ralrolor.eprint.ppl.client.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;

/**
 * Holds the Terms of Use screen and receives the result of the permission request that
 * TermsOfUseUtils makes with request code 1.
 */
public class ShowPrivacyTerms extends AppCompatActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TermsOfUseUtils.showTermsOfUse(this);
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so the terms screen
		// stays until the user accepts.
		moveTaskToBack(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 1 && grantResults.length > 0) {
			// These indices follow the order of the array passed to requestPermissions in
			// TermsOfUseUtils: 2 is GET_ACCOUNTS and 3 is READ_PHONE_STATE. Reordering that array
			// changes what is checked here.
			boolean contact_permission_granted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
			boolean phone_permission_granted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
			// permission was granted, yay! Do the task you need to do.
			if (phone_permission_granted && contact_permission_granted) {
				TermsOfUseUtils.handleAgreement(this);
			} else {
				// permission denied, boo! Disable the functionality that depends on this permission.
				Toast.makeText(ShowPrivacyTerms.this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
