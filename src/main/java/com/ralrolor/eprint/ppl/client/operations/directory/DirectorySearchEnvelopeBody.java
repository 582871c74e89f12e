/*
 * Root-annotated body of a search response, holding an optional list of services that Simple XML
 * leaves null when no list element arrives.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.service.Service;

import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class DirectorySearchEnvelopeBody {
	@ElementList(required=false)
	private Vector<Service> services;

	public void setServices(Vector<Service> services) {
		this.services = services;
	}

	public Vector<Service> getServices() {
		return services;
	}
}
