/*
 * Envelope returned for print settings requests, adding an optional body element to EnvelopeBase;
 * body stays null when absent.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.simpleframework.xml.Element;

public class PrintSettingsEnvelope  extends EnvelopeBase{
	
	@Element(required=false)
	PrintSettingsEnvelopeBody body;

	public PrintSettingsEnvelopeBody getBody() {
		return body;
	}

	public void setBody(PrintSettingsEnvelopeBody body) {
		this.body = body;
	}

}
