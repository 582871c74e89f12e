/*
 * Wraps the user-tag authentication exchanges with a server. Each public method checks its inputs,
 * builds one operation object and runs it through the shared OperationProcessor singleton. It then
 * maps the HTTP code or envelope type field of the result onto a small answer enum. Most paths
 * also write an activation status onto the ServerInfo (1, 0, -1 or -2), push it into the
 * ApplicationData singleton and persist the SETTINGS. userTagRequest obtains and stores a new tag,
 * while userTagStatusCheck requires a stored tag before it contacts the server.
 */
package com.ralrolor.eprint.ppl.client.components;

import java.net.HttpURLConnection;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.authentication.Envelope;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagActivate;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagActivationRequest;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagRequest;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagRequestFastEnrollment;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagStatusCheck;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;
import com.ralrolor.eprint.ppl.client.util.Log;

public class AuthenticationBase {
	public static enum userTagRequestAnswer {
		ERROR, USERTAG_ALREADYEXISTS, USERTAG_NOTACTIVATED,
		USERTAG_ALREADYACTIVATED, USERTAG_ACTIVATED, USERTAG_AUTH_RESET
	};

	public static enum activationCodeRequestAnswer {
		ERROR, REQUEST_OK
	};

	public static enum userTagStatusCheckAnswer {
		ERROR, USERTAG_ACTIVATED, USERTAG_NOT_ACTIVATED, USERTAG_INVALID, USERTAG_AUTH_RESET
	};

	public static enum usertagActivationAnswer {
		ERROR, REQUEST_OK
	};

	public static enum FastEnrollmentAnswer {
		SUCCESS, NO_TRUSTED_RELATIONSHIP, EMAIL_MALFORMED, BAD_HTTPMETHOD, GENERAL_ERROR, ERROR
	}

	/**
	 * NOT_ACTIVATED and ALREADY_ACTIVATED are compared against the envelope info type in
	 * userTagRequest, while USERTAG_NEEDS_RENEW is compared against the type returned by
	 * HttpUtil.getType in userTagStatusCheck.
	 */
	private final String NOT_ACTIVATED = "11";
	public final String ALREADY_ACTIVATED = "10";
	public final String USERTAG_NEEDS_RENEW = "15";

	/**
	 * Requesting for a usertag
	 * 
	 */
	public userTagRequestAnswer userTagRequest(ServerInfo serverInfo) {
		Log.d(Constants.LOG_TAG, "AuthenticationBase:userTagRequest ");

		if (serverInfo == null) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequest error");
			return userTagRequestAnswer.ERROR;
		}

		// Check if already we have usertag
		if (serverInfo.getUserTag() != null && serverInfo.getUserTag().length() > 0) {
			Log.d(Constants.LOG_TAG, "AuthenticationBase:userTagRequestBase " + userTagRequestAnswer.USERTAG_ALREADYEXISTS.toString() + " -> "
					+ serverInfo.getUserTag().toString());
			return userTagRequestAnswer.USERTAG_ALREADYEXISTS;
		}

		OperationUserTagRequest operation = new OperationUserTagRequest(serverInfo);

		// Exceptions from process are caught here and in fast enrollment, but the other three
		// methods let them reach the caller.
		try {
			OperationProcessor.getInstance().process(operation);

		} catch (Exception error) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequest 2 " + error.getMessage(), error);
			return userTagRequestAnswer.ERROR;
		}

		OperationResult<Envelope> operationResult = operation.getOperationResult();

		// Every link down to the info data must be non-null, or ERROR is returned and nothing is
		// stored or persisted.
		if (operationResult == null || operationResult.getEnvelope() == null || operationResult.getEnvelope().getHeader() == null
				|| operationResult.getEnvelope().getHeader().getGeneral() == null || operationResult.getEnvelope().getHeader().getGeneral().getInfo() == null
				|| operationResult.getEnvelope().getHeader().getGeneral().getInfo().getData() == null) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:useruserTagRequest 3 null data");
			return userTagRequestAnswer.ERROR;
		}

		userTagRequestAnswer answer;
		String userTag = operationResult.getEnvelope().getHeader().getGeneral().getInfo().getData();

		if (userTag != null) {
			String tag = operationResult.getEnvelope().getHeader().getGeneral().getInfo().getType();

			// The tag is saved and persisted even when the type is unrecognised, so an ERROR
			// answer can still leave a new tag behind. For example, type "11" gives
			// USERTAG_NOTACTIVATED with status -1, type "10" gives USERTAG_ALREADYACTIVATED with
			// status 1, and anything else gives ERROR with status -1.
			serverInfo.setUserTag(userTag);

			// 11 means not activated
			if (NOT_ACTIVATED.equalsIgnoreCase(tag)) {
				answer = userTagRequestAnswer.USERTAG_NOTACTIVATED;
				serverInfo.setActivationStatus(-1);

			} else if (ALREADY_ACTIVATED.equalsIgnoreCase(tag)) {
				serverInfo.setActivationStatus(1);
				answer = userTagRequestAnswer.USERTAG_ALREADYACTIVATED;
			} else {
				serverInfo.setActivationStatus(-1);
				answer = userTagRequestAnswer.ERROR;
			}

			ApplicationData applicationData = ApplicationData.getInstance();

			applicationData.updateServerInfo(serverInfo);
			applicationData.persist(ApplicationData.PersistenceType.SETTINGS);

		} else {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequest 4 null data");
			answer = userTagRequestAnswer.ERROR;
		}

		return answer;
	}

	/**
	 * Performs usertag status check
	 */
	public userTagStatusCheckAnswer userTagStatusCheck(ServerInfo serverInfo) {
		if (serverInfo == null) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagStatusCheck ");
			return userTagStatusCheckAnswer.ERROR;
		}

		Log.d(Constants.LOG_TAG, "AuthenticationBase:userTagStatusCheck ");

		// A missing or empty tag returns USERTAG_INVALID before any request is made.
		if (serverInfo.getUserTag() == null || serverInfo.getUserTag().length() == 0) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagStatusCheck usertag is invalid");
			return userTagStatusCheckAnswer.USERTAG_INVALID;
		}

		OperationUserTagStatusCheck operation = new OperationUserTagStatusCheck(serverInfo);

		// There is no try block here, so an exception from the processor propagates to the caller.
		OperationProcessor.getInstance().process(operation);

		OperationResult<Envelope> operationResult = operation.getOperationResult();

		// An HTTP code of 0 is treated as no reply and returns ERROR before anything is persisted.
		if (operationResult == null || operationResult.getHttpCode() == 0) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagStatusCheck result is null");
			return userTagStatusCheckAnswer.ERROR;
		}

		userTagStatusCheckAnswer answer = userTagStatusCheckAnswer.ERROR;
		// The header type is read for every reply but only consulted in the 403 branch.
		String header = HttpUtil.getType(operationResult);

		// 200 gives activated with status 1, 401 gives not activated with status 0, and 403 with
		// type "15" gives reset with status -2. Any other code, such as 500 or a 403 with another
		// type, keeps ERROR and leaves the status unchanged.
		if (operationResult.getHttpCode() == HttpURLConnection.HTTP_OK) {
			answer = userTagStatusCheckAnswer.USERTAG_ACTIVATED;
			serverInfo.setActivationStatus(1);

		} else if (operationResult.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			serverInfo.setActivationStatus(0);
			answer = userTagStatusCheckAnswer.USERTAG_NOT_ACTIVATED;

		} else if (operationResult.getHttpCode() == HttpURLConnection.HTTP_FORBIDDEN && USERTAG_NEEDS_RENEW.equals(header)) {
			serverInfo.setActivationStatus(-2);
			answer = userTagStatusCheckAnswer.USERTAG_AUTH_RESET;
		}

		// Settings are persisted on every reply with a code, including the ERROR-answer cases.
		ApplicationData applicationData = ApplicationData.getInstance();

		applicationData.updateServerInfo(serverInfo);
		applicationData.persist(ApplicationData.PersistenceType.SETTINGS);

		return answer;
	}

	/**
	 * Request usertag fast enrollment
	 */
	public FastEnrollmentAnswer userTagRequestFastEnrollment(ServerInfo serverInfo) {
		Log.d(Constants.LOG_TAG, "userTagRequestFastEnrollmentAnswer ");

		if (serverInfo == null) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequestFastEnrollmentAnswer error");
			return FastEnrollmentAnswer.ERROR;
		}

		// Unlike userTagRequest, this does not check for an existing tag first, so a stored tag
		// can be replaced on success.
		OperationUserTagRequestFastEnrollment operation = new OperationUserTagRequestFastEnrollment(serverInfo);

		try {
			OperationProcessor.getInstance().process(operation);

		} catch (Exception error) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequestFastEnrollmentAnswer 1 " + error.getMessage());
			return FastEnrollmentAnswer.ERROR;
		}

		final OperationResult<Envelope> operationResult = operation.getOperationResult();
		FastEnrollmentAnswer answer = FastEnrollmentAnswer.ERROR;

		// A null result skips the code mapping but still falls through to the update and persist
		// below, returning ERROR.
		if (operationResult != null) {

			// The enterprise button flag is enabled for any non-null result, whatever its HTTP
			// code.
			ApplicationData.getInstance().getApplicationSettings().setButtonEnableEnterprise(true);

			int httpCode = operationResult.getHttpCode();

			// 403 gives NO_TRUSTED_RELATIONSHIP with status 0, 400 gives EMAIL_MALFORMED with
			// status -1, and 500 gives GENERAL_ERROR with status -1. Any unlisted code keeps ERROR
			// and the old status.
			if (httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
				serverInfo.setActivationStatus(0);
				answer = FastEnrollmentAnswer.NO_TRUSTED_RELATIONSHIP;

			} else if (httpCode == HttpURLConnection.HTTP_BAD_REQUEST) {
				serverInfo.setActivationStatus(-1);
				answer = FastEnrollmentAnswer.EMAIL_MALFORMED;

			} else if (httpCode == HttpURLConnection.HTTP_CREATED) {
				// SUCCESS is set first and downgraded to GENERAL_ERROR with status -1 when the
				// envelope chain carries no data.
				answer = FastEnrollmentAnswer.SUCCESS;

				if (operationResult.getEnvelope() != null && operationResult.getEnvelope().getHeader() != null && operationResult.getEnvelope().getHeader().getGeneral() != null
						&& operationResult.getEnvelope().getHeader().getGeneral().getInfo() != null && operationResult.getEnvelope().getHeader().getGeneral().getInfo().getData() != null) {
					String data = operationResult.getEnvelope().getHeader().getGeneral().getInfo().getData();
					if (data != null) {
						// The received tag replaces any stored one and the status becomes 1.
						// forceSync is called before the settings are persisted at the end of the
						// method.
						serverInfo.setUserTag(data);
						serverInfo.setActivationStatus(1);
						ApplicationData.getInstance().forceSync();
					} else {
						Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequestFastEnrollment Envelope is null");
						answer = FastEnrollmentAnswer.GENERAL_ERROR;
						serverInfo.setActivationStatus(-1);

					}
				} else {
					Log.e(Constants.LOG_TAG, "AuthenticationBase:userTagRequestFastEnrollment UserTag is null");
					answer = FastEnrollmentAnswer.GENERAL_ERROR;
					serverInfo.setActivationStatus(-1);

				}

			} else if (httpCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				serverInfo.setActivationStatus(-1);
				answer = FastEnrollmentAnswer.GENERAL_ERROR;

			}
		}

		// This runs on every path after the exception handler, including the null-result path.
		ApplicationData.getInstance().updateServerInfo(serverInfo);
		ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);

		return answer;
	}

	/**
	 * Request activation code by email
	 * 
	 */
	public activationCodeRequestAnswer activationCodeRequest(ServerInfo serverInfo) {
		// A non-empty email is required because it is passed to the activation request operation.
		if (serverInfo == null || serverInfo.getUserEmail() == null || serverInfo.getUserEmail().length() == 0) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:activationCodeRequest error");
			return activationCodeRequestAnswer.ERROR;
		}

		Log.d(Constants.LOG_TAG, "AuthenticationBase:activationCodeRequest " + serverInfo.getUserEmail());

		OperationUserTagActivationRequest operation = new OperationUserTagActivationRequest(serverInfo, serverInfo.getUserEmail());

		// The result returned by process is used here, whereas the other methods read
		// getOperationResult from the operation afterwards.
		OperationResult result = OperationProcessor.getInstance().process(operation);

		ApplicationData applicationData = ApplicationData.getInstance();
		activationCodeRequestAnswer answer = activationCodeRequestAnswer.ERROR;

		if (result != null) {
			// Only 200 counts as success, and status 0 is then stored and persisted. Any other
			// code or a null result returns ERROR with no state change.
			if (result.getHttpCode() == HttpURLConnection.HTTP_OK) {
				answer = activationCodeRequestAnswer.REQUEST_OK;
				serverInfo.setActivationStatus(0);

				applicationData.updateServerInfo(serverInfo);
				applicationData.persist(ApplicationData.PersistenceType.SETTINGS);
			}
		}

		return answer;
	}

	/**
	 * Performs usertag activation
	 */
	public usertagActivationAnswer usertagActivation(String activationCode, ServerInfo serverInfo) {
		if (serverInfo == null || activationCode == null || activationCode.length() == 0) {
			Log.e(Constants.LOG_TAG, "AuthenticationBase:usertagActivation error");
			return usertagActivationAnswer.ERROR;
		}

		Log.d(Constants.LOG_TAG, "AuthenticationBase:usertagActivation ");

		OperationUserTagActivate operation = new OperationUserTagActivate(serverInfo);
		operation.setActivationCode(activationCode, null);

		OperationProcessor.getInstance().process(operation);

		// Codes of 400 and above fail, and any lower code, including 0 or a 3xx, counts as
		// REQUEST_OK. This method writes no activation status and persists nothing.
		if (operation.getOperationResult() == null
				|| operation.getOperationResult().getHttpCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			return usertagActivationAnswer.ERROR;
		}

		return usertagActivationAnswer.REQUEST_OK;
	}
}
