/*
 * Describes a GET request to the server's "/version/" path with no body. The response is read as
 * plain text rather than deserialized, because OperationBase.setResponse checks for this type.
 */
package com.ralrolor.eprint.ppl.client.operations;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.envelope.CheckVersionEnvelope;

import org.apache.http.HttpEntity;

public class CheckVersionOperation extends OperationBase<CheckVersionEnvelope> {

    public CheckVersionOperation(ServerInfo serverInfo) {

        this.serverInfo = serverInfo;
    }

    @Override
    public OperationMethod getMethod() {

        return OperationMethod.GET;
    }

    @Override
    public HttpEntity getRequestEntity() {

        // A null entity means no request body is sent with the GET.
        return null;
    }

    @Override
    public String getUrl() {

        return "/version/";
    }
}
