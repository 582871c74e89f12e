/*
 * Maps the optional info and secure children of a header's general element. Either child may be
 * missing and then stays null, and unknown children are ignored.
 */
package com.ralrolor.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order( elements = { "info", "secure" } )
@Root( name = "general", strict = false )
public class General {

	@Element( required = false )
	private Info info;

	@Element( required = false )
	private Secure secure;

	public Info getInfo() {
		return info;
	}

	public void setInfo( Info info ) {
		this.info = info;
	}

	public Secure getSecure() {
		return secure;
	}

	public void setSecure( Secure secure ) {
		this.secure = secure;
	}

}
