/*
 * Holds two HTTP clients the caller builds, a standard one and one meant to accept all
 * certificates, and hands each back unchanged through a getter; it creates and configures nothing
 * itself.
 */
package com.hp.ttauthlib.network;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class returns the Standard HttpClient and the TrustAllCerts HttpClient
 *
 */
public class HttpClientConnection {
    DefaultHttpClient mStandardHttpClient;
    DefaultHttpClient mTrustAllCertsHttpClient;

    public HttpClientConnection (DefaultHttpClient standardHttpClient, DefaultHttpClient trustAllCertsHttpClient) {
        mStandardHttpClient = standardHttpClient;
        mTrustAllCertsHttpClient = trustAllCertsHttpClient;
    }

    public DefaultHttpClient getStandardHttpClient() { return mStandardHttpClient; }

    public DefaultHttpClient getTrustAllCertsHttpClient() { return mTrustAllCertsHttpClient; }

}
