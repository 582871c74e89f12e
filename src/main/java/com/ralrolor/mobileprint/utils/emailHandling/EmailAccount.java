/*
 * Holds one mail account's settings as a Simple XML record, keeping the account name, email,
 * server and password encrypted both in memory and in the serialized form. Setters encrypt through
 * getKeyStoreEncryptedValue, and getters decrypt through getDecryptedValue. Both use the static
 * Context that setGeneralContext stores for all instances. Two flags per field record whether the
 * stored text is encrypted at all and whether it went through the keystore path. A getter that
 * finds a field flagged plaintext encrypts it in place first, so reads can change state, and
 * setCrypto and setKeyStore move plaintext or non-keystore fields onto the keystore path.
 */
package com.ralrolor.mobileprint.utils.emailHandling;

import android.content.Context;
import android.os.Build;

import com.ralrolor.eprint.ppl.client.util.AES;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(elements = { "email", "password", "server", "port", "protocol", "security" })
public class EmailAccount {
	
// Security codes double as indexes into getSecurityTypes, so SECURITY_TLS (3) shows as the label
// at index 3, "TLS".
public static final int SECURITY_NONE = 0;
	
	public static final int SECURITY_SSL = 1;
	
	public static final int SECURITY_SSL_TRUSTALL = 2;
	
	public static final int SECURITY_TLS = 3;
	
	public static final int SECURITY_TLS_TRUSTALL = 4;

	private static Context generalContext;
	
	// Builds the labels for the security codes. Indexes 0, 2 and 4 come from string resources when
	// a context has been set and fall back to fixed English text otherwise; 1 and 3 are always
	// literal.
	public static String[] getSecurityTypes() {
		String[] types = new String[5];
		
		if(generalContext != null) {
			types[0] = generalContext.getString(R.string.select_secure_connection);
			types[2] = generalContext.getString(R.string.ssl_trustall);
			types[4] = generalContext.getString(R.string.tls_trustall);
		} else {
			Log.e(Constants.LOG_TAG, "Error on EmailAccount - generalContext not setted");
			types[0] = "Select a secure connection";
			types[2] = "SSL (Trust all certificates)";
			types[4] = "TLS (Trust all certificates)";
		}		

		types[1] = "SSL";
		types[3] = "TLS";
		
		return types;
	}
	
	// The four String elements hold cipher text once encrypted, or plaintext while the matching
	// Encrypted flag is false.
	@Element
	private String accountName;

	@Element
	private String email;

	@Element(required = false)
	private String password;

	@Element
	private String server;

	@Element
	private int port;
	
	@Element
	private int protocol;

	@Element(required = false)
	private int security;
	
	// Protocol codes index getProtocolTypes: IMAP (0) is "IMAP" and POP3 (1) is "POP3".
	public static final int IMAP = 0;

	public static final int POP3 = 1;
	
	public static String[] getProtocolTypes() {
		return new String[] { 
			"IMAP",
			"POP3"
		};
	}
	
	// True when the field was written by getKeyStoreEncryptedValue, which makes getDecryptedValue
	// read it through SeedManager instead of the Util seed. setKeyStore rewrites fields that have
	// this false.
	@Element(required = false)
	private boolean emailEncryptedUsingKeyStore;
	
	@Element(required = false)
	private boolean serverEncryptedUsingKeyStore;
	
	@Element(required = false)
	private boolean passwordEncryptedUsingKeyStore;
	
	@Element(required = false)
	private boolean accountNameEncryptedUsingKeyStore;
	
	// False means the field holds plaintext, so its getter, setCrypto and setKeyStore pass the raw
	// value to the setter to encrypt it. The setters also set this true for null or empty input.
	@Element(required = false)
	private boolean emailEncrypted;
	
	@Element(required = false)
	private boolean serverEncrypted;	

	@Element(required = false)
	private boolean passwordEncrypted;
	
	@Element(required = false)
	private boolean accountNameEncrypted;	
	
	@Element(required = false)
	private boolean androidAccount;
	
	// Not annotated, so Simple XML does not write it; both constructors start it as true.
	private boolean isSettingsChanged;
	
	// Clears the plaintext flags before the setters run, so each setter that succeeds leaves its
	// flag true. One whose encryption fails leaves its field null and its flag false.
	public EmailAccount(String email, String password, String server, int port, int protocol, int security, String accountName) {
		//If those values dont exist this means that this account isn't encrypted
		emailEncrypted = false;
		serverEncrypted = false;
		passwordEncrypted = false;
		accountNameEncrypted = false;
		
		setAccountName(accountName);
		setEmail(email);
		setServer(server);
		setPassword(password);
		setProtocol(protocol);
		setPort(port);
		setSecurity(security);
		setSettingsChanged(true);
	}

	// The flags are cleared after the setters, so a new empty account reads as plaintext. Its
	// first getter call sends each "" through the empty branch of the setter, which flags it
	// encrypted.
	public EmailAccount() {
		setAccountName("");
		setEmail("");
		setPassword("");
		setProtocol(IMAP);
		setServer("");
		setPort(0);
		setSettingsChanged(true);
		setSecurity(SECURITY_SSL);
		
		//If those values dont exist this means that this account isn't encrypted
		emailEncrypted = false;
		serverEncrypted = false;
		passwordEncrypted = false;
		accountNameEncrypted = false;
	}

	// Returns the decrypted email, or "" when the stored value is null or empty or decryption
	// throws; the error is only logged.
	public String getEmail() {
		if(!emailEncrypted) {
			setEmail(email);
		}
		
		String str = "";
		if(email != null && email.length() != 0) {
			try {
				str = getDecryptedValue(email, emailEncryptedUsingKeyStore);				
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::getEmail " + e.getMessage());
			}
		}
		
		return str;
	}
	
	// Marks the field encrypted for null or empty input, stored as "", and once encrypted. If
	// encryption throws, the field and its flags keep their previous values.
	public void setEmail(String email) {
		if(email != null && email.length() != 0) {
			try {
				this.email = getKeyStoreEncryptedValue(email);
				emailEncryptedUsingKeyStore = true;				
				emailEncrypted = true;
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::setEmail " + e.getMessage());
			}			
		} else {
			emailEncrypted = true;
			this.email = "";
		}
	}
	
	// Returns the text after the first @ of the decrypted email. With no @, indexOf gives -1 and
	// the substring starts at 0, so the whole string comes back.
	public String getEmailFormat() {
		String str = getEmail();
		return str.substring(str.indexOf("@") + 1);
	}

	public String getServer() {
		if(!serverEncrypted) {
			setServer(server);
		}
		
		String str = "";
		if(server != null && server.length() != 0) {
			try {
				str = getDecryptedValue(server, serverEncryptedUsingKeyStore);				
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::getServer " + e.getMessage());
			}
		}

		return str;
	}	

	public void setServer(String server) {
		if(server != null && server.length() != 0) {
			try {
				this.server = getKeyStoreEncryptedValue(server);	
				serverEncryptedUsingKeyStore = true;				
				serverEncrypted = true;
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::setServer " + e.getMessage());
			}			
		} else {
			serverEncrypted = true;
			this.server = "";
		}
	}

	// Accounts are equal when their decrypted emails match ignoring case; EmailAccountList.indexOf
	// relies on this to find the entry that update replaces.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return ((EmailAccount) obj).getEmail().equalsIgnoreCase(this.getEmail());
	}

	// Same contract as setEmail, for the account name; setPassword below follows it for the
	// password.
	public void setAccountName(String accountName) {
		if(accountName != null && accountName.length() != 0) {
			try {
				this.accountName = getKeyStoreEncryptedValue(accountName);	
				accountNameEncryptedUsingKeyStore = true;
				accountNameEncrypted = true;
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::setAccountName " + e.getMessage());
			}
		} else {
			accountNameEncrypted = true;
			this.accountName = "";
		}
	}

	public void setPassword(String password) {
		if(password != null && password.length() != 0) {
			try {
				this.password = getKeyStoreEncryptedValue(password);	
				passwordEncryptedUsingKeyStore = true;				
				passwordEncrypted = true;
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::setPassword " + e.getMessage());
			}
		} else {
			passwordEncrypted = true;
			this.password = "";
		}
	}

	public String getAccountName() {
		if(!accountNameEncrypted) {
			setAccountName(accountName);
		}
		
		String str = "";
		if(accountName != null && accountName.length() != 0) {
			try {
				str = getDecryptedValue(accountName, accountNameEncryptedUsingKeyStore);										
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::getAccountName " + e.getMessage());
			}
		}

		return str;		
	}

	public String getPassword() {
		if(!passwordEncrypted) {
			setPassword(password);
		}
		
		String str = "";
		if(password != null && password.length() != 0) {
			try {
				str = getDecryptedValue(password, passwordEncryptedUsingKeyStore);								
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "EmailAccount::getPassword " + e.getMessage());
			}
		}

		return str;
	}	
	
	// On API 27 and later the value goes through SeedManager's own key; below that it is
	// AES-encrypted with SeedManager's seed bytes. getDecryptedValue reverses either route.
	private String getKeyStoreEncryptedValue(String str) throws Exception {		
		SeedManager seedManager = SeedManager.getInstance(generalContext);
		if (Build.VERSION.SDK_INT >= 27) {
			return seedManager.encryptStringUsingSeedKey(str);
		} else {
			byte[] seed = seedManager.getSeed();
			return AES.encrypt(seed, str);		
		}
	}
	
	// Keystore-flagged values are read with SeedManager's own key on API 27 and later, and with the
	// SeedManager seed below that or when that key cannot read them (stored before an upgrade to
	// API 27). All others take the Util seed.
	private String getDecryptedValue(String str, boolean encryptedUsingKeyStore) throws Exception {
		String value = null;
		if(encryptedUsingKeyStore) {
			SeedManager seedManager = SeedManager.getInstance(generalContext);
			if (Build.VERSION.SDK_INT >= 27) {
				value = seedManager.decryptStringUsingSeedKey(str);
			}
			if (value == null) {
				byte[] aux = seedManager.getSeed();
				value = AES.decrypt(aux, str);			
			}				
		}else{
			String aux = Util.getSeedWith16Chars();
			value = AES.decrypt(aux, str);
		}
		
		return value;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public int getSecurity() {
		return security;
	}
	
	// Encrypts each field still flagged plaintext by passing its raw value to the setter. Returns
	// true when at least one field was flagged plaintext, whether or not its encryption then
	// succeeded.
	public boolean setCrypto(){
		boolean modified = false;
		if(!accountNameEncrypted){
			setAccountName(accountName);
			modified = true;	
		}
		
		if(!emailEncrypted){
			setEmail(email);
			modified = true;	
		}
		
		if(!passwordEncrypted){
			setPassword(password);
			modified = true;	
		}
		
		if(!serverEncrypted){
			setServer(server);
			modified = true;	
		}
		
		return modified;
	}
	
	// Re-encrypts, through the keystore path, every field not yet flagged as keystore-encrypted by
	// decrypting it with its getter. A stored value that fails to decrypt comes back as "" and is
	// kept as it is.
	public boolean setKeyStore(){
		boolean modified = false;
		if(!accountNameEncryptedUsingKeyStore){
			String value = getAccountName();
			// && binds before ||, so the field is rewritten when the decrypted value is non-empty
			// or when the stored value is null or empty. Example: an empty stored name decrypts to
			// "", but the right side holds, so setAccountName("") runs and the method reports a
			// change.
			if(value != null && value.length() > 0 || accountName == null || accountName.length() == 0){
				setAccountName(value);
				modified = true;
			}
		}
		
		if(!emailEncryptedUsingKeyStore){
			String value = getEmail();
			if(value != null && value.length() > 0 || email == null || email.length() == 0){
				setEmail(value);
				modified = true;
			}
		}
		
		if(!passwordEncryptedUsingKeyStore){
			String value = getPassword();
			if(value != null && value.length() > 0 || password == null || password.length() == 0){
				setPassword(value);
				modified = true;
			}
		}
		
		if(!serverEncryptedUsingKeyStore){
			String value = getServer();
			if(value != null && value.length() > 0 || server == null || server.length() == 0){
				setServer(value);
				modified = true;
			}
		}
		
		return modified;
	}	

	// Stores the Context shared by every instance; getSecurityTypes and each
	// SeedManager.getInstance call read it.
	public static void setGeneralContext(Context ct) {
		EmailAccount.generalContext = ct;
	}	
	
	public void setAndroidAccount(boolean androidAccount) {
		this.androidAccount = androidAccount;
	}

	public boolean isAndroidAccount() {
		return androidAccount;
	}

	public boolean isSettingsChanged() {
		return isSettingsChanged;
	}

	public void setSettingsChanged(boolean isSettingsChanged) {
		this.isSettingsChanged = isSettingsChanged;
	}

}
