package com.ralrolor.eprint.ppl.client.data.job.model;

import com.ralrolor.eprint.ppl.client.data.service.Service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simulation of the Job-Services Element. Contains details about the service for which the print job will be sent.
 */
@Root(strict = false)
public class Services {

	/**
	 * A service. Has details about the service for which the print job will be sent.
	 */
	@Element(required = false)
	private Service			service;

	/**
	 * A list of alternative services for this service.
	 */
	@Element(required = false)
	private Suggestions		suggestions;

	/**
	 * Both elements are optional, so either getter returns null when the XML leaves them out.
	 */
	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Suggestions getSuggestions() {
		return suggestions;
	}

	public void setSuggestions(Suggestions suggestions) {
		this.suggestions = suggestions;
	}

}
