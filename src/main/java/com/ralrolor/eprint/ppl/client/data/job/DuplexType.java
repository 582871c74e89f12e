/*
 * Enumerates duplex choices, each with an integer code serialized as an XML element; DEFAULT is 0.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum DuplexType {

	DEFAULT( 0 ),
	SINGLE( 1 ),
	DUPLEX( 2 );

	@Element
	private int code;

	private DuplexType( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
