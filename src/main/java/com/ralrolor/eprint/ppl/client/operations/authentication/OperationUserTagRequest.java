/*
 * Describes a bodyless PUT to /auth/ against the given ServerInfo, with Envelope as its envelope
 * type; all other request behaviour is inherited from OperationBase.
 */
package com.ralrolor.eprint.ppl.client.operations.authentication;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;

import org.apache.http.HttpEntity;

public class OperationUserTagRequest extends OperationBase <Envelope> {
	
	public OperationUserTagRequest (ServerInfo serverInfo){
		this.serverInfo=serverInfo;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.PUT; 
	}
	
	@Override
	public HttpEntity getRequestEntity() {
		return null;
	}

	@Override
	public String getUrl() {
		return "/auth/";
	}
}
