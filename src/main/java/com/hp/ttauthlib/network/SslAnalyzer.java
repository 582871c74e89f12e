/*
 * Decides whether a server's TLS certificate is trusted and reuses a cached ServerSslState while
 * it is still valid. testSslState asks the prior state whether it needs a retest, and if so
 * getServerTestResults runs testSslSite and maps its raw ServerState to a SavedSslState stamped
 * with the current time. testSslSite completes a handshake with an accept-everything trust manager
 * only to obtain the session, then checks the hostname and then the chain against the platform's
 * default trusted roots. All methods are static and share no fields.
 */
package com.hp.ttauthlib.network;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * This class manages the logic for testing the SSL connection to a server.
 * The primary purpose is to determine if the SSL certificate is trusted or not.
 * 
 * 1) A TLS handshake is performed with a trust-all trust manager.
 * 2) Then we Check that the hostname matches the server's certificate.
 * 3) Then the certificate chain is checked against the default trusted roots.
 *
 */
public class SslAnalyzer
{
    /**
     * The default constructor.
     */
    public SslAnalyzer()
    {

    }
    
    /**
     * Tests the supplied certificate with the trust list from the test Server.
     * @return The Server State of the test.
     */
    public static ServerSslState testSslState(String hostName, int port, int timeout, 
                                              ServerSslState priorSslState)
    {
        ServerSslState results = null;
        
        // With no prior state, the prior is taken as untrusted-requires-prompt, so an untrusted
        // certificate maps to a prompt.
        if ( null == priorSslState )
        {
            results = getServerTestResults( hostName, port, timeout, 
                                            SavedSslState.server_untrusted_requires_prompt );
        }
        else
        {
            // requiresNewTest is false for server_trusted_no_prompt and for user_allowed_always
            // saved under a day ago; in those cases the prior object is returned as is, with its
            // old date.
            if ( priorSslState.requiresNewTest() )
            {
                results = getServerTestResults( hostName, port, timeout,
                                                priorSslState.getSavedSslState() );
            } 
            else 
            {
                // The prior test is valid and usable.
                results = priorSslState;
            }
        }
        
        return results;
    }

    /** Test the SSL state with a time stamp. */
    private static ServerSslState getServerTestResults( String hostName, int port, int timeout,
                                                        SavedSslState priorTestResult ) 
    {
        ServerSslState results = null; 
        
        ServerState currentServerStatus = testSslSite( hostName, port, timeout );
        SavedSslState statusUpdate      = SavedSslState.could_not_connect; 
    
        switch (currentServerStatus) 
        {
        case trusted:
            statusUpdate = SavedSslState.server_trusted_no_prompt;
            break;

        case not_trusted:
            // Only an untrusted result looks at the prior state: user_allowed_always carries over
            // so the user is not asked again, while any other prior, including user_allowed_once,
            // becomes server_untrusted_requires_prompt.
            switch ( priorTestResult )
            {
            case user_allowed_always:
                statusUpdate = SavedSslState.user_allowed_always;
                break;

            default:
                statusUpdate =SavedSslState.server_untrusted_requires_prompt;
            }
            break;

        case hostname_does_not_match:
            statusUpdate = SavedSslState.server_hostname_mismatch;
            break;

        // Both could_not_connect and unknown from testSslSite end here.
        default:
            statusUpdate = SavedSslState.could_not_connect;
        }

        // The fresh timestamp is what checkDate later measures the one-day retest window from.
        results = new ServerSslState( new Date(), statusUpdate  );   
          
        return results;
    }
    
    
    private enum ServerState {
        trusted, 
        not_trusted, 
        hostname_does_not_match, 
        could_not_connect, 
        unknown
    }

    // Starts the SSL Handshake Test.
    private static ServerState testSslSite(String hostname, int port, int timeout) 
    {
        SSLContext ctx = null;
        try 
        {
            // SDK 16 and up request TLSv1.2 and older releases TLSv1; if the named protocol is
            // missing, the generic "TLS" is tried, and if that also fails the result is unknown.
            if (Build.VERSION.SDK_INT >= 16) 
            {
                ctx = SSLContext.getInstance("TLSv1.2");
            } 
            else 
            {
                ctx = SSLContext.getInstance("TLSv1");
            }
        } 
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();

            try 
            {
                ctx = SSLContext.getInstance("TLS");
            } 
            catch (NoSuchAlgorithmException e1) 
            {
                e1.printStackTrace();
                return ServerState.unknown;
            }
        }

        // Install a TrustManager that trusts everything since we are going to pull the server's cert 
        X509TrustManager trustManager = new X509TrustManager() 
        {
            // The empty checks accept any chain, so the handshake succeeds even for self-signed or
            // expired certificates; the real trust decision comes later against the default trust
            // manager.
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException 
            {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException 
            {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() 
            {
                return null;
            }
        };

        // Install the trust manager so we can always connect to the server. 
        try 
        {
            // Null key managers and a null random source mean the defaults are used and no client
            // certificate is offered.
            ctx.init(null, new TrustManager[] { trustManager }, null);
        } 
        catch (KeyManagementException e) 
        {
            e.printStackTrace();
            return ServerState.unknown;
        }

        SSLSocketFactory factory = ctx.getSocketFactory();
        SSLSocket socket = null;
        SSLSession session = null;

        // Try to connect. 
        try 
        {
            // The socket is created unconnected so that connect can apply the timeout in
            // milliseconds; a DNS, connect or handshake failure is an IOException and becomes
            // could_not_connect.
            socket = (SSLSocket) factory.createSocket();
            SocketAddress socketAddress = new InetSocketAddress(hostname, port);
            socket.connect(socketAddress, timeout);
            socket.startHandshake();
            session = socket.getSession();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            return ServerState.could_not_connect;
        }
        finally
        {
            // The socket is closed before the checks below, which use only the SSLSession captured
            // during the handshake.
            if (null != socket)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Check the Hostname
        BrowserCompatHostnameVerifier verifier = new BrowserCompatHostnameVerifier();

        // A hostname that does not match the certificate skips the whole chain check and falls
        // through to hostname_does_not_match.
        if (verifier.verify(hostname, session)) 
        {
            X509Certificate[] certificates = null;
            // Check if the chain is valid
            try 
            {
                // If the peer cannot supply a verified chain, the server counts as not trusted.
                certificates = (X509Certificate[]) session.getPeerCertificates();
            } 
            catch (SSLPeerUnverifiedException e) 
            {
                e.printStackTrace();
                return ServerState.not_trusted;
            }

            TrustManagerFactory trustManagerFactory;
            try 
            {
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Passing a null KeyStore loads the platform's default trusted roots.
                trustManagerFactory.init((KeyStore) null);
            } 
            catch (NoSuchAlgorithmException e) 
            {
                e.printStackTrace();
                return ServerState.unknown;
            } 
            catch (KeyStoreException e) 
            {
                e.printStackTrace();
                return ServerState.unknown;
            }

            X509TrustManager x509TrustManager = null;
            // The first X509TrustManager the factory offers is used.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) 
            {
                if (tm instanceof X509TrustManager) 
                {
                    x509TrustManager = (X509TrustManager) tm;
                    break;
                }
            }

            if (null != x509TrustManager) {
                try 
                {
                    // The auth type is fixed to "RSA"; a normal return means the chain leads to a
                    // default root, and a CertificateException means it does not.
                    x509TrustManager.checkServerTrusted(certificates, "RSA");
                    return ServerState.trusted;
                } 
                catch (CertificateException e) 
                {
                    return ServerState.not_trusted;
                }
            } 
            else 
            {
                // With no X509 trust manager the result is unknown, which getServerTestResults
                // records as could_not_connect.
                return ServerState.unknown;
            }
        }

        return ServerState.hostname_does_not_match;
    }
}
