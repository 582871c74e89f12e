/*
 * Envelope type for the directory listing response. Its body element is required by the Simple XML
 * default, so a response without it fails to parse.
 */
package com.ralrolor.eprint.ppl.client.operations.provider;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class ProviderEnvelope extends EnvelopeBase
{
	@Element
	private ProviderEnvelopeBody body;


	public ProviderEnvelopeBody getBody()
	{
		return body;
	}


	public void setBody(ProviderEnvelopeBody body)
	{
		this.body = body;
	}
}
