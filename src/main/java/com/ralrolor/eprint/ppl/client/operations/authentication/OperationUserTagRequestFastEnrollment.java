/*
 * Describes a PUT to /auth/create/ followed by the URL-encoded user email from ServerInfo, with a
 * form body of token= plus the Base64 of the ServerInfo token. The constructor only logs when
 * serverInfo, its token or its email is null or empty, and the object is still built. In that case
 * a null email or token throws later in getUrl or getRequestEntity. getHeaders adds a form
 * Content-Type to the inherited header list when none is present.
 */
package com.ralrolor.eprint.ppl.client.operations.authentication;

import android.util.Base64;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.nio.charset.UnsupportedCharsetException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class OperationUserTagRequestFastEnrollment extends
		OperationBase<Envelope> {

	public OperationUserTagRequestFastEnrollment(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		if (this.serverInfo == null
				|| serverInfo.getToken() == null
				|| serverInfo.getToken().length() == 0
				|| serverInfo.getUserEmail() == null
				|| serverInfo.getUserEmail().length() == 0) {
			Log
					.e(
							Constants.LOG_TAG,
							"OperationUserTagRequestFastEnrollment:OperationUserTagRequestFastEnrollment data error");
		}
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.PUT;
	}

	@Override
	public String getUrl() {
		return "/auth/create/" + URLEncoder.encode(serverInfo.getUserEmail());
	}

	@Override
	public HttpEntity getRequestEntity() {
		// Stays null, and null is returned, only when the default charset name is rejected.
		StringEntity httpEntity = null;

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		String data64 = Base64.encodeToString(serverInfo.getToken().getBytes(),
				Base64.DEFAULT);
		parameters.add(new BasicNameValuePair("Authorization", "token "
				+ data64));
		String parametersString = "token=" + data64;

		try {
			httpEntity = new StringEntity(parametersString, Charset
					.defaultCharset().name());

		} catch (UnsupportedCharsetException e) {
			Log
					.e(
							Constants.LOG_TAG,
							"OperationUserTagRequestFastEnrollment:getRequestEntity "
									+ e.getMessage());
		}
		return httpEntity;
	}
	
	@Override
	public List<NameValuePair> getHeaders() {

		// The header scan ignores case, so repeated calls add the form Content-Type at most once
		// and keep any Content-Type that was already set.
		boolean contentTypeExists = false;
		for (NameValuePair headerNameValuePair : headers) {
			if (headerNameValuePair.getName().equalsIgnoreCase(
					"Content-Type")) {
				contentTypeExists = true;
				break;
			}
		}
		if (contentTypeExists == false) {
			headers.add(new BasicNameValuePair("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8"));
		}
		return headers;
	}
}
