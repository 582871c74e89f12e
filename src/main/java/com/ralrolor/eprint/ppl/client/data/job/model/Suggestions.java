package com.ralrolor.eprint.ppl.client.data.job.model;

import com.ralrolor.eprint.ppl.client.data.service.Service;

import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Alternative services offered for a job. Service elements sit directly under suggestions; the
 * list stays null when there are none.
 */
@Root(strict = false)
public class Suggestions {

	@ElementList(inline = true, required = false)
	private Vector<Service> services;

	public Vector<Service> getServices() {
		return services;
	}
}
