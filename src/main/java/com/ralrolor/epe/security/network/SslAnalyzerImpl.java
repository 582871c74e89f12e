package com.ralrolor.epe.security.network;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttauthlib.network.ServerSslState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tests a server's connections: plain http by asking for its version servlet, https by the TLS
 * handshake and certificate checks of the ttauthlib SslAnalyzer.
 */
public class SslAnalyzerImpl extends SslAnalyzer {

    /**
     * Any HTTP answer of the version servlet, whatever its status, means the server speaks http.
     */
    @Override
    public SslType tryHTTPConnection(URL serverUrl) {
        HttpURLConnection connection = null;
        try {
            URL versionUrl = new URL("http", serverUrl.getHost(), getPort(serverUrl), getVersionPath(serverUrl));
            connection = (HttpURLConnection) versionUrl.openConnection();
            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_TIMEOUT);
            Log.d(Constants.LOG_TAG, "SslAnalyzerImpl::tryHTTPConnection " + versionUrl + " answered " + connection.getResponseCode());
            return SslType.http;
        } catch (IOException e) {
            Log.d(Constants.LOG_TAG, "SslAnalyzerImpl::tryHTTPConnection " + serverUrl + " " + e.getMessage());
            return SslType.could_not_connect;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An untrusted certificate is a self signed one when allowSelfSignedCert is set, an invalid
     * one otherwise.
     */
    @Override
    public SslType tryHTTPSConnection(URL serverUrl, int timeout, boolean allowSelfSignedCert) {
        ServerSslState state = com.hp.ttauthlib.network.SslAnalyzer.testSslState(serverUrl.getHost(), getPort(serverUrl), timeout, null);

        switch (state.getSavedSslState()) {
            case server_trusted_no_prompt:
                return SslType.https_trusted;
            case server_untrusted_requires_prompt:
                return allowSelfSignedCert ? SslType.https_self_signed : SslType.https_certificate_invalid;
            case server_hostname_mismatch:
                return SslType.https_hostname_does_not_match;
            case could_not_connect:
                return SslType.could_not_connect;
            default:
                return SslType.unknown;
        }
    }
}
