package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;

import com.hp.ttauthlib.common.TTAuthLibConstants;
import com.hp.ttauthlib.service.ConnectionManagerService;

/**
 * The touch-to-authenticate sign-in screen. It is started with the tag's NDEF message bytes under
 * "NFC_MESSAGE_BYTES" and works through ConnectionManagerService, which may move the device to
 * the printer's Wi-Fi when the HPAC server cannot be reached.
 */
public class SignIn extends AbstractSignIn {

	@Override
	protected void bindToService() {
		// The service answers a bind only for this action.
		Intent intent = new Intent(this, ConnectionManagerService.class);
		intent.setAction(TTAuthLibConstants.ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE);
		bindService(intent, mConnectionManagerServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Switching is allowed; whether the user is asked first follows the saved auto-switch setting.
	 */
	@Override
	protected boolean allowSwitchToWifi() {
		return true;
	}
}
