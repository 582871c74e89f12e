/*
 * Body of a job response holding an optional list of jobs. The list is not inline, so it is read
 * from a wrapping element and stays null when absent.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import com.ralrolor.eprint.ppl.client.data.job.Job;

import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class JobEnvelopeBody {

	@ElementList( required = false )
	private Vector< Job > jobs;

	public void setJobs( Vector< Job > jobs ) {
		this.jobs = jobs;
	}

	public Vector< Job > getJobs() {
		return jobs;
	}
}
