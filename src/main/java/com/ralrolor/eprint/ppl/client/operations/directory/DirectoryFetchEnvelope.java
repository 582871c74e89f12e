/*
 * Envelope of the directory fetch, adding an optional body element to EnvelopeBase; body is null
 * when the response has none.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class DirectoryFetchEnvelope extends EnvelopeBase{
	
	@Element(required=false)
	private DirectoryFecthEnvelopeBody body;

	public DirectoryFecthEnvelopeBody getBody() {
		return body;
	}

	public void setBody(DirectoryFecthEnvelopeBody body) {
		this.body = body;
	}
}
