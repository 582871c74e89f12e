package com.ralrolor.eprint.ppl.client.operations.authentication;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Checks the user's activation code against the server with a bodiless POST to /auth/activate/.
 */
public class OperationUserTagActivate extends OperationBase<Envelope> {

	public OperationUserTagActivate (ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.POST; 
	}
	
	/**
	 * Used to inject the Activation code passed by the user, into the HTTP request in order to check
	 * it against the PPLServer.
	 * 
	 * @param code
	 * @param password optional, sent as a header when not empty
	 */
	public void setActivationCode(String code, String password) {
		// The Authorization value is the Base64 of "usertag:code". For example, tag "T1" and code
		// "42" encode the text "T1:42".
		String encodeString = serverInfo.getUserTag() + ":" + code;
		String codedToken = new String(Base64.encode(encodeString));
		// Headers accumulate, so calling this twice sends two Authorization headers.
		headers.add(new BasicNameValuePair("Authorization", codedToken));
		if( null != password && ( password.length() > 0 )){ 
			headers.add(new BasicNameValuePair("password", password));
		}
	}
	
	@Override
	public HttpEntity getRequestEntity() {
		// No body is sent, because the code and password travel in headers.
		return null;
	}

	@Override
	public String getUrl() {
		return "/auth/activate/";
	}
}
