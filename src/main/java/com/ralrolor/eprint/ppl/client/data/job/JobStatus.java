/*
 * Enumerates job states, each with an integer code, and maps codes back to constants through a
 * static table that is filled once when the enum class loads.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum JobStatus {

	CREATED( 1 ),
	IN_PROGRESS( 2 ),
	PROCESSING( 3 ),
	READY( 4 ),
	CANCELLED( 10 ),
	DENIED( 11 ),
	ABORTED( 12 ),
	CONNECTION_ERROR( 99 );

	private static final Map<Integer, JobStatus> lookup = new HashMap<Integer, JobStatus>();

	static {
		for ( JobStatus status : EnumSet.allOf( JobStatus.class ) ) {
			lookup.put( status.getCode(), status );
		}
	}

	private int code;

	private JobStatus( int code ) {
		this.code = code;
	}

	/**
	 * Returns null for a code with no constant, for example 5, which falls between READY (4) and
	 * CANCELLED (10).
	 */
	public static JobStatus get( int code ) {
		return lookup.get( code );
	}

	public int getCode() {
		return code;
	}
}
