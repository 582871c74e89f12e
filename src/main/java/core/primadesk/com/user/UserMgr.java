/*
 * Keeps the process-wide login state: one shared instance holding the current Credentials, a
 * logged-in flag derived from them, and optional profile info. The instance is built when the
 * class loads by reading saved credentials through the application context, and logoutUser resets
 * both the preferences and the in-memory state.
 */
package core.primadesk.com.user;

import android.content.Context;
import android.content.SharedPreferences;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.network.PrimadeskNetworkManager;

public class UserMgr {
	/**
	 * Created eagerly when the class loads, so the application context must already be available
	 * at that point; the null check in getInstance is only a fallback.
	 */
	private static UserMgr sInstance = new UserMgr();
	private Credentials mCredentials;
	private boolean isLogged;
	private UserInfo mUserInfo;

	private UserMgr() {
		isLogged = false;
		mUserInfo = null;
		mCredentials = Credentials.getCredentialsFromPrefs(PrimadeskCoreApplication.getAppContext());
		
		// The flag is cached. It is recomputed only by setCredentials, setLogged and logoutUser,
		// not when the credentials object changes later.
		isLogged = mCredentials.isValid();
	}

	public Credentials getCredentials() {
		return mCredentials;
	}
	public void setCredentials(Credentials credentials) {
		mCredentials = credentials;
		isLogged = mCredentials.isValid();
	}
	
	public static UserMgr getInstance() {
		if (sInstance == null) {
			sInstance = new UserMgr();
		}
		return sInstance;
	}

	public boolean isLogged() {
		return isLogged;
	}
	public void setLogged(boolean isLogged) {
		this.isLogged = isLogged;
	}
	public UserInfo getUserInfo() {
		return mUserInfo;
	}
	public void setUserInfo(UserInfo info) {
		mUserInfo = info;
	}
	/**
	 * Order matters: preferences are cleared before the reload, so the new Credentials has no
	 * cookies and is invalid. SSL is also turned off in the network manager, and the ALLOW_SSL
	 * preference is saved as false.
	 */
	public void logoutUser() {
		Credentials.clear(PrimadeskCoreApplication.getAppContext());
		PrimadeskNetworkManager.getInstanceSharedManager().disallowSSL();
		SharedPreferences.Editor editor = PrimadeskCoreApplication.getAppContext().getSharedPreferences("PrimadeskCore", Context.MODE_PRIVATE).edit();
		editor.putBoolean("ALLOW_SSL", false).apply();
        mCredentials = Credentials.getCredentialsFromPrefs(PrimadeskCoreApplication.getAppContext());
		isLogged = false;
	}
}
