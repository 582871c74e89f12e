/*
 * Maps a response header: an optional querytime attribute, a required version attribute, and
 * required status and general elements. Order fixes the order in which attributes and elements are
 * written, and strict = false lets reading skip any element or attribute not mapped here.
 */
package com.ralrolor.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order( attributes = { "querytime", "version" }, elements = { "status", "general" } )
@Root( name = "header", strict = false )
public class Header {

	@Attribute( required = false )
	private String querytime;

	@Attribute
	private String version;

	@Element
	private Status status;

	@Element
	private General general;

	public String getQuerytime() {
		return querytime;
	}

	public void setQuerytime( String querytime ) {
		this.querytime = querytime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion( String version ) {
		this.version = version;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus( Status status ) {
		this.status = status;
	}

	public General getGeneral() {
		return general;
	}

	public void setGeneral( General general ) {
		this.general = general;
	}
}
