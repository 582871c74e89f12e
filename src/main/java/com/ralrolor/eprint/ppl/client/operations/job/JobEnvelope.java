/*
 * Job response: the shared header plus an optional body, which is null when the response carries
 * no body element.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class JobEnvelope extends EnvelopeBase {

	@Element( required = false )
	private JobEnvelopeBody body;

	public JobEnvelopeBody getBody() {
		return body;
	}

	public void setBody( JobEnvelopeBody body ) {
		this.body = body;
	}

}
