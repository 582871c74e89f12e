/*
 * Holds one user's login data (user name, password, optional campus host and organization, a SAML
 * flag and a cookie manager) and moves it between memory, the "PrimadeskCore" shared preferences
 * and request headers. Instances come only from the static factories: getCredentialsFromPrefs
 * rebuilds one from preferences, the make* methods build one from values given at login, and store
 * writes one back. The password is kept in preferences as hex text of a password-based cipher's
 * output, produced by encrypt and reversed by decrypt through toHex and toByte. Cookies are saved
 * as one "name=value;" string and re-added for both the http and https forms of the server host
 * when loaded; loading also refills the shared static test store.
 */
package core.primadesk.com.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import core.primadesk.com.network.PrimadeskNetworkManager;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class Credentials {

    private static final String PREFS_USER = "primadeskuser";
    private static final String PREFS_ENCRYPTED_PASSWD = "primadeskpassword2";
	private static final String PREFS_COOKIES = "primadeskcookies";
	private static final String PREFS_EPR_USER = "X-ePrint-User";
	private static final String PREFS_EPR_TAG = "X-ePrint-UserTag";
	private static final String FBTOKEN = "fbtoken";
	private static final String FB_TOKEN = "access_token";
	private static final String FB_EXPIRES = "expires_in";
	private static final String SAML_TOKEN = "SAML_TOKEN";
    private static final String PREFS_CAMPUS_TOKEN = "X-Campus-User-Token";
    private static final String PREFS_CAMPUS_ORGANIZATION = "X-Campus-Organization-Name";
    private static final String PREFS_CAMPUS_HOST = "X-Campus-Host";
    private static final String PREFS_CAMPUS_EMAIL = "X-Campus-User-Email";
    /**
     * Shared by every instance. Each getCredentialsFromPrefs call that finds saved cookies clears
     * it and refills it with copies of them, scoped to the server host and folder, and clear
     * empties it.
     */
    public static BasicCookieStore test = new BasicCookieStore();
	
	public String getmHost() {
		return mHost;
	}

	public String getmOrganization() {
		return mOrganization;
	}
	public CookieManager getCookieManager() {
		return mCookieManager;
	}
	public void setCookieManager(CookieManager mCookieManager) {
		this.mCookieManager = mCookieManager;
	}

    // eP user/pass
    private String mUserName;
    private String mPassword;
    private String mUserAgent;
    private String mHost;
    private String mOrganization;
    public static final String USER_AGENT = "User-Agent";

    private boolean saml;
	
	/**
	 * Each instance gets its own store with the default policy. isValid treats an empty store as
	 * not logged in, and store persists only the cookies this store returns for the server host.
	 */
	private CookieManager mCookieManager = new CookieManager(null, null);
	
    /**
     * Private so that instances come only from the static factories below.
     */
    private Credentials() {
    }

    /**
     * Returns an empty string instead of null, as getUserAgent and getPassword do, so callers
     * always get a non-null value.
     */
    public String getUserName() {
    	if(mUserName == null){
    		return "";
    	}
        return mUserName;
    }

    public String getUserAgent() {
    	if(mUserAgent == null){
    		return "";
    	}
        return mUserAgent;
    }

    public String getPassword() {
    	if(mPassword == null){
    		return "";
    	}
        return mPassword;
    }

    public boolean isSaml() {
		return saml;
	}
	/**
	 * Reloads credentials from preferences on every call instead of using an in-memory instance,
	 * and returns the value of the first cookie in the store, or null when none was saved. The
	 * reload also refills the static test store as a side effect.
	 */
	public static String getCurrentCookie(Context context){
        Credentials crede = Credentials.getCredentialsFromPrefs(context);
        if (crede.mCookieManager.getCookieStore().getCookies().isEmpty()) {
            return null;
        }
        HttpCookie actual = crede.mCookieManager.getCookieStore().getCookies().get(0);
        return actual.getValue();
    }

    /**
     * Binds the cookie to the full server base URL. A malformed URL only prints the trace and adds
     * no cookie, so a fresh instance then stays invalid.
     */
    public void addAuthCookie(String name,String value) {
       try {
           getCookieManager().getCookieStore().add(new URI(PrimadeskNetworkManager.SERVER_BASE_URL()), new HttpCookie(name,value));
       } catch (URISyntaxException e) {
           e.printStackTrace();
       }
    }
	
	/**
	 * Missing keys fall back to empty strings and false, and a missing encrypted password becomes
	 * an empty one. A stored value that cannot be decrypted leaves mPassword null, which
	 * getPassword turns into an empty string.
	 */
	public static Credentials getCredentialsFromPrefs(Context ctx) {
		Credentials cred = new Credentials();
		SharedPreferences sharedPref = ctx.getSharedPreferences("PrimadeskCore", Context.MODE_PRIVATE);
		sharedPref.getString(FB_TOKEN, null);
			cred.saml = sharedPref.getBoolean(SAML_TOKEN,false);
            cred.mUserName = sharedPref.getString(PREFS_USER, "");
            cred.mHost = sharedPref.getString(PREFS_CAMPUS_HOST, "");
            cred.mOrganization = sharedPref.getString(PREFS_CAMPUS_ORGANIZATION, "");
            String encryptedPassword = sharedPref.getString(PREFS_ENCRYPTED_PASSWD, null);
			if (encryptedPassword != null) {
				cred.mPassword = decrypt(encryptedPassword);
			} else {
				cred.mPassword = "";
			}
		// Saved cookies look like "a=1;b=x=y;". split drops the trailing empty piece, and
		// splitting each piece on its first '=' gives a/1 and b/x=y, so values may contain '='.
		// Pieces without '=' are skipped.
		String temp = sharedPref.getString(PREFS_COOKIES, "");
		if (temp.length() > 0) {
			String[] cookies = temp.split(";");
            // Cleared only when a cookie string was saved, so an empty string leaves the earlier
            // contents of test in place.
            test.clear();
			if (cookies.length > 0) {
				for (String c : cookies) {
					String[] data = c.split("=", 2);
					if (data.length == 2) {
						try {
                            URI prima_url = new URI(PrimadeskNetworkManager.SERVER_BASE_URL());
							// The same cookie goes in under both schemes of the server host, so a
							// lookup by either the http or the https URI, as store does, finds it.
							cred.mCookieManager.getCookieStore().add(new URI("https://"+prima_url.getHost()), new HttpCookie(data[0], data[1]));
                            cred.mCookieManager.getCookieStore().add(new URI("http://"+prima_url.getHost()), new HttpCookie(data[0], data[1]));
                            // A parallel Apache cookie with the same name and value, scoped to the
                            // server host and folder path, goes into the static store.
                            BasicClientCookie basicClientCookie = new BasicClientCookie(data[0], data[1]);
                            basicClientCookie.setDomain(prima_url.getHost());
                            basicClientCookie.setPath(PrimadeskNetworkManager.SERVER_FOLDERNAME());

                            test.addCookie(basicClientCookie);

						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return cred;
	}

    /**
     * Plain user credentials carry a user agent but no host, organization or cookie, so isValid
     * stays false until a cookie is added.
     */
    public static Credentials makeUserCredentials(String userName, String password, String userAgent) {
        Credentials cred = new Credentials();
        cred.mUserName = userName;
        cred.mPassword = password;
        cred.mUserAgent = userAgent;
        return cred;
    }

    /**
     * Campus credentials carry host and organization but no user agent or cookie.
     */
    public static Credentials makeCampusUserCredentials(String userName, String password, String host, String organization) {
        Credentials cred = new Credentials();
        cred.mUserName = userName;
        cred.mPassword = password;
        cred.mHost = host;
        cred.mOrganization = organization;
        return cred;
    }

    /**
     * Header names reuse the preference keys. The password value is Base64 of its UTF-8 bytes, not
     * encrypt's hex: "ab" becomes "YWI=", and trim removes the line break that Base64.DEFAULT
     * appends. If UTF-8 is unavailable, an empty password header is sent instead.
     */
    public ArrayList<Pair<String, String>> generateCredentialsHeaders() {
        ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        Pair<String, String> userPair = new Pair<String, String>(PREFS_USER, mUserName);
        Pair<String, String> passwordPair = null;
    	try {
			passwordPair = new Pair<String, String>(PREFS_ENCRYPTED_PASSWD,Base64.encodeToString(mPassword.getBytes("UTF8"), Base64.DEFAULT).trim());
		} catch (UnsupportedEncodingException e) {
			passwordPair = new Pair<String, String>(PREFS_ENCRYPTED_PASSWD, "");
			e.printStackTrace();
		}
    	headers.add(userPair);
        headers.add(passwordPair);
        return headers;
    }

    /**
     * Sends the password under the user-tag header exactly as stored, without encoding, and adds
     * the user agent. Fields are passed as they are, so nulls are not replaced with empty strings
     * here.
     */
    public ArrayList<Pair<String, String>> generateEprintCredentialsHeaders() {
        ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        Pair<String, String> userPair = new Pair<String, String>(PREFS_EPR_USER, mUserName);
        Pair<String, String> passwordPair = new Pair<String, String>(PREFS_EPR_TAG,mPassword);
        Pair<String, String> userAgentPair = new Pair<String, String>(USER_AGENT, mUserAgent);
        headers.add(userPair);
        headers.add(passwordPair);
        headers.add(userAgentPair);
        return headers;
    }

    /**
     * Maps the user name to the email header and the password to the token header, then adds host
     * and organization, in that order.
     */
    public ArrayList<Pair<String, String>> generateCampusCredentialsHeaders(){
        ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        Pair<String, String> userPair = new Pair<String, String>(PREFS_CAMPUS_EMAIL, mUserName);
        Pair<String, String> passwordPair = new Pair<String, String>(PREFS_CAMPUS_TOKEN,mPassword);
        Pair<String, String> hostPair = new Pair<String, String>(PREFS_CAMPUS_HOST,mHost);
        Pair<String, String> organizationPair = new Pair<String, String>(PREFS_CAMPUS_ORGANIZATION,mOrganization);
        headers.add(userPair);
        headers.add(passwordPair);
        headers.add(hostPair);
        headers.add(organizationPair);
        return headers;
    }

	/**
	 * SAML credentials have no user name or password. The session ID stored as a cookie is what
	 * makes isValid return true.
	 */
	public static Credentials makeSamlCredentials(String samlHeaderName, String sessionID) {
		Credentials cred = new Credentials();
		cred.saml = true;
        cred.addAuthCookie(samlHeaderName,sessionID);
		return cred;
	}

	/**
	 * A cookie is required in every case. SAML then needs nothing more, while other credentials
	 * also need a non-empty user name and password.
	 */
	public boolean isValid() {
        if(mCookieManager.getCookieStore().getCookies().isEmpty()){
            return false;
        }
		if(saml){
			return true;
		}
        return mUserName != null && mUserName.length() > 0
                && mPassword != null && mPassword.length() > 0;
    }
	/**
	 * The password is written as encrypted hex. If encryption fails, encrypt returns null, and
	 * putString with null removes the key. All writes go through one editor and are committed
	 * asynchronously by apply.
	 */
	public void store(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("PrimadeskCore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFS_USER, mUserName);
        editor.putString(PREFS_CAMPUS_HOST,mHost);
        editor.putString(PREFS_CAMPUS_ORGANIZATION,mOrganization);
        editor.putString(PREFS_USER, mUserName);
        editor.putString(PREFS_ENCRYPTED_PASSWD, encrypt(mPassword));
        editor.putBoolean(SAML_TOKEN, saml);

		// Cookies for the http and the https host URIs are joined as "name=value;" pairs, the
		// format that getCredentialsFromPrefs splits.
		String cookieString="";
		ArrayList<HttpCookie> cookies = new ArrayList<HttpCookie>();
		try {
            URI prima_url = new URI(PrimadeskNetworkManager.SERVER_BASE_URL());
			cookies.addAll(mCookieManager.getCookieStore().get(new URI("http://"+prima_url.getHost())));
			cookies.addAll(mCookieManager.getCookieStore().get(new URI("https://"+prima_url.getHost())));
			for(HttpCookie c: cookies){
				cookieString += c.getName()+"="+c.getValue()+";";
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// With no cookies the key is not written, so a previously saved cookie string stays in
		// preferences.
		if(cookieString.length()>0) {
			editor.putString(PREFS_COOKIES,cookieString);
		}
        editor.apply();
    }
	
    /**
     * Null string values remove their keys, and the SAML flag is reset to false instead of
     * removed. The static test store is emptied as well.
     */
    public static void clear(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("PrimadeskCore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFS_ENCRYPTED_PASSWD, null);
        editor.putString(FB_TOKEN, null);
        editor.putString(FB_EXPIRES, null);
        editor.putString(PREFS_USER, null);
        editor.putBoolean(SAML_TOKEN, false);
        editor.remove(PREFS_COOKIES);
        editor.remove(PREFS_CAMPUS_HOST);
        editor.remove(PREFS_CAMPUS_ORGANIZATION);
        editor.apply();
        test.clear();
    }

	/**
	 * Salt and iteration count must match between encrypt and decrypt, because both derive the key
	 * from them; changing either makes stored passwords impossible to decrypt.
	 */
	final private static byte[] salt = { 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
    
    final private static int iterationCount = 19;

    /**
     * Passphrase from which the cipher key is derived. It must also stay fixed for stored
     * passwords to decrypt.
     */
    final private static String SEED = "SEED_PLACEHOLDER";
    
    // Password-based cipher used to protect the stored password
    private static Cipher getCipher(boolean encrypt) {
        Cipher cipher = null;
        try {
            // Derives a PBEWithMD5AndDES key from SEED, salt and iteration count.
            // Cipher.getInstance uses the key's own algorithm name, so the two always match.
            PBEKeySpec keySpec = new PBEKeySpec(SEED.toCharArray(), salt, iterationCount);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            cipher = Cipher.getInstance(key.getAlgorithm());
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init(mode, key, new PBEParameterSpec(salt, iterationCount));
        } catch (InvalidAlgorithmParameterException e) {
            System.out.println("EXCEPTION: InvalidAlgorithmParameterException");
        } catch (InvalidKeySpecException e) {
            System.out.println("EXCEPTION: InvalidKeySpecException");
        } catch (NoSuchPaddingException e) {
            System.out.println("EXCEPTION: NoSuchPaddingException");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("EXCEPTION: NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            System.out.println("EXCEPTION: InvalidKeyException");
        }
        // Null when any setup step failed. encrypt and decrypt call doFinal on it inside their
        // catch-all blocks, so they then return null.
        return cipher;
    }

    /**
     * Parses two hex digits per byte: "0AFF" gives {0x0A, (byte) 0xFF}, since
     * Integer.valueOf("FF", 16) is 255 and byteValue wraps it to -1. An odd last digit is ignored
     * because len rounds down, and a non-hex digit returns null.
     */
    private static byte[] toByte(String hexString) {
        if (hexString == null) {
            return null;
        }
        try {
	        int len = hexString.length() / 2;
	        byte[] result = new byte[len];
	        for (int i = 0; i < len; i++) {
	            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
	        }
	        return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
    final private static String HEX = "0123456789ABCDEF";
    /**
     * Writes two upper-case hex digits per byte, the reverse of toByte. Null input gives an empty
     * string.
     */
    private static String toHex(byte[] result) {
        if (result == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(result.length * 2);
        for (int i = 0; i < result.length; i++) {
            appendHex(buffer, result[i]);
        }
        return buffer.toString();
    }
    /**
     * Masking after the shift removes sign extension. Byte 0xAB is -85, (b >> 4) & 0x0f is 10 and
     * b & 0x0f is 11, giving "AB".
     */
    private static void appendHex(StringBuffer buffer, byte b) {
        buffer.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Sends the text's UTF-8 bytes through the encrypting cipher and returns them as hex. Any
     * failure, including a null property, returns null.
     */
    private static String encrypt(String property) {
        try {
            byte[] bytes = property.getBytes("UTF-8");
            Cipher pbeCipher = getCipher(true);
            return toHex(pbeCipher.doFinal(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encrypt: hex to bytes, then the decrypting cipher, then UTF-8 text. Bad hex, a
     * wrong key or a padding error all return null.
     */
    private static String decrypt(String value) {
        try {
            byte[] value2 = toByte(value);
            if (value2 == null) {
                return null;
            }
            Cipher pbeCipher = getCipher(false);
            byte[] result = pbeCipher.doFinal(value2);
            if (result == null) {
                return null;
            }
            return new String(result, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
