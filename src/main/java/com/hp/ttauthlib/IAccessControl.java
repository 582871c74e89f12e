package com.hp.ttauthlib;

import com.hp.ttstarlib.handoverselect.PrinterConnectionInfo;

import java.util.List;
import java.util.UUID;

/**
 * Implemented for the web service and for a printer. Invalid parameters produce a response with
 * error id 10 rather than an exception. Read and parse failures are stored as an error id and
 * message on the returned response, so callers check getErrorId() after every call.
 */
public interface IAccessControl {

		/**
		 * Get the discovery information for the given address.
		 * 
		 * @param accessAddress
		 *            - The accessAddress.
		 * @param httpClientType - The type of http client to be used.
		 * @return the discovery response.
		 */
		DiscoveryResponse discover(String accessAddress, AccessControlServiceCommunication.HttpClientType httpClientType);
		
		/**
		 * Method to execute an authentication request to a service (or a printer).
		 * 
		 * @param accessAddress
		 *            - The access address.
		 * @param locale
		 *            - The locale or null if default locale should be sent.
		 * @param printerConnectionInfos
		 *            - list of ConnectionInfo objects that identify a printer to
		 *            perform the login operation with
		 * @param sessionId
		 *            - String id that identifies a session for a given device.
		 * @param proximityCardData
		 *            - JSON string that represents the proximity card data
		 * @param httpClientType
		 *            - The type of http client to be used.
		 * @return the authentication response.
		 */
		AuthenticationResponse authenticate(String accessAddress, String locale, List<PrinterConnectionInfo> printerConnectionInfos, UUID sessionId, String proximityCardData, AccessControlServiceCommunication.HttpClientType httpClientType);
		
		/**
		 * Method to execute a logout request to the service or a printer.
		 * 
		 * @param accessAddress
		 *            - The access address.
		 * @param locale
		 *            - The locale or null if default locale should be sent.
		 * @param sessionId
		 *            - String id that identifies a session known by the service.
		 * @param httpClientType
		 *            - The type of http client to be used.
		 * @return the logout response.
		 */
		AuthenticationResponse logout(String accessAddress, String locale, String sessionId, AccessControlServiceCommunication.HttpClientType httpClientType);

}
