/*
 * Holds the result of an authentication or logout call. One constructor wraps the server's
 * response stream, another builds a client-side error, and a third rebuilds the object from a
 * Parcel. Callers construct it around the stream and then call parseResponse with the request URL.
 * That call reads the whole stream once, parses it as JSON and fills the string fields the getters
 * return. Read and parse failures do not throw; they are recorded as an error id and message.
 * writeToParcel and the Parcel constructor carry the same ten string fields but not the stream, so
 * a copy made from a Parcel has nothing left to parse.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent an authentication response from the web service.
 *
 */
public class AuthenticationResponse implements IServiceResponse {
	
    /**
     * Lets Android recreate instances from a Parcel through the private constructor; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<AuthenticationResponse> CREATOR = new Parcelable.Creator<AuthenticationResponse>() {
        public AuthenticationResponse createFromParcel(Parcel in) {
            return new AuthenticationResponse(in);
        }

        public AuthenticationResponse[] newArray(int size) {
            return new AuthenticationResponse[size];
        }
    };

	private final String TAG = AuthenticationResponse.class.getName();
  
    private String mUserName;
    private String mDisplayName;
    private String mFullyQualifiedUserName;
    private String mBrowserCookie;
    private String mOpaqueAuthenticationToken;
    private String mSuccess;
    private String mDisplayMessage;
    private String mSessionId;
    private String mErrorId;
    private String mErrorMessage;
    /**
     * Set only by the stream constructor; it stays null for error and Parcel-built instances,
     * which makes parseResponse do nothing for them.
     */
    private InputStream mResponseStream;
    
    /**
     * Set after the first parse attempt, whether it succeeded or not, so a second parseResponse
     * call leaves the fields as they are.
     */
    private boolean mStreamParsed = false;

    /**
     * Reads the ten strings in exactly the order writeToParcel writes them; changing one list
     * without the other shifts every later field.
     */
    private AuthenticationResponse(Parcel in) {
    	
        mUserName = in.readString();
        mDisplayName = in.readString();
        mFullyQualifiedUserName = in.readString();
        mBrowserCookie = in.readString();
        mOpaqueAuthenticationToken = in.readString();
        mSuccess = in.readString();
        mDisplayMessage = in.readString();
        mSessionId = in.readString();
        mErrorId = in.readString();
        mErrorMessage = in.readString();
    }

	/**
     * Construct a new response.
     * @param is - the response stream.
     */
	public AuthenticationResponse(InputStream is) {
		super();
		
		this.mResponseStream = is;
	}

    /**
     * Construct a new error response.
     * @param errorId  - an error if there was some problem on the client while sending the request.
     * @param errorMessage - message for errorId .
     */
    public AuthenticationResponse(Integer errorId, String errorMessage) {
        super();
        
        // A null id leaves mErrorId null while the message is still stored; for example new
        // AuthenticationResponse(10, "Invalid parameters") makes getErrorId() return "10".
        if (errorId != null) {
        	this.mErrorId = errorId.toString();
        }
        
        this.mErrorMessage = errorMessage;
    }
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.mUserName);
        dest.writeString(this.mDisplayName);
        dest.writeString(this.mFullyQualifiedUserName);
        dest.writeString(this.mBrowserCookie);
        dest.writeString(this.mOpaqueAuthenticationToken);
        dest.writeString(this.mSuccess);
        dest.writeString(this.mDisplayMessage);
        dest.writeString(this.mSessionId);
        dest.writeString(this.mErrorId);
        dest.writeString(this.mErrorMessage);
    }

	/**
	 * The url is used only inside error messages. Lines from readLine lose their terminators and
	 * are joined, which JSON tolerates because line breaks between tokens are only whitespace.
	 */
	void parseResponse(String url) {
		if (this.mResponseStream != null && !mStreamParsed) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.mResponseStream, Charset.forName("UTF-8")));

			StringBuilder builder = new StringBuilder();
			String aux = "";
	
		    Log.i(TAG, "Output from Server .... \n");
			try {
				while ((aux = reader.readLine()) != null) {
		            builder.append(aux);
		        }
	
		        // Throws JSONException unless the body is a JSON object, so an empty body or a
		        // top-level array ends in error "72".
		        JSONObject objServiceResponse = new JSONObject(builder.toString());
	
		        // Two shapes are accepted: fields nested under a non-null "response" object, or
		        // the display message and error fields at the top level. A body with neither, such
		        // as {}, gets error "70".
		        if (objServiceResponse.has(RESPONSE) && !objServiceResponse.isNull(RESPONSE)) {
			        JSONObject objResponse = objServiceResponse.getJSONObject(RESPONSE);

			        // User fields are copied whenever their key exists; unlike the error fields
			        // below, they are not compared against NULL.
			        if (objResponse.has(AUTHENTICATED_USER_INFO) && !objResponse.isNull(AUTHENTICATED_USER_INFO)) {

						JSONObject objAuthUsrInfo = objResponse.getJSONObject(AUTHENTICATED_USER_INFO);		
						if (objAuthUsrInfo.has(USERNAME)) {
							this.mUserName = objAuthUsrInfo.getString(USERNAME);
						}
				        if (objAuthUsrInfo.has(DISPLAY_NAME)) {
				        	this.mDisplayName = objAuthUsrInfo.getString(DISPLAY_NAME);
				        }
				        if (objAuthUsrInfo.has(FULLY_QUALIFIED_USER_NAME)) {
				        	this.mFullyQualifiedUserName = objAuthUsrInfo.getString(FULLY_QUALIFIED_USER_NAME);
				        }
				        if (objAuthUsrInfo.has(BROWSER_COOKIE)) {
				        	this.mBrowserCookie = objAuthUsrInfo.getString(BROWSER_COOKIE);
				        }
				        if (objAuthUsrInfo.has(OPAQUE_AUTHENTICATION_TOKEN)) {
				        	this.mOpaqueAuthenticationToken = objAuthUsrInfo.getString(OPAQUE_AUTHENTICATION_TOKEN);
				        }
			        }

			        // getString turns non-string JSON values into text, so "SUCCESS": true is
			        // stored as "true" and a numeric errorId of 5 as "5".
			        if (objResponse.has(SUCCESS)) {
			        	this.mSuccess = objResponse.getString(SUCCESS);
			        }
			        if (objResponse.has(DISPLAY_MESSAGE)) {
			        	this.mDisplayMessage = objResponse.getString(DISPLAY_MESSAGE);
			        }
			        if (objResponse.has(SESSION_ID)) {
			        	this.mSessionId = objResponse.getString(SESSION_ID);
			        }
			        // Android's org.json getString returns a JSON null as the text "null";
			        // comparing against NULL keeps such a value from being stored, so the field
			        // stays null.
			        if (objResponse.has(ERROR_ID)) {
			        	String strErrorId = objResponse.getString(ERROR_ID);
			        	if (strErrorId != null && !strErrorId.equals(NULL)) {
			        		this.mErrorId = objResponse.getString(ERROR_ID);
			        	}
			        }
			        if (objResponse.has(ERROR_MESSAGE)) {
			        	String strErrorMsg = objResponse.getString(ERROR_MESSAGE);
			        	if (strErrorMsg != null && !strErrorMsg.equals(NULL)) {
			        		this.mErrorMessage = objResponse.getString(ERROR_MESSAGE);
			        	}
			        }
		        }
		        else if (objServiceResponse.has(DISPLAY_MESSAGE) || objServiceResponse.has(ERROR_ID) || objServiceResponse.has(ERROR_MESSAGE)) {
			        if (objServiceResponse.has(DISPLAY_MESSAGE)) {
			        	String strDisplayMessage = objServiceResponse.getString(DISPLAY_MESSAGE);
			        	if (strDisplayMessage != null && !strDisplayMessage.equals(NULL)) {
			        		this.mDisplayMessage = objServiceResponse.getString(DISPLAY_MESSAGE);
			        	}
			        }
			        if (objServiceResponse.has(ERROR_ID)) {
			        	String strErrorId = objServiceResponse.getString(ERROR_ID);
			        	if (strErrorId != null && !strErrorId.equals(NULL)) {
			        		this.mErrorId = objServiceResponse.getString(ERROR_ID);
			        	}
			        }
			        if (objServiceResponse.has(ERROR_MESSAGE)) {
			        	String strErrorMsg = objServiceResponse.getString(ERROR_MESSAGE);
			        	if (strErrorMsg != null && !strErrorMsg.equals(NULL)) {
			        		this.mErrorMessage = objServiceResponse.getString(ERROR_MESSAGE);
			        	}
			        }
		        }
		        else {
		        	// Reached when the object has none of the expected keys; the URL is appended
		        	// to name the server that answered.
		        	this.mErrorId = "70";
		        	this.mErrorMessage = "No JSON response from server: " + url;
		        }
			}
			catch (IOException ie) {
				// Read failures and JSON errors are recorded and logged instead of propagating, so
				// callers must check getErrorId() after parsing.
				this.mErrorId = "71";
	        	this.mErrorMessage = "Could not parse JSON stream from server: " + url + ", " + ie.getMessage();
	        	Log.e(TAG, this.mErrorMessage);
			}
			catch (JSONException je) {
				this.mErrorId = "72";
	        	this.mErrorMessage = "JSON message not valid from server: " + url + ", " + je.getMessage();
	        	Log.e(TAG, this.mErrorMessage);
			}
			
			// Runs after either catch as well, because the stream has already been read from by
			// then.
			mStreamParsed = true;
		}
	}

    public String getUserName() {
        return this.mUserName;
    }
    public String getDisplayName() {
        return this.mDisplayName;
    }
    public String getFullyQualifiedUserName() {
        return this.mFullyQualifiedUserName;
    }
    public String getBrowserCookie() {
        return this.mBrowserCookie;
    }
    public String getOpaqueAuthenticationToken() {
        return this.mOpaqueAuthenticationToken;
    }
    /**
     * Returns the raw text of the SUCCESS key, or null if it was absent or nothing was parsed.
     */
    public String getSuccess() {
        return this.mSuccess;
    }
    public String getDisplayMessage() {
        return this.mDisplayMessage;
    }
    public String getSessionId() {
        return this.mSessionId;
    }
    
    /**
     * Holds either a server-sent id or one set on the client: the constructor's integer, or "70",
     * "71" or "72" from parseResponse. Null means no error was recorded.
     */
    public String getErrorId() {
        return this.mErrorId;
    }
    public String getErrorMessage() {
        return this.mErrorMessage;
    }
    
}
