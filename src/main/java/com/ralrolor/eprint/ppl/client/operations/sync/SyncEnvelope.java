/*
 * Envelope type for a sync response. The body element is optional, so getBody may return null.
 */
package com.ralrolor.eprint.ppl.client.operations.sync;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class SyncEnvelope extends EnvelopeBase
{
	@Element(required=false)
	private SyncEnvelopeBody body;


	public SyncEnvelopeBody getBody()
	{
		return body;
	}


	public void setBody(SyncEnvelopeBody body)
	{
		this.body = body;
	}
}
