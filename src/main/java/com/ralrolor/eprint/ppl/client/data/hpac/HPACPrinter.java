/*
 * Holds one printer entry whose optional description, last-used date and IP address map to
 * optional XML elements through Simple XML. Equality and hash code rest on the IP address alone,
 * and getName falls back to the IP when no description is set.
 */
package com.ralrolor.eprint.ppl.client.data.hpac;

import java.util.Date;

import org.simpleframework.xml.Element;

public class HPACPrinter {

	@Element(required = false)
	private String description;

	@Element(required = false)
	private Date lastUsed;

	@Element(required = false)
	private String ip;

	public HPACPrinter() {
	}

	public HPACPrinter( String ip ) {
		this.ip = ip;
	}

	public String getDescription() {
		return this.description;
	}

	public String getIp() {
		return this.ip;
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public void setIp( String ip ) {
		this.ip = ip;
	}

	@Override
	public boolean equals( Object obj ) {

		// Two printers with the same IP compare equal even when their descriptions or dates
		// differ, which keeps this consistent with hashCode.
		if ( obj instanceof HPACPrinter ) {

			HPACPrinter otherPrinter = (HPACPrinter) obj;

			return this.ip.equals( otherPrinter.ip );
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.ip.hashCode();
	}

	public void setLastUsed( Date lastUsed ) {
		this.lastUsed = lastUsed;
	}

	public String getName() {

		return getDescription() != null ? getDescription() : getIp();
	}
}
