/*
 * Enumerates collation modes, each tied to a fixed integer code from 0 to 2.
 */
package com.ralrolor.eprint.ppl.client.data.job.model;

public enum Collate {
	/**
	 * Default.
	 */
	DEFAULT(0),
	/**
	 * Collated.
	 */
	COLLATED(1),
	/**
	 * Un-Collated.
	 */
	UNCOLLATED(2);

	private int	code;

	/**
	 * Constructor.
	 * 
	 * @param code
	 */
	private Collate(int code) {
		this.code = code;
	}

	/**
	 * Returns the code set in the constructor; for example, UNCOLLATED gives 2.
	 */
	public int getCode() {
		return code;
	}

}
