/*
 * Describes a GET request to /job/ with no body. When a password is set, it is appended as an
 * encoded query parameter, giving /job/?password= followed by the value; otherwise the URL is just
 * /job/.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JobFetchOperation extends OperationBase< JobEnvelope > {

	private String password;

	@Override
	public String getUrl() {

		List< NameValuePair > parameters = new ArrayList< NameValuePair >();

		if ( password != null ) {
			parameters.add( new BasicNameValuePair( "password", password ) );
		}

		String parms = ( parameters.size() > 0 ) ? "?" + HttpUtil.encodeParameters( parameters ) : "";

		return "/job/" + parms;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.GET;
	}

	public void setPassword( String password ) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public HttpEntity getRequestEntity() {
		return null;
	}
}
