/*
 * Describes a bodyless GET to /directory/ whose envelope type is DirectoryFetchEnvelope. The
 * constructor turns off user-tag use and takes the ServerInfo of type PPL from the ApplicationData
 * singleton, so the caller supplies none.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;

import org.apache.http.HttpEntity;

public class DirectoryFetchOperation extends OperationBase<DirectoryFetchEnvelope> {

	public DirectoryFetchOperation(){
		setEnableUseUserTag(false);
		setServerInfo(ApplicationData.getInstance().getServerInfoByType("PPL"));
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
		return "/directory/";
	}

}
