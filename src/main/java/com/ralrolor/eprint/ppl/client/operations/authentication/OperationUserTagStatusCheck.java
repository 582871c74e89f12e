/*
 * Describes a bodyless GET to /auth/check/ against the given ServerInfo, with Envelope as its
 * envelope type; all other request behaviour is inherited from OperationBase.
 */
package com.ralrolor.eprint.ppl.client.operations.authentication;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;

import org.apache.http.HttpEntity;

public class OperationUserTagStatusCheck  extends OperationBase<Envelope> {
	
	public OperationUserTagStatusCheck(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.GET;
	}

	@Override
	public HttpEntity getRequestEntity() {
		return null;
	}

	@Override
	public String getUrl() {
		return "/auth/check/";
	}
}
