/*
 * Describes a POST to /auth/rollover/ whose form body carries the user tag given to the
 * constructor, as usertag= plus that value. getHeaders adds a form-urlencoded Content-Type to the
 * inherited header list only if none is present.
 */
package com.ralrolor.eprint.ppl.client.operations.authentication;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class OperationUserTagRollover extends OperationBase<Envelope> {
	
	private String pendingNewUsertag = null;
	
	public OperationUserTagRollover (ServerInfo serverInfo, String pendingNewUsertag) {
		this.serverInfo = serverInfo;
		this.pendingNewUsertag = pendingNewUsertag;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.POST; 
	}

	@Override
	public HttpEntity getRequestEntity() {
		StringEntity httpEntity = null;
		try {
			// The value is inserted without URL encoding: a tag of abc gives usertag=abc, and a
			// null tag gives usertag=null.
			httpEntity = new StringEntity("usertag=" + pendingNewUsertag);
		} catch (UnsupportedEncodingException e) {
			Log.e(Constants.LOG_TAG, "OperationUserTagRequestFastEnrollment:getRequestEntity " + e.getMessage());
		}
		return httpEntity;
	}
	
	@Override
	public List<NameValuePair> getHeaders() {

		// The header scan ignores case, so repeated calls never add a second Content-Type and keep
		// one that was already set.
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

	@Override
	public String getUrl() {
		return "/auth/rollover/";
	}
}
