/*
 * Shared vocabulary for both response types: the JSON key names and values their parsers look up,
 * plus the error accessors every response offers. Extending Parcelable lets responses be written
 * to a Parcel.
 */
package com.hp.ttauthlib;

import android.os.Parcelable;

public interface IServiceResponse extends Parcelable {
	public static final String DISPLAY_MESSAGE = "displayMessage";
	public static final String AUTHENTICATED_USER_INFO = "authenticatedUserInfo";
	/**
	 * Keys are matched case-sensitively, so this one must appear in the response exactly as
	 * uppercase SUCCESS.
	 */
	public static final String SUCCESS = "SUCCESS";
	public static final String BROWSER_COOKIE = "browserCookie";
	public static final String DISPLAY_NAME = "displayName";
	public static final String FULLY_QUALIFIED_USER_NAME = "fullyQualifiedUserName";
	public static final String USERNAME = "userName";
	public static final String RESPONSE = "response";
	public static final String OPAQUE_AUTHENTICATION_TOKEN = "opaqueAuthenticationToken";
	public static final String SESSION_ID = "sessionId";
	public static final String ERROR_ID = "errorId";
	public static final String ERROR_MESSAGE = "errorMessage";
	/**
	 * Not a key: it is the text a JSON null yields through getString, which the parsers compare
	 * against to treat such values as absent.
	 */
	public static final String NULL = "null";
	public static final String VERSION = "version";
	public static final String OPERATIONS = "operations";
	public static final String PRINTER_LOGIN_VALUE = "printerLogin";
	public static final String PRINTER_LOGOUT_VALUE = "printerLogout";
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String PORT = "port";
	public static final String SECURE = "secure";
	
	String getErrorId();
	String getErrorMessage();

}
