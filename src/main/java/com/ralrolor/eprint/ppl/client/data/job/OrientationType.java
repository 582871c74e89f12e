/*
 * Enumerates page orientations with integer codes, where DEFAULT is 0.
 */
package com.ralrolor.eprint.ppl.client.data.job;

public enum OrientationType {

	DEFAULT( 0 ),
	PORTRAIT( 1 ),
	LANDSCAPE( 2 );

	private int code;

	private OrientationType( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
