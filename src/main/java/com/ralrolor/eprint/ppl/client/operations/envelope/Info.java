package com.ralrolor.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Type is the server's answer code (for example "15" when the UserTag must be renewed) and data
 * carries its value, such as a new UserTag. Either may be absent and then stays null.
 */
@Order( elements = { "type", "data" } )
@Root( name = "info", strict = false )
public class Info {

	@Element( required = false )
	private String type;

	@Element( required = false )
	private String data;

	public String getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
