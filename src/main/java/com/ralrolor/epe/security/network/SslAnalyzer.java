package com.ralrolor.epe.security.network;

import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;

import java.net.URL;
import java.util.Date;

public abstract class SslAnalyzer {

    public static final int DEFAULT_TIMEOUT = 20000;

    public SslAnalyzer(){ }

    /**
     * Determines the SSL state of the server by trying to open HTTPS connection. The example
     * of the server url is "https://server.example".
     *
     * @param serverUrl url of the server; cannot be null
     * @param timeoutMillis timeout for the https connection
     * @param allowSelfSignedCerts if true the certificate signed by untrusted 3d party is valid
     *
     * @return represent test result of whether own certificate is used or connectivity is not possible
     */
    public ServerSslState getServerTestResults(URL serverUrl, int timeoutMillis, boolean allowSelfSignedCerts) {
        return fulfillSslState(tryHTTPSConnection(serverUrl, timeoutMillis, allowSelfSignedCerts));
    }

    /**
     * Tries to open HTTP connection to the given url.
     *
     * @param serverUrl url of the server
     * @return type of the server SSL
     */
    public abstract SslType tryHTTPConnection(URL serverUrl);

    /**
     * Tries to open HTTPs connection to the given url.
     *
     * @param serverUrl url of the server
     * @param timeout in milliseconds
     * @param allowSelfSignedCert whether a self signed certificate is accepted
     * @return type of the server SSL
     */
    public abstract SslType tryHTTPSConnection(URL serverUrl, int timeout, boolean allowSelfSignedCert);

    /**
     * Creates URL to the version servlet
     *
     * @param serverUrl url of the server
     * @return path of the version servlet
     */
    public static String getVersionPath(URL serverUrl) {
        // We check if the version path is valid and return it if it is.
        // If not, we check if contains the string gd.
        // If it does, we append it's version path, otherwise return the original path
        // in order to get the redirection.
        return ((serverUrl.getPath() == null) || serverUrl.getPath().isEmpty()) ? "/gd/version/" :
                serverUrl.getPath().contains("gd") ? serverUrl.getPath().replaceAll("/gd(/version)?/?", "/gd/version/") : serverUrl.getFile();
    }

    /**
     * Fulfills the server SSL state based on the outcome of the SSL test.
     *
     * @param sslType of the server
     * @return filled server SSL
     */
    private ServerSslState fulfillSslState(SslType sslType){

        SavedSslState sss;

        switch (sslType){
            case https_trusted:
                sss = SavedSslState.server_trusted_no_prompt;
                break;

            case http:
            case https_self_signed:
                sss = SavedSslState.user_allowed_always;
                break;

            case https_certificate_invalid:
            case https_hostname_does_not_match:
                sss = SavedSslState.server_hostname_mismatch;
                break;

            case could_not_connect:
            default:
                sss = SavedSslState.could_not_connect;
        }

        return new ServerSslState(new Date(), sss);
    }

    /**
     * Gets the port of the specified url.
     * @param serverUrl url of the server
     * @return the explicit port, or the protocol's default port if none is set
     */
    protected static int getPort(URL serverUrl) {
        return (serverUrl.getPort() == -1) ? serverUrl.getDefaultPort() : serverUrl.getPort();
    }
}
