package com.ralrolor.eprint.ppl.client.core.networking;

import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttauthlib.network.ServerSslState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The network manager. Make any Http calls over network.
 * 
 */
public abstract class AbstractNetworkManager
{
	/**
	 * Constructor for the network manager. Do nothing. As this is an abstract
	 * class.
	 */
	protected AbstractNetworkManager()
	{
	}

	/** The cookie store. */
	static private CookieStore cookieStore = null;
	
	/** The Constant CONNECTION_TIMEOUT. */
	protected static final int CONNECTION_TIMEOUT = 45000;

	/** Socket timeout. */
	protected static final int SOCKET_TIMEOUT = 45000;


    /*
     * MAIN LOGIC FUNCTIONS ================================
     */

	/**
	 * Gets the http client according to the SSL state.
	 * 
	 * @param serverSslState
	 *            the server SSL state.
	 * @return the http client. Can be null for server_trusted_prompt or
	 *         anything not known.
	 */
	public HttpClient getHttpClientForSSLState(ServerSslState serverSslState)
	{
		HttpClient httpClient = null;
		ApplicationData appData = ApplicationData.getInstance();

		Log.d(Constants.LOG_TAG,
				"AbstractNetworkManager::getHttpClientForSSLState("
						+ serverSslState.getSavedSslState() + ")");

		switch (serverSslState.getSavedSslState())
		{
			case server_trusted_no_prompt:
				try
				{
					httpClient = appData.getNetworkManager()
							.getDefaultHttpClient();
				}
				catch (IOException e)
				{
					Log.e(Constants.LOG_TAG,
							"AbstractNetworkManager::getHttpClientForSSLState",
							e);
				}
				break;
			case user_allowed_always:
			case user_allowed_once:
				try
				{
					httpClient = appData.getNetworkManager()
							.getTrustAllCertsDefaultHttpClient();
				}
				catch (IOException e)
				{
					Log.e(Constants.LOG_TAG,
							"AbstractNetworkManager::getHttpClientForSSLState",
							e);
				}
				break;
			case server_hostname_mismatch:
					break;
			default:
				break;
		}
		return httpClient;
	}

	/**
	 * Gets the http client for SSL type.
	 * 
	 * @param sslType
	 *            the ssl type
	 * @return the http client for SSL type
	 */
	public HttpClient getHttpClientForSslType(SslType sslType)
	{
		HttpClient httpClient = null;
		ApplicationData appData = ApplicationData.getInstance();

		Log.d(Constants.LOG_TAG,
				"AbstractNetworkManager::getHttpClientForSslType(" + sslType
						+ ")");
		
		if (sslType != null)
		{
			switch (sslType)
			{
				case https_trusted:
					try
					{
						httpClient = appData.getNetworkManager()
								.getDefaultHttpClient();
					}
					catch (IOException e)
					{
						Log.e(Constants.LOG_TAG,
								"AbstractNetworkManager::getHttpClientForSslType",
								e);
					}
					break;
				case https_self_signed:
				case http:
					try
					{
						httpClient = appData.getNetworkManager()
								.getTrustAllCertsDefaultHttpClient();
					}
					catch (IOException e)
					{
						Log.e(Constants.LOG_TAG,
								"AbstractNetworkManager::getHttpClientForSslType",
								e);
					}
					break;
				case https_hostname_does_not_match:
						break;
				case unknown:
					break;
				case could_not_connect:
						break;
				default:
					break;
			}
		}


		return httpClient;
	}

	/**
	 * Test a site for ssl status.
	 * 
	 * @param originalUrl
	 *            the original url.
	 * @param timeout
	 *            the connection timeout in milliseconds; the port is the URL's.
	 * @param currentSavedSslState
	 *            the current saved ssl state.
	 * @param promptUser
	 *            prompt user.
	 * @return the server ssl state.
	 */
	public abstract ServerSslState testSslSite(URL originalUrl, int timeout,
			ServerSslState currentSavedSslState, boolean promptUser);

	/*
     * LOGIC FUNCTIONS ABOVE ===============
     *
     */

    /* 
     * MAIN RUNNERS FUNCTIONS ================================
     */

	/**
	 * Perform an HTTP operation. This implementation is final and it adds
	 * the User-Agent data from ApplicationData to the message. The method
	 * fills the response data in the operation object.
	 * 
	 * @param operation
	 *            the operation.
	 * @param baseURL
	 *            the base url.
	 */
	public final void perform(OperationBase<?> operation, String baseURL)
	{
		Log.d(Constants.LOG_TAG,
				"AbstractNetworkManager:perform entering with op "
						+ ((operation == null) ? "null" : operation.getUrl())
						+ " baseURL =" + baseURL);
		String url = null;
		HttpUriRequest request = null;

		ApplicationData appData = ApplicationData.getInstance();
		// Fetch the application settings
		ApplicationSettings appSettings = appData.getApplicationSettings();
		ServerInfo si = null;
		
		DefaultHttpClient httpClient = null;

		// Start with the base URL
		if ((baseURL != null) && (baseURL.length() > 0))
		{
			url = baseURL;
			// Check if we have an ending slash
			if (url.endsWith("/") && operation != null
					&& operation.getUrl() != null
					&& operation.getUrl().startsWith("/"))
			{
				int baseLength = baseURL.length();
				url = url.substring(0, baseLength - 1);
			}
			url = url + operation.getUrl();


			switch (operation.getMethod())
			{
			// This method obtains a resource from the server.
				case GET:
					HttpGet get = new HttpGet(url);
					request = get;
					break;

				// This method sends a resource to the server.
				case POST:
					HttpPost post = new HttpPost(url);
					request = post;

					post.setEntity(operation.getRequestEntity());

					break;

				// This method creates or updates a resource.
				case PUT:
					HttpPut put = new HttpPut(url);
					request = put;

					put.setEntity(operation.getRequestEntity());

					break;

				// This method requests for a specific resource to be removed
				// from the server.
				case DELETE:
					HttpDelete delete = new HttpDelete(url);
					request = delete;

					break;

				default:
					Log.e(Constants.LOG_TAG,
							"NetworkManager::perform - Method not implemented: "
									+ url);
			}

			// Add the user agent
			request.setHeader("User-Agent", appData.getUserAgent());

			//Check if we need to add headers to this op
			for (NameValuePair pair : operation.getHeaders())
			{
				request.addHeader(pair.getName(), pair.getValue());
			}

			// Retrieve the response from the http server
			HttpResponse response = null;

			try
			{
				Log.d(Constants.LOG_TAG,
						"AbstractNetworkManager::perform - Request METHOD = "
								+ operation.getMethod() + " URL = "
								+ url);

				// the operation does not have to specify a directory;
				// if it does, we ask the OP processor for its si
				if (operation.getDirectory() != null ) {
					si = OperationProcessor.getServerInfo(operation.getDirectory());
				} else {
					si = operation.getServerInfo();
				}

				Log.d(Constants.LOG_TAG,
						"AbstractNetworkManager::perform - Request METHOD = "
								+ ((si != null) ? si.getType() : "si is null"));
				
				if (si == null || ! si.getType().equalsIgnoreCase("ENTERPRISE")) {
					//case guest and default directory
					httpClient = this.getDefaultHttpClient();							
				} else {
					// case enterprise
					httpClient = (DefaultHttpClient) this.getHttpClientForSSLState(ApplicationData.getInstance().getApplicationSettings().getEnterpriseSSLState());
				}
						
				if (httpClient != null)
				{
					//make this cookie handling thread safe
					synchronized (this)
					{
						if (cookieStore != null)
						{
							httpClient.setCookieStore(cookieStore);
						}
					}

					response = httpClient.execute(request); // HttpResponse
					
					// Get the status code of the operation
					int responseCode = response.getStatusLine().getStatusCode();
					Log.d(Constants.LOG_TAG,
							"NetworkManager::perform - Response status code = "
									+ responseCode);

					
					HttpEntity entity = response.getEntity();							
					Header[] allHeaders = response.getAllHeaders();
					
					byte [] content = null;
					//make this cookie handling thread safe
					synchronized (this)
					{
						cookieStore = httpClient.getCookieStore();
					}
					
					if (entity != null)
					{
						// Read out the response stream
						InputStream responseStream = entity.getContent();
						content = AbstractNetworkManager.convertStreamToBytes(responseStream);
						
						responseStream.close();
					}
					if (appSettings.getDumpPayloads() == true && content != null)
					{
						Log.d(Constants.LOG_TAG,
							"NetworkManager::perform - Response DUMP result: " + new String(content));
					}

					// Set the response code & content in the operation result
					operation.setResponse(responseCode, allHeaders , content);
				}
			}
			catch (ClientProtocolException e)
			{
				Log.e(Constants.LOG_TAG,
						"NetworkManager::perform exception due ClientProtocolException",
						e);
				Log.d(Constants.LOG_TAG,
						"AbstractNetworkManager:perform leaving with response = "
								+  ((operation != null && operation.getOperationResult() != null) ? operation.getOperationResult().getHttpCode() : "something is null"));
			}
			catch (ConnectException e)
			{
				Log.e(Constants.LOG_TAG,
						"NetworkManager::perform exception due ConnectionException",
						e);
			}
			catch (IOException e)
			{
				Log.e(Constants.LOG_TAG,
						"NetworkManager::perform exception due IOException",
						e);
			} finally {

				if (httpClient != null) {
					ClientConnectionManager mgr = httpClient.getConnectionManager();
					mgr.shutdown();			

				}
			}
		}
		else
		{
			Log.e(Constants.LOG_TAG,
					"AbstractNetworkManager:perform baseURL is null");
		}
	}

	/**
	 * Fetch images. It goes in all cases to a default http client. Care must be taken
	 * if used externally.
	 * 
	 * @param baseUrlWithQueryString
	 *            the base image url.
	 * @return byte array with converted data.
	 */
	public final byte[] fetchImages(String baseUrlWithQueryString)
	{
		byte[] result = null;
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = new HttpGet(baseUrlWithQueryString);

		try
		{
			try 
			{
				httpClient = this.getDefaultHttpClient();
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				
				if (entity != null)
				{
					InputStream responseStream = entity.getContent();

					result = AbstractNetworkManager.convertStreamToBytes(responseStream);
	
					responseStream.close();
				}
			} 
			catch (ClientProtocolException ex) 
			{
				Log.e(
					Constants.LOG_TAG,
					"NetworkManager::fetchImages -  Could not perform due ClientProtocolException ex: "
					+ ex.getMessage());
			} 
			catch (IOException ex) 
			{
				Log.e(
					Constants.LOG_TAG,
					"NetworkManager::fetchImages -  Could not perform due IOException ex: "
					+ ex.getMessage());
			}
		}
		finally
		{
			if ( httpClient != null )
			{
				ClientConnectionManager mgr = httpClient.getConnectionManager();
				mgr.shutdown();
			}
		}
		return result;
	}

   /*
    * RUNNER FUNCTIONS ABOVE ===============
    *
    */

    /*
     * HELPERS FUNCTIONS ================================
     */

	/**
	 * Convert stream to bytes.
	 * 
	 * @param stream
	 *            the raw stream.
	 * @return byte array with converted data.
	 */
	protected static byte[] convertStreamToBytes(InputStream stream)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int count;

		try
		{
			while ((count = stream.read(buf, 0, buf.length)) > 0)
			{
				byteArrayOutputStream.write(buf, 0, count);
			}
		}
		catch (Exception ex)
		{
			Log.e(Constants.LOG_TAG,
					"NetworkManager::convertStreamToBytes - Could not read the stream ex: "
							+ ex.getMessage());
			return null;
		}

		return byteArrayOutputStream.toByteArray();
	}

	/*
     * HELPERS FUNCTIONS ABOVE =================
     *
     */

    /*
     * LOW LEVEL HTTP CLIENT FUNCTIONS ================================
     */
	
	/**
	 * Returns an default Http client for HTTP.
	 * 
	 * @return the http client.
	 * @throws IOException
	 *             when could not properly initialize the http client.
	 */
	public abstract DefaultHttpClient getDefaultHttpClient()
			throws IOException;

	/**
	 * Returns an trust all certs Https client transform for https support.
	 * 
	 * @return an instance of the Https client.
	 * @throws IOException
	 *             when could not properly initialize the https client.
	 */
	public abstract DefaultHttpClient getTrustAllCertsDefaultHttpClient()
			throws IOException;
	
	
	/**
	 * Returns an default Http client for HTTP.
	 * 
	 * @return the http client.
	 * @throws IOException
	 *             when could not properly initialize the http client.
	 */
	public abstract DefaultHttpClient getDefaultHttpClient(int CONNECTION_TIMEOUT, int SOCKET_TIMEOUT)
			throws IOException;

	/**
	 * Returns an trust all certs Https client transform for https support.
	 * 
	 * @return an instance of the Https client.
	 * @throws IOException
	 *             when could not properly initialize the https client.
	 */
	public abstract DefaultHttpClient getTrustAllCertsDefaultHttpClient(int CONNECTION_TIMEOUT, int SOCKET_TIMEOUT)
			throws IOException;
	
	/*
     * LOW LEVEL HTTP CLIENT FUNCTIONS ABOVE =================
     *
     */
}
