package com.hp.ttauthlib;

import android.text.TextUtils;
import android.util.Log;

import com.hp.ttstarlib.handoverselect.PrinterConnectionInfo;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Talks to the printer directly. Payloads travel as plain JSON text inside a channel request
 * tagged with CHANNEL_ID and an operation name, sent and accepted as text/plain.
 */
public class PrinterAccessControl extends AccessControl {

	private final String TAG = this.getClass().getName();
	
	public PrinterAccessControl(IAccessControlServiceCommunication mAccessControlServiceCommunication) {
		super(mAccessControlServiceCommunication);
	}

	/**
	 * Get the discovery information for the given address.
	 *
	 * @param accessAddress - The printer address.
	 * @param httpClientType - The type of http client to be used.
	 * @return the parsed discovery response.
	 */
	@Override
	public DiscoveryResponse discover(String accessAddress, AccessControlServiceCommunication.HttpClientType httpClientType) {

		if (!checkDiscoverParams(accessAddress)) {
			return new DiscoveryResponse(10, "Invalid parameters");
		}
		
		URI discoverUri = URI.create(accessAddress);
		// Unlike the server variant, discovery here sends a channel request carrying only the
		// channel id.
		DiscoveryResponse response = executeRequest(DiscoveryResponse.class, discoverUri, getChannelRequest(CHANNEL_ID, null, null), "text/plain", "text/plain", httpClientType);
		response.parseResponse(discoverUri.toString());
		return response;
	}

	/**
	 * Method to execute an authentication request to the printer.
	 *
	 * @param accessAddress - The printer address.
	 * @param locale - The locale or null if default locale should be sent.
	 * @param printerConnectionInfos - list of ConnectionInfo objects that identify a printer to perform the login operation.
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
		JSONObject jsonLoginRequest = getAuthRequestPayload(dl, getCredentials(getProximityCard(proximityCardData)), getDevice(printerConnectionInfos, sessionId));
		// The operation name is the same "printerLogin" value that discovery matches in the
		// operations list.
		String channelRequest = getChannelRequest(CHANNEL_ID, IServiceResponse.PRINTER_LOGIN_VALUE, jsonLoginRequest.toString());

		// Exchanged as text/plain, but the reply is still parsed as JSON.
		AuthenticationResponse response = executeRequest(AuthenticationResponse.class, loginUri, channelRequest, "text/plain", "text/plain", httpClientType);
		response.parseResponse(loginUri.toString());
		return response;
	}
	
	/**
	 * Method to execute a logout request to the printer.
	 *
	 * @param accessAddress - The printer address.
	 * @param locale - The locale or null if default locale should be sent.
	 * @param sessionId - String id that identifies a session known by the service.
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
		
		// Built by getPrinterLogout rather than getServerLogout, and sent without Base64 encoding.
		JSONObject jsonPrinterRequest = getPrinterLogout(dl, sessionId);
		String strRequest = getChannelRequest(CHANNEL_ID, IServiceResponse.PRINTER_LOGOUT_VALUE, jsonPrinterRequest.toString());
		// Logs the full request text before sending.
		Log.d(TAG, strRequest);
		
		AuthenticationResponse response = executeRequest(AuthenticationResponse.class, logoutUri, strRequest, "text/plain", "text/plain", httpClientType);
		response.parseResponse(logoutUri.toString());
		return response;
	}

}
