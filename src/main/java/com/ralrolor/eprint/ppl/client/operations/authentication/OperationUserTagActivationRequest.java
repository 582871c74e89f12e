/*
 * Describes a bodyless GET to /auth/activate/ followed by the URL-encoded email given to the
 * constructor. For a ServerInfo whose type equals ENTERPRISE, ignoring case, getUrl also appends a
 * verificationTemplate query parameter. That parameter is built from the scheme in the
 * ApplicationData singleton and from values in Constants.
 */
package com.ralrolor.eprint.ppl.client.operations.authentication;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;

public class OperationUserTagActivationRequest extends OperationBase <Envelope> {

	private String email = null;
	
	public OperationUserTagActivationRequest (ServerInfo serverInfo, String email) {
		this.serverInfo = serverInfo;
		this.email = email;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.GET;
	}

	@Override
	public String getUrl() {
		// We need to encode the email string
		String encodedEmail = null;
		try {
			encodedEmail = URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(Constants.LOG_TAG,
					"OperationUserTagActivationRequest:getUrl " + e.getMessage());
		}
		
		String url = "/auth/activate/" + encodedEmail;

		// The ServerInfo type must be non-null here, or equalsIgnoreCase throws.
		if (this.serverInfo.getType().equalsIgnoreCase("ENTERPRISE")) {
			url = this.setPackageName(url);
		}

		return url;
	}
	
	/**
	 * Returns url with the template appended only when both scheme and package name are set;
	 * otherwise it logs an error and returns url unchanged. packageName is only checked for null
	 * and is never placed in the URL.
	 */
	private String setPackageName(String url) {
		String packageName = null;
		String scheme = null;

		packageName = ApplicationData.getInstance().getPackageName();
		scheme = ApplicationData.getInstance().getScheme();
		
		if (scheme != null && packageName != null) {
		    // The template text is already percent-encoded and is concatenated as is, while the
		    // scheme value is inserted raw.
		    url = url.concat("?verificationTemplate=" + scheme + "%3A%2F%2Fcom.ralrolor.eprint%2F?"
		                    + Constants.AUTHENTICATION_CODE + "%3D%25" + Constants.ACTIVATION_CODE + "%25");
		}
		else {
			Log.e(Constants.LOG_TAG,
					"OperationUserTagActivationRequest:setPackageName appPackageName is NULL");
		}

		return url;
	}

	@Override
	public HttpEntity getRequestEntity() {
		return null;
	}
	
	
}
