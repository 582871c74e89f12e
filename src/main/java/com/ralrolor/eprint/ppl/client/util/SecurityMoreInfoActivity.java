/*
 * Screen that explains connection security for an SslType passed as a serializable extra. Without
 * that extra it finishes immediately. It shows the warning container for http and self-signed
 * HTTPS and the trust container for trusted HTTPS. The detail text comes from
 * Util.getMessageIdForSslType, and a non-positive id finishes the screen.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.common.R;

public class SecurityMoreInfoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_detaills_information);

		// Restored state is only logged; the screen is always rebuilt from the launching intent.
		if (savedInstanceState != null) {
			Log.d(Constants.LOG_TAG, "savedInstance=" + savedInstanceState);
			Log.d(Constants.LOG_TAG, "getIntent=" + getIntent());
		}

		Intent intent = getIntent();

		// The extras key must match the one SecurityMoreInfoClickListener writes, or the screen
		// closes at once.
		if (intent == null || intent.getExtras() == null
				|| intent.getExtras().getSerializable("com.ralrolor.eprint.ppl.client.EXTRAS_SECURITY_STATUS") == null) {
			Log.e(Constants.LOG_TAG, "Extras is null! It cannot be!");
			finish();
			return;
		}

		SslType sslType = (SslType) intent.getExtras().getSerializable("com.ralrolor.eprint.ppl.client.EXTRAS_SECURITY_STATUS");
		Log.d(Constants.LOG_TAG, "SecurityMoreInfoActivity::sslType::" + sslType);

		LinearLayout ctn_warning = (LinearLayout) findViewById(R.id.ctn_warning);
		LinearLayout ctn_trust = (LinearLayout) findViewById(R.id.ctn_trust);
		// At most one of the two containers is visible, since the warning and trust types are
		// distinct values.
		if (sslType == SslType.http || sslType == SslType.https_self_signed) {
			ctn_warning.setVisibility(View.VISIBLE);
		} else {
			ctn_warning.setVisibility(View.GONE);
		}

		if (sslType == SslType.https_trusted) {
			ctn_trust.setVisibility(View.VISIBLE);
		} else {
			ctn_trust.setVisibility(View.GONE);
		}

		TextView tv = (TextView) findViewById(R.id.sec_lbl_details);
		int resId = Util.getMessageIdForSslType(sslType);
		// A non-positive id means the type has no message, and the screen closes.
		if (resId > 0) {
			tv.setText(getText(resId));
		} else {
			Log.e(Constants.LOG_TAG,"Verify SslType! It must be any of this [http, https_self_signed, https_trusted]!");
			finish();
		}
	}
}
