/*
 * Envelope type for a service search response. The body element is optional, so getBody returns
 * null when the response has none.
 */
package com.ralrolor.eprint.ppl.client.operations.service;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class ServiceRetrievalEnvelope extends EnvelopeBase
{
	@Element(required=false)
	private ServiceRetrievalEnvelopeBody body;


	public ServiceRetrievalEnvelopeBody getBody()
	{
		return body;
	}


	public void setBody(ServiceRetrievalEnvelopeBody body)
	{
		this.body = body;
	}
}
