/*
 * Holds the result of a discovery call: the service version and, for the printerLogin and
 * printerLogout operations, their version, path and port, and whether to use a secure connection.
 * Callers build it around the response stream and call parseResponse once with the request URL;
 * parse failures become error ids rather than exceptions. Only the error id and message go through
 * a Parcel. A copy built from one therefore has null discovery fields, both secure flags back at
 * true, and no stream.
 */
package com.hp.ttauthlib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent a discovery response from the web service.
 *
 */
public class DiscoveryResponse implements IServiceResponse {
	
    public static final Parcelable.Creator<DiscoveryResponse> CREATOR = new Parcelable.Creator<DiscoveryResponse>() {
        public DiscoveryResponse createFromParcel(Parcel in) {
            return new DiscoveryResponse(in);
        }

        public DiscoveryResponse[] newArray(int size) {
            return new DiscoveryResponse[size];
        }
    };

	private final String TAG = DiscoveryResponse.class.getName();
  
    private String mDiscoveryVersion;
    private String mOperationLoginVersion;
    private String mOperationLogoutVersion;
    private String mOperationLoginUri;
    private String mOperationLogoutUri;
    private String mOperationLoginPort;
    private String mOperationLogoutPort;
    /**
     * Both flags start true and are cleared only by a port of "80" or an explicit secure value of
     * false.
     */
    private boolean mUseSecureLoginConnection = true;
    private boolean mUseSecureLogoutConnection = true;
    private String mErrorId;
    private String mErrorMessage;
    
    private InputStream mResponseStream;
    
    private boolean mStreamParsed = false;
    
    /**
     * Reads just the two strings writeToParcel writes, in the same order; field initializers still
     * run, so the secure flags are true here.
     */
    private DiscoveryResponse(Parcel in) {
    	mErrorId = in.readString();
        mErrorMessage = in.readString();
    }
	
	/**
     * Construct a new response.
     * @param is - the response input stream.
     */
	public DiscoveryResponse(InputStream is) {
		super();
		
		this.mResponseStream = is;
	}
	

    /**
     * Construct a new error response.
     * @param errorId  - an error if there was some problem on the client while sending the request.
     * @param errorMessage - message for errorId
     */
    public DiscoveryResponse(Integer errorId, String errorMessage) {
        super();
        
        // A null id leaves mErrorId null; the message is stored either way.
        if (errorId != null) {
        	this.mErrorId = errorId.toString();
        }
        
        this.mErrorMessage = errorMessage;
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    	
        dest.writeString(this.mErrorId);
        dest.writeString(this.mErrorMessage);
    }

	/**
	 * Each line read is also logged at info level before being appended.
	 */
	void parseResponse(String url) {
		if (this.mResponseStream != null && !mStreamParsed) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.mResponseStream, Charset.forName("UTF-8")));

			StringBuilder builder = new StringBuilder();
			String aux = "";
	
		    Log.i(TAG, "Output from Server .... \n");
			try {
				while ((aux = reader.readLine()) != null) {
		            Log.i(TAG, aux);
	
		            builder.append(aux);
		        }
	
		        JSONObject objServiceResponse = new JSONObject(builder.toString());
	        
				// The top-level version is read before operations is checked, so it can be set
				// even when the response also gets error "50".
				if (objServiceResponse.has(VERSION)) {
					this.mDiscoveryVersion = objServiceResponse.getString(VERSION);
		        }
				
		        if (objServiceResponse.has(OPERATIONS) && !objServiceResponse.isNull(OPERATIONS)) {
		        	JSONArray objArrayOperations = objServiceResponse.getJSONArray(OPERATIONS);
		        	int dl = objArrayOperations.length();
		        	JSONObject tObjOperationLogin = null;
					JSONObject tObjOperationLogout = null;
		        	// Null array entries are skipped; an entry that is not an object makes
		        	// getJSONObject throw and ends in error "52". If two entries share a name, the
		        	// later one wins.
		        	for (int i = 0; i < dl; i++) {
		        		if (!objArrayOperations.isNull(i)) {
		        			JSONObject tObjOperation = objArrayOperations.getJSONObject(i);
							if (tObjOperation.has(NAME)) {
								if (tObjOperation.getString(NAME).equals(PRINTER_LOGIN_VALUE)) {
									tObjOperationLogin = tObjOperation;
								}
								else if (tObjOperation.getString(NAME).equals(PRINTER_LOGOUT_VALUE)) {
									tObjOperationLogout = tObjOperation;
								}
							}
		        		}
		        	}
		        	
					// An operation without a version key is ignored entirely: none of its path,
					// port or secure fields are copied, and its flag keeps the default of true.
					if (tObjOperationLogin != null && tObjOperationLogin.has(VERSION)) {
						this.mOperationLoginVersion = tObjOperationLogin.getString(VERSION);
						if (tObjOperationLogin.has(PATH)) {
							String sPath = tObjOperationLogin.getString(PATH);
							if (hasValue(sPath)) {
								this.mOperationLoginUri = tObjOperationLogin.getString(PATH);
							}
						}
						if (tObjOperationLogin.has(PORT)) {
							// A numeric port comes back from getString as text, so "port": 80 also
							// clears the flag; any other port, such as 443, leaves it true.
							String sPort = tObjOperationLogin.getString(PORT);
							if (hasValue(sPort)) {
								this.mOperationLoginPort = tObjOperationLogin.getString(PORT);
								if (sPort.equals("80")) {
									this.mUseSecureLoginConnection = false;
								}
							}
						}
						// An explicit secure flag overrides the port-based guess.
						if (tObjOperationLogin.has(SECURE)) {
							// getBoolean throws JSONException for a value it cannot read as a
							// boolean. That turns the whole response into error "52" even though
							// earlier fields were already set.
							boolean bSecure = tObjOperationLogin.getBoolean(SECURE);
							this.mUseSecureLoginConnection = bSecure;
						}
					}
					if (tObjOperationLogout != null && tObjOperationLogout.has(VERSION)) {
						this.mOperationLogoutVersion = tObjOperationLogout.getString(VERSION);
						if (tObjOperationLogout.has(PATH)) {
							String sPath = tObjOperationLogout.getString(PATH);
							if (hasValue(sPath)) {
								this.mOperationLogoutUri = tObjOperationLogout.getString(PATH);
							}
						}
						if (tObjOperationLogout.has(PORT)) {
							String sPort = tObjOperationLogout.getString(PORT);
							if (hasValue(sPort)) {
								this.mOperationLogoutPort = tObjOperationLogout.getString(PORT);
								if (sPort.equals("80")) {
									this.mUseSecureLogoutConnection = false;
								}
							}
						}
						// An explicit secure flag overrides the port-based guess.
						if (tObjOperationLogout.has(SECURE)) {
							boolean bSecure = tObjOperationLogout.getBoolean(SECURE);
							this.mUseSecureLogoutConnection = bSecure;
						}
					}
		        }
		        else {
		        	// Set when operations is missing or JSON null. A present but empty array is
		        	// not an error and leaves every operation field null.
		        	this.mErrorId = "50";
		        	this.mErrorMessage = "No JSON operations from server: " + url;
		        }
			}
			catch (IOException ie) {
				this.mErrorId = "51";
	        	this.mErrorMessage = "Could not parse JSON stream from server: " + url + ", " + ie.getMessage();
	        	Log.e(TAG, this.mErrorMessage);
			}
			catch (JSONException je) {
				this.mErrorId = "52";
	        	this.mErrorMessage = "JSON message not valid from server: " + url + ", " + je.getMessage();
	        	Log.e(TAG, this.mErrorMessage);
			}
			
			mStreamParsed = true;
		}
	}

    /**
     * Rejects null and the literal text "null"; an empty string still counts as a value, so an
     * empty path is stored as is.
     */
    private boolean hasValue(String str) {
    	return str != null && !str.equals(NULL);
    }
	
    public String getDiscoveryVersion() {
        return this.mDiscoveryVersion;
    }
    public String getOperationLoginVersion() {
        return this.mOperationLoginVersion;
    }
    public String getOperationLogoutVersion() {
        return this.mOperationLogoutVersion;
    }
    public String getOperationLoginUri() {
        return this.mOperationLoginUri;
    }
    public String getOperationLogoutUri() {
        return this.mOperationLogoutUri;
    }
    public String getOperationLoginPort() {
        return this.mOperationLoginPort;
    }
    public String getOperationLogoutPort() {
        return this.mOperationLogoutPort;
    }
    /**
     * True unless the parsed login operation said otherwise, including when discovery failed or
     * found no login operation.
     */
    public boolean getSecureLoginConnection()  {
        return this.mUseSecureLoginConnection;
    }
    public boolean getSecureLogoutConnection()  {
        return this.mUseSecureLogoutConnection;
    }
    /**
     * Null unless the client constructor set it or a failed parse set "50", "51" or "52".
     */
    public String getErrorId() {
        return this.mErrorId;
    }
    public String getErrorMessage() {
        return this.mErrorMessage;
    }

}
