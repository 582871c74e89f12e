package com.hp.ttauthlib;

import android.text.TextUtils;
import android.util.Log;

import com.hp.ttstarlib.handoverselect.PrinterConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AccessControl implements IAccessControl {
	private final String TAG = getClass().getName();

	private IAccessControlServiceCommunication mServiceCommunication;
	private UUID mAgentIdOverride = null;

	// JSON attribute names
	private static final String JSON_LOCALE_ATTRIBUTE = "locale";
	private static final String JSON_CREDENTIALS_ATTRIBUTE = "credentials";
	private static final String JSON_DEVICE_ATTRIBUTE = "device";
	private static final String JSON_PROXIMITY_CARD_ATTRIBUTE = "proximityCard";
	private static final String JSON_PROXIMITY_CARD_FORMAT_ATTRIBUTE = "format";
	private static final String JSON_PROXIMITY_CARD_FORMAT_VALUE = "1";
	private static final String JSON_REQUEST_OPERATION_ATTRIBUTE = "operation";
	private static final String JSON_REQUEST_PAYLOAD_ATTRIBUTE = "payload";
	private static final String JSON_LOGOUT_SESSION_ID_ATTRIBUTE = "sessionId";
	private static final String JSON_ID_ATTRIBUTE = "id";
	private static final String JSON_DEVICE_IPV4_ATTRIBUTE = "ipv4Address";
	private static final String JSON_DEVICE_IPV6_ATTRIBUTE = "ipv6Address";
	private static final String JSON_DEVICE_HOSTNAME_ATTRIBUTE = "hostName";
	private static final String JSON_DEVICE_NETWORK_ADDRESSES_ATTRIBUTE = "networkAddresses";

	protected static final String JSON_CONTENT_TYPE = "application/json";
	protected static final String JSON_CONTENT_TYPE_HDR = "application/json;charset=UTF-8";
	protected static final String TXT_CONTENT_TYPE = "text/plain";

	// JSON Request operations
	protected static final String JSON_PRINTER_LOGIN_OPERATION = "printerLogin";
	protected static final String JSON_PRINTER_LOGOUT_OPERATION = "printerLogout";

	// http connection statuses
	private static final int HTTP_OK = 200;

	// channel ID
	protected static final UUID CHANNEL_ID = UUID.fromString("72af1c96-0740-4e30-a836-7c71623c7c00");

	/**
	 * Use this constructor to provide a custom {@link IAccessControlServiceCommunication}
	 *
	 * @param serviceCommunication interface for the access control RESTful API
	 */
	protected AccessControl(IAccessControlServiceCommunication serviceCommunication) {
		mServiceCommunication = serviceCommunication;
	}

	/**
	 * Set the optional agent ID value to be used when communicating with the Access Control Service.
	 *
	 * @param agentId The UUID of the custom local service
	 */
	public void setAgentId(UUID agentId) {
		mAgentIdOverride = agentId;
	}

	//==============================================================================================
	// Parameter checks: used to check input parameters for all ACS communication
	//==============================================================================================

	/**
	 * Checks whether discover parameters are valid
	 *
	 * @param appId Application ID value
	 * @return Returns {@code true} if the parameters are valid, {@code false} otherwise
	 */
	protected boolean checkDiscoverParams(String appId) {
		return !TextUtils.isEmpty(appId);
	}

	/**
	 * Checks whether login parameters are valid
	 *
	 * @param appId     Application ID value
	 * @param printers  A printer list
	 * @param cardValue Proximity card value
	 * @return Returns {@code true} if the parameters are valid, {@code false} otherwise
	 */
	protected boolean checkLoginParams(String appId, List<PrinterConnectionInfo> printers, String cardValue) {
		return !TextUtils.isEmpty(appId) && printers != null && printers.size() > 0 && !TextUtils.isEmpty(cardValue);
	}

	/**
	 * Checks whether logout parameters are valid
	 *
	 * @param appId     Application ID value
	 * @param sessionId ACS session id
	 * @return Returns {@code true} if the parameters are valid, {@code false} otherwise
	 */
	protected boolean checkLogoutParams(String appId, String sessionId) {
		return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(sessionId);
	}

	//==============================================================================================
	// HTTP communication: used to post and get any data to/from ACS
	//==============================================================================================

	/**
	 * Perform a GET or POST request using the specified connectionType, communication details and
	 * the supplied payload string.
	 *
	 * @param responseClass     The class type that will provide the {@link IServiceResponse} being returned
	 * @param baseUrl           The URL for the server being communicated with.
	 * @param payload           Pre-formatted JSON data to be sent to the server.
	 * @param contentTypeHeader Content-Type HTTP header set on the request
	 * @param contentType       Content type of the request entity
	 * @param connectionType    Client to be used
	 * @return An instance of {@code responseClass} that is initialized with the result of the communication
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IServiceResponse> T executeRequest(Class<T> responseClass,
															URI baseUrl,
															String payload,
															String contentTypeHeader,
															String contentType,
															AccessControlServiceCommunication.HttpClientType connectionType) {

		T response;
		HttpUriRequest request;

		try {
			if (!TextUtils.isEmpty(payload)) {
				// initiate a POST request
				request = new HttpPost(baseUrl);
				request.setHeader("Content-Type", contentTypeHeader);
				StringEntity params = new StringEntity(payload);
				params.setContentType(new BasicHeader("Content-Type", contentType));
				((HttpPost) request).setEntity(params);
			} else {
				// initiate a GET request
				request = new HttpGet(baseUrl);
			}

			// execute the request
            HttpResponse httpResponse = mServiceCommunication.execute(request, connectionType);

			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == HTTP_OK) {

					// init response with content
					response = responseClass.getDeclaredConstructor(InputStream.class).newInstance(httpResponse.getEntity().getContent());
				} else {

					// init response with error
					response = responseClass.getDeclaredConstructor(Integer.class, String.class).newInstance(httpResponse.getStatusLine().getStatusCode(), "error while executing server request: " + httpResponse.getStatusLine().getStatusCode());
				}
			} else {

                // no response from the client
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
                        .newInstance(16, "Exception for " + baseUrl + ", null response");
            }
        } catch (SocketTimeoutException ste) {
            try {
                // network transmission timed out during data communication
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
                        .newInstance(11, "SocketTimeoutException for " + baseUrl + ", " + ste.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Could not create response class, returning null: "
                        + e.getMessage());
                response = null;
            }
        } catch (ConnectTimeoutException ctoe) {
            try {
                // connecting to the server timed out
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
                        .newInstance(12, "ConnectTimeoutException for " + baseUrl + ", " + ctoe.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Could not create response class, returning null: "
                        + e.getMessage());
                response = null; 
            }
        } catch (SSLKeyException ssle) {
            try {
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
                    .newInstance(13, "SSLPeerUnverifiedException for " + baseUrl + ", " + ssle.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Could not create response class, returning null: "
                        + e.getMessage());
                response = null;
            }
        } catch (SSLPeerUnverifiedException spue) {
            try {
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
                    .newInstance(14, "SSLPeerUnverifiedException for " + baseUrl + ", " + spue.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Could not create response class, returning null: "
                        + e.getMessage());
                response = null;
            }
        } catch (IOException ioe) {
            try {
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
                    .newInstance(15, "IOException for " + baseUrl + ", " + ioe.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Could not create response class, returning null: "
                        + e.getMessage());
                response = null;
            }
  		} catch (Exception e) {
			try {
				// init response with error for any other connection exceptions. This is for catch all
                response = responseClass.getDeclaredConstructor(Integer.class, String.class)
         				.newInstance(16, "Exception for " + baseUrl + ", " + e.getMessage());
			} catch (Exception e1) {
				Log.e(TAG, "Could not create response class, returning null: "
							+ e1.getMessage());
				response = null;
			}
		}

		return response;
	}

	//==============================================================================================
	// JSON request data
	//==============================================================================================

	/**
	 * Create a channel request object, which is used to submit a user identifier on the mobile
	 * network channel.
	 *
	 * @param agentId   Agent ID
	 * @param operation User request operation
	 * @param payload   User badge information (usually as JSON object string)
	 * @return The resulting JSON request string
	 */
	String getChannelRequest(UUID agentId, String operation, String payload) {

		Map<String, Object> data = new HashMap<>(3);

		// push agent Id on the map if provided
		if (agentId != null) {
			data.put(JSON_ID_ATTRIBUTE, agentId);
		}

		// push operation on the map if provided
		if (!TextUtils.isEmpty(operation)) {
			data.put(JSON_REQUEST_OPERATION_ATTRIBUTE, operation);
		}

		// push payload on the map if provided
		if (payload != null) {
			data.put(JSON_REQUEST_PAYLOAD_ATTRIBUTE, payload);
		}

		if (!data.isEmpty()) {

			JSONObject jsonRequest = getJSONObject(data);
			return jsonRequest.toString();
		}

		return null;
	}

	/**
	 * Create the JSON request parameters used for authentication
	 *
	 * @param appId       Value sent as the locale attribute
	 * @param credentials An {@link JSONObject}representing the user's credentials
	 * @param device      An {@link JSONObject}representing the printer device
	 * @return The resulting JSON payload object
	 */
	JSONObject getAuthRequestPayload(String appId, JSONObject credentials, JSONObject device) {

		if (!TextUtils.isEmpty(appId) && credentials != null && device != null) {

			Map<String, Object> data = new HashMap<>(3);

			// map required elements
			data.put(JSON_LOCALE_ATTRIBUTE, appId);
			data.put(JSON_CREDENTIALS_ATTRIBUTE, credentials);
			data.put(JSON_DEVICE_ATTRIBUTE, device);

			// push the agent ID override if set
			if (mAgentIdOverride != null) {
				data.put("overrideAgentId", mAgentIdOverride.toString());
			}

			return getJSONObject(data);
		}

		return null;
	}

	/**
	 * Return a Credentials JSON object for the given proximity card
	 *
	 * @param proximityCard The {@link JSONObject} that represents the user's proximity/badge information
	 * @return The resulting {@link JSONObject} to be used as the "credentials" parameter of a login
	 * Service operation
	 */
	JSONObject getCredentials(JSONObject proximityCard) {

		if (proximityCard == null) {
			return null;
		}

		Map<String, Object> data = new HashMap<>(1);
		data.put(JSON_PROXIMITY_CARD_ATTRIBUTE, proximityCard);

		return getJSONObject(data);
	}

	/**
	 * Return a Device JSON object for the given device information
	 *
	 * @param networkAddresses Network addresses for this device's services
	 * @param id               The UUID address for the device
	 * @return The resulting {@link JSONObject} to be used as the "device" parameter of a login
	 * Service operation
	 */
	JSONObject getDevice(List<PrinterConnectionInfo> networkAddresses, UUID id) {

		if ((networkAddresses != null && !networkAddresses.isEmpty()) || (id != null)) {

			Map<String, Object> data = new HashMap<>(3);
			JSONArray addresses = new JSONArray();

			// populate network addresses from known device addresses
			if (networkAddresses != null) {
				for (PrinterConnectionInfo printerInfo : networkAddresses) {

					InetAddress ipv4Address = printerInfo.getIpv4Address();
					InetAddress ipv6Address = printerInfo.getIpv6Address();
					String hostName = printerInfo.getHostname();

					JSONObject addressData;
					Map<String, Object> addressMap = new HashMap<>();

					// push IPv4 address string if discovered
					if (ipv4Address != null) {
						addressMap.put(JSON_DEVICE_IPV4_ATTRIBUTE, ipv4Address.getHostAddress());
					}
					// push IPv6 address string if discovered
					if (ipv6Address != null) {
						addressMap.put(JSON_DEVICE_IPV6_ATTRIBUTE, ipv6Address.getHostAddress());
					}
					// push hostname string if discovered
					if (hostName != null) {
						addressMap.put(JSON_DEVICE_HOSTNAME_ATTRIBUTE, hostName);
					}

					// add network address to JSON array if any addresses were discovered
					if (!addressMap.isEmpty()) {

						addressData = getJSONObject(addressMap);
						addresses.put(addressData);
					}
				}
			}

			// add only if addresses available
			if (addresses.length() > 0) {
				data.put(JSON_DEVICE_NETWORK_ADDRESSES_ATTRIBUTE, addresses);
			}

			// push id if provided
			if (id != null) {
				data.put(JSON_ID_ATTRIBUTE, id.toString());
			}

			return getJSONObject(data);
		}

		return null;
	}

	/**
	 * Return a Proximity Card JSON object for the given card information
	 *
	 * @param cardValue The text that represents the user's proximity/badge information
	 * @return The resulting {@link JSONObject} to be used as the "proximityCard" parameter of a login
	 * Service operation
	 */
	JSONObject getProximityCard(String cardValue) {

		if (TextUtils.isEmpty(cardValue)) {
			return null;
		}

		Map<String, Object> data = new HashMap<>(2);
		data.put(JSON_ID_ATTRIBUTE, cardValue);
		data.put(JSON_PROXIMITY_CARD_FORMAT_ATTRIBUTE, JSON_PROXIMITY_CARD_FORMAT_VALUE);

		return getJSONObject(data);
	}

	/**
	 * Return a Printer Logout JSON object for the given user session
	 *
	 * @param appId     Value sent as the locale attribute
	 * @param sessionId ACS session ID
	 * @return The resulting {@link JSONObject} to be used as the "payload" parameter of a printer
	 * logout operation
	 */
	JSONObject getPrinterLogout(String appId, String sessionId) {

		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(sessionId)) {

			Map<String, Object> data = new HashMap<>(2);
			data.put(JSON_LOCALE_ATTRIBUTE, appId);
			data.put(JSON_LOGOUT_SESSION_ID_ATTRIBUTE, sessionId);

			return getJSONObject(data);
		}

		return null;
	}

	/**
	 * Return a Server Logout JSON object for the given user session
	 *
	 * @param appId     Value sent as the locale attribute
	 * @param sessionId ACS session ID
	 * @return The resulting {@link JSONObject} to be used as the "payload" parameter of a
	 * logout operation
	 */
	JSONObject getServerLogout(String appId, String sessionId) {

		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(sessionId)) {

			Map<String, Object> data = new HashMap<>(3);
			data.put(JSON_LOCALE_ATTRIBUTE, appId);
			data.put(JSON_LOGOUT_SESSION_ID_ATTRIBUTE, sessionId);

			return getJSONObject(data);
		}

		return null;
	}

	/**
	 * Convenience method to get the JSON object from a given Map object
	 *
	 * @param map Map representing the JSON object
	 * @return JSONObject representation of the provided map
	 */
	private JSONObject getJSONObject(Map<String, ?> map) {

		JSONObject object = null;

		if (map != null) {
			try {
				object = new JSONObject(map);
			} catch (NullPointerException e) {
				Log.e(TAG, "Map key(s) cannot be null. Could not create JSON object from Map: " + e.getMessage());
			}
		}
		return object;
	}

	//==========================================
	// interface methods
	//==========================================

	@Override
	public abstract DiscoveryResponse discover(String appId, AccessControlServiceCommunication.HttpClientType connectionType);

	@Override
	public abstract AuthenticationResponse authenticate(String appId, String id, List<PrinterConnectionInfo> networkAddresses, UUID deviceId, String token, AccessControlServiceCommunication.HttpClientType connectionType);

	@Override
	public abstract AuthenticationResponse logout(String appId, String sessionId, String deviceId, AccessControlServiceCommunication.HttpClientType connectionType);
}
