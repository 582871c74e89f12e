/*
 * Enumerates job delivery modes, each paired with a fixed integer code.
 */
package com.ralrolor.eprint.ppl.client.data.job;

public enum DeliveryMode {

	EMAIL( 0 ),
	HTTP( 1 ),
	EMBEDDED( 2 );

	private int code;

	DeliveryMode( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
