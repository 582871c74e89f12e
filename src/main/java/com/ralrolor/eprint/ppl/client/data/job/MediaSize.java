/*
 * Enumerates paper sizes, each holding an integer code that Simple XML serializes; DEFAULT uses
 * code 0.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum MediaSize {

	DEFAULT( 0 ),
	LETTER( 1 ),
	A4( 2 ),
	LEGAL( 3 ),
	PHOTO( 4 );

	@Element
	private int code;

	private MediaSize( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
