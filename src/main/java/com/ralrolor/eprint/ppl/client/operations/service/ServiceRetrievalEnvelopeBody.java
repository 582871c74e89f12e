/*
 * Holds the services parsed from a search response body. The list is optional, so getServices
 * returns null, not an empty Vector, when it is absent.
 */
package com.ralrolor.eprint.ppl.client.operations.service;

import com.ralrolor.eprint.ppl.client.data.service.Service;

import java.util.Vector;

import org.simpleframework.xml.ElementList;

public class ServiceRetrievalEnvelopeBody
{
	@ElementList(required=false)
	private Vector<Service> services;


	public void setServices(Vector<Service> services)
	{
		this.services = services;
	}


	public Vector<Service> getServices()
	{
		return services;
	}
}
