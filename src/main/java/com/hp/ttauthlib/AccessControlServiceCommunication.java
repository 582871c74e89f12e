/*
 * Sends requests and sets timeouts on one of two Apache HttpClient instances held by an
 * HttpClientConnection, picked on each call by the HttpClientType passed in. Timeouts are set on
 * the chosen client's parameters, so they carry over to later requests through that same client.
 */
package com.hp.ttauthlib;

import com.hp.ttauthlib.network.HttpClientConnection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.CoreConnectionPNames;

public class AccessControlServiceCommunication implements IAccessControlServiceCommunication {

	HttpClientConnection mHttpClient;

    public AccessControlServiceCommunication(HttpClientConnection httpClient) { 
        mHttpClient = httpClient;
    }

	@Override
	public void setConnectionTimeout(int milliseconds, HttpClientType connectionType) {

        // A null or unmatched connection type falls through both branches, so no timeout is
        // changed.
        if (connectionType == HttpClientType.STANDARD_CLIENT) {
            mHttpClient.getStandardHttpClient().getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, milliseconds);

        } else if (connectionType == HttpClientType.TRUST_ALL_CLIENT) {
            mHttpClient.getTrustAllCertsHttpClient().getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, milliseconds);
        }
	}

	@Override
	public void setSocketTimeout(int milliseconds, HttpClientType connectionType) {

        if (connectionType == HttpClientType.STANDARD_CLIENT) {
            // SO_TIMEOUT limits the wait for data on an open socket, while CONNECTION_TIMEOUT
            // above limits setting up the connection.
            mHttpClient.getStandardHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, milliseconds);

        } else if (connectionType == HttpClientType.TRUST_ALL_CLIENT) {
           mHttpClient.getTrustAllCertsHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, milliseconds);
        }
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpClientType connectionType) throws IOException {

		HttpResponse response;

		// An IOException from the client is not caught here and reaches the caller.
		if (connectionType == HttpClientType.STANDARD_CLIENT) {
            response = mHttpClient.getStandardHttpClient().execute(request);

		} else if (connectionType == HttpClientType.TRUST_ALL_CLIENT) {
            response = mHttpClient.getTrustAllCertsHttpClient().execute(request);

		} else {  // bad input
            // An unmatched type gives null instead of an exception; executeRequest in
            // AccessControl turns a null response into an error response with code 16.
            response = null;
		}

		return response;
	}

    public enum HttpClientType {
        STANDARD_CLIENT, TRUST_ALL_CLIENT;
    }
}
