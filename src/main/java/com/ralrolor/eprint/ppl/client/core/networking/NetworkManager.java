package com.ralrolor.eprint.ppl.client.core.networking;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;
import com.hp.ttauthlib.network.SslAnalyzer;

import core.primadesk.com.network.TrustManagerManipulator;

import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The network manager of the application. Its Https clients open their sockets through the SSL
 * socket factories that ApplicationData holds, and the SSL test of a site is left to the
 * ttauthlib SslAnalyzer.
 */
public class NetworkManager extends AbstractNetworkManager
{
	/**
	 * The port is the one of the URL, or the protocol's default when the URL has none. Only a
	 * caller that prompts the user gets server_untrusted_requires_prompt; for the others an
	 * untrusted certificate is allowed, as the SSL prompt allows it.
	 */
	@Override
	public ServerSslState testSslSite(URL originalUrl, int timeout,
			ServerSslState currentSavedSslState, boolean promptUser)
	{
		int port = (originalUrl.getPort() == -1) ? originalUrl.getDefaultPort() : originalUrl.getPort();
		Log.d(Constants.LOG_TAG, "NetworkManager::testSslSite " + originalUrl.getHost() + ":" + port);

		ServerSslState state = SslAnalyzer.testSslState(originalUrl.getHost(), port, timeout, currentSavedSslState);
		if (!promptUser && state.getSavedSslState() == SavedSslState.server_untrusted_requires_prompt)
		{
			state.setSavedSslState(SavedSslState.user_allowed_always);
		}
		return state;
	}

	@Override
	public DefaultHttpClient getDefaultHttpClient()
	{
		return getDefaultHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
	}

	@Override
	public DefaultHttpClient getTrustAllCertsDefaultHttpClient()
	{
		return getTrustAllCertsDefaultHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
	}

	@Override
	public DefaultHttpClient getDefaultHttpClient(int connectionTimeout, int socketTimeout)
	{
		return createHttpClient(connectionTimeout, socketTimeout, false);
	}

	@Override
	public DefaultHttpClient getTrustAllCertsDefaultHttpClient(int connectionTimeout, int socketTimeout)
	{
		return createHttpClient(connectionTimeout, socketTimeout, true);
	}

	/**
	 * A client of its own for each call, since perform shuts the connection manager down after
	 * every request.
	 */
	private static DefaultHttpClient createHttpClient(int connectionTimeout, int socketTimeout, boolean alwaysTrust)
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		SSLSocketFactory sslSocketFactory = new SSLSocketFactory(ApplicationData.getInstance().getSSLSocketFactory(alwaysTrust));
		if (alwaysTrust)
		{
			// A server trusted whatever its certificate is trusted whatever its host name.
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		}

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	/**
	 * Returns an SSL socket factory that accepts every certificate, or null if none can be made.
	 */
	public static javax.net.ssl.SSLSocketFactory createTrustAllSocketFactory()
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustManagerManipulator() }, null);
			return context.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			Log.e(Constants.LOG_TAG, "NetworkManager::createTrustAllSocketFactory " + e.getMessage());
			return null;
		}
	}
}
