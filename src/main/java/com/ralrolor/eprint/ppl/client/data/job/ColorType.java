/*
 * Enumerates color modes, each carrying an integer code that Simple XML writes as an element.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum ColorType {

	DEFAULT( 0 ),
	BLACKANDWHITE( 1 ),
	COLOR( 2 );

	@Element
	private int code;

	ColorType( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
