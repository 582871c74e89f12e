/*
 * Describes a bodyless GET for print settings, keyed by a directory id and an int bitmask, which
 * the constructor sets together with the ServerInfo. The envelope type is PrintSettingsEnvelope.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;

import org.apache.http.HttpEntity;

public class PrintSettingsGetOperation extends OperationBase<PrintSettingsEnvelope> {
    
    String directoryId;
    int printBitmask;
    
    
    
    public PrintSettingsGetOperation(ServerInfo serverInfo, String directoryId, int printBitmask) {
	this.directoryId= directoryId;
	this.printBitmask=printBitmask;
	this.serverInfo=serverInfo;
    }

    @Override
    public String getUrl() {
      // A null directory id falls back to 0: with a null id and a bitmask of 5 the URL is
      // /directory/0/settings/5.
      String dirId = this.directoryId != null ? this.directoryId : "0";
	return "/directory/" + dirId + "/settings/" + printBitmask ;
    }

    @Override
    public OperationMethod getMethod() {
	return OperationMethod.GET;
    }

    @Override
    public HttpEntity getRequestEntity() {
	return null;
    }
}
