package com.hp.ttauthlib;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Each call names the client it applies to through HttpClientType. Unlike the access-control
 * calls, execute reports transport failures by throwing IOException instead of returning an error
 * response.
 */
public interface IAccessControlServiceCommunication {
	
	/**
	 * Sets the default socket timeout (SO_TIMEOUT) in milliseconds
	 * for the given client which is used when opening a socket connection, 
	 * or 0 for no timeout on the existing established connections.
	 * A timeout of zero is interpreted as an infinite timeout
	 * @param milliseconds
	 * @param forClient
	 */
	void setSocketTimeout(int milliseconds, AccessControlServiceCommunication.HttpClientType forClient);
	
	/**
	 * Sets the default connect timeout in milliseconds 
	 * or 0 for no timeout when trying to establish a new connection. 
	 * A timeout of zero is interpreted as an infinite timeout.
	 * @param milliseconds
	 * @param forClient
	 */
	void setConnectionTimeout(int milliseconds, AccessControlServiceCommunication.HttpClientType forClient);
	
	/**
	 * Execute this request using the given client with the timeout
	 * @param request
	 * @param forClient
	 * @return the HTTP response.
	 * @throws IOException
	 */
	HttpResponse execute(HttpUriRequest request, AccessControlServiceCommunication.HttpClientType forClient) throws IOException;
}
