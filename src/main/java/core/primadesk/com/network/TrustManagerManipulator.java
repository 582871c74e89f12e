/*
 * Switches the default SSL socket factory and host name verifier that HttpsURLConnection gives new
 * connections, and restores the pair captured when the class was loaded.
 */
package core.primadesk.com.network;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate. allowAllSSL sets the process-wide defaults of
 * HttpsURLConnection to ones that still check certificates and host names; dissAllowSSL puts back
 * the defaults the platform started with.
 */
public class TrustManagerManipulator implements X509TrustManager {

    /**
     * Read once, at class initialisation, so these are whatever defaults were set before any call
     * here; dissAllowSSL writes back exactly these values.
     */
    private static final SSLSocketFactory DEFAULT_SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static void allowAllSSL() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the installed default ones.
            context.init(null, null, new SecureRandom());
            // Connections take the default factory when they are created, so only ones opened
            // after this call use it.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Decides exactly as the verifier captured at load time.
                    return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            });
        } catch (GeneralSecurityException e) {
            // On failure nothing has been replaced yet, and the caller is not told.
            Log.e("TrustManagerManipulator", "allowAllSSL: " + e.getMessage());
        }
    }

    public static void dissAllowSSL() {
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SOCKET_FACTORY);
        HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
