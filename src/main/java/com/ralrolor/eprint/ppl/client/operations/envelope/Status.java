package com.ralrolor.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Outcome of a request as the server states it in the header. Code "1" on a 403 reply marks a
 * disabled user; the message is shown to the user when a request fails.
 */
@Order( elements = { "code", "message" } )
@Root( name = "status", strict = false )
public class Status {

	@Element( required = false )
	private String code;

	@Element( required = false )
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
