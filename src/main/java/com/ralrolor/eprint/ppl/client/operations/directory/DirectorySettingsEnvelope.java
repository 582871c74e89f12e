/*
 * Envelope of a directory settings response, adding an optional body element to EnvelopeBase; body
 * stays null when absent.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class DirectorySettingsEnvelope extends EnvelopeBase {
	
	@Element(required=false)
	private DirectorySettingsEnvelopeBody body;

	public DirectorySettingsEnvelopeBody getBody() {
		return body;
	}

	public void setBody(DirectorySettingsEnvelopeBody body) {
		this.body = body;
	}
}
