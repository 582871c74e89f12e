/*
 * Enumerates disclaimer acceptance states with integer codes that start at 1, not 0.
 */
package com.ralrolor.eprint.ppl.client.data.job;

public enum DisclaimerAcceptance {

	ACCEPTED( 1 ),
	ACCEPTEDPREVIOUSLY( 2 );

	private int code;

	private DisclaimerAcceptance( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
