package com.hp.ttauthlib;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hp.ttstarlib.handoverselect.PrinterConnectionInfo;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Talks to the web service. Request payloads are JSON encoded as UTF-8 and then Base64, sent as
 * application/json.
 */
public class HpServerAccessControl extends AccessControl {

	private final String TAG = this.getClass().getName();
	
	public HpServerAccessControl(IAccessControlServiceCommunication mAccessControlServiceCommunication) {
		super(mAccessControlServiceCommunication);
	}

	/**
	 * Get the discovery information for the given address.
	 *
	 * @param accessAddress - The accessAddress.
	 * @param httpClientType - The type of http client to be used.
	 * @return the parsed discovery response.
	 */
	@Override
	public DiscoveryResponse discover(String accessAddress, AccessControlServiceCommunication.HttpClientType httpClientType) {
		
		// Invalid parameters give an error response with id 10 and no network call.
		if (!checkDiscoverParams(accessAddress)) {
			return new DiscoveryResponse(10, "Invalid parameters");
		}
		
		// URI.create throws IllegalArgumentException for an address it can't parse; that is not
		// turned into an error response.
		URI discoverUri = URI.create(accessAddress);
		// Discovery sends no body and no content types.
		DiscoveryResponse response = executeRequest(DiscoveryResponse.class, discoverUri, null, null, null, httpClientType);
		response.parseResponse(discoverUri.toString());
		return response;
	}

	/**
	 * Method to execute an authentication request to the web service.
	 *
	 * @param accessAddress - The access address.
	 * @param locale - The locale or null if default locale should be sent.
	 * @param printerConnectionInfos - list of ConnectionInfo objects that identify a printer.
	 * @param sessionId - id that identifies a session for the device.
	 * @param proximityCardData - JSON string that represents the proximity card data that was read from the user's card or phone
	 * @param httpClientType - The type of http client to be used.
	 * @return the parsed authentication response.
	 */
	@Override
	public AuthenticationResponse authenticate(String accessAddress, String locale, List<PrinterConnectionInfo> printerConnectionInfos, UUID sessionId, String proximityCardData, AccessControlServiceCommunication.HttpClientType httpClientType) {
		
		if (!checkLoginParams(accessAddress, printerConnectionInfos, proximityCardData)) {
			return new AuthenticationResponse(10, "Invalid parameters");
		}
		
		// A null or empty locale is sent as "en-US".
		String dl = TextUtils.isEmpty(locale) ? "en-US" : locale;
		
		URI loginUri = URI.create(accessAddress);
		// The proximity card JSON becomes credentials, which together with the device info form
		// the payload. Its text is Base64-encoded with DEFAULT flags, which insert line breaks,
		// then wrapped with no channel id or operation.
		String channelRequest = getChannelRequest(null, null, Base64.encodeToString(getAuthRequestPayload(dl, getCredentials(getProximityCard(proximityCardData)), getDevice(printerConnectionInfos, sessionId)).toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));
		
		AuthenticationResponse response = executeRequest(AuthenticationResponse.class, loginUri, channelRequest, "application/json;charset=UTF-8", "application/json", httpClientType);
		response.parseResponse(loginUri.toString());
		return response;
	}
	
	/**
	 * Method to execute a logout request to the web service.
	 *
	 * @param accessAddress - The access address.
	 * @param locale - The locale or null if default locale should be sent.
	 * @param sessionId - String id that identifies a session known by the server.
	 * @param httpClientType - The type of http client to be used.
	 * @return the parsed logout response.
	 */
	@Override
	public AuthenticationResponse logout(String accessAddress, String locale, String sessionId, AccessControlServiceCommunication.HttpClientType httpClientType) {
		if (!checkLogoutParams(accessAddress, sessionId)) {
			return new AuthenticationResponse(10, "Invalid parameters");
		}
		
		String dl = TextUtils.isEmpty(locale) ? "en-US" : locale;
		
		URI logoutUri = URI.create(accessAddress);

		// Unlike authenticate, the Base64 logout payload is sent without a channel request
		// wrapper.
		JSONObject jsonPrinterRequest = getServerLogout(dl, sessionId);
		String strRequest = Base64.encodeToString(jsonPrinterRequest.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
		
		Log.d(TAG, jsonPrinterRequest.toString());
		
		AuthenticationResponse response = executeRequest(AuthenticationResponse.class, logoutUri, strRequest, "application/json;charset=UTF-8", "application/json", httpClientType);
		response.parseResponse(logoutUri.toString());
		return response;
	}

}
