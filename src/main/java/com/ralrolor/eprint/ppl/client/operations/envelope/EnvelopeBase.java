/*
 * Common base for parsed server responses: a root element named response whose header element is
 * required; subclasses add their own body.
 */
package com.ralrolor.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public abstract class EnvelopeBase {

	@Element
	private Header header;

	public void setHeader( Header header ) {
		this.header = header;
	}

	public Header getHeader() {
		return header;
	}
}
