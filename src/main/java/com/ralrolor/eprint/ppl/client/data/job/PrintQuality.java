/*
 * Enumerates print quality levels with integer codes; note that NORMAL is 3, which comes after
 * HIGH.
 */
package com.ralrolor.eprint.ppl.client.data.job;

public enum PrintQuality {

	DEFAULT( 0 ),
	DRAFT( 1 ),
	HIGH( 2 ),
	NORMAL( 3 );

	private int code;

	private PrintQuality( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
