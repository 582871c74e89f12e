/*
 * Envelope of a service search, adding an optional body with the found services to EnvelopeBase;
 * body stays null when absent.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class DirectorySearchEnvelope extends EnvelopeBase {

	@Element(required=false)
    private DirectorySearchEnvelopeBody body;

	public DirectorySearchEnvelopeBody getBody() {
		return body;
	}

	public void setBody(DirectorySearchEnvelopeBody body) {
		this.body = body;
	}

}
