package com.ralrolor.eprint.ppl.client.operations.envelope;

/**
 * The version reply is plain text, not XML: OperationBase stores the raw body here instead of
 * parsing it.
 */
public class CheckVersionEnvelope extends EnvelopeBase {

	private String body;

	public void setBody( String body ) {
		this.body = body;
	}
}
