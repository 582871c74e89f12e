/*
 * Body of a sync response, carrying up to three lists: directories, services and jobs. Unknown
 * elements are ignored and each list is optional, so any getter returns null when its element is
 * missing. Callers must therefore check each list on its own.
 */
package com.ralrolor.eprint.ppl.client.operations.sync;

import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.job.JobList;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SyncEnvelopeBody
{
	@Element(required=false, name="directories")
	private DirectoryList directoryList;

	@Element(required=false, name="services")
	private ServiceList   serviceList;

	@Element(required=false, name="jobs")
	private JobList       jobList;


	public DirectoryList getDirectoryList()
	{
		return directoryList;
	}


	public ServiceList getServiceList()
	{
		return serviceList;
	}


	public JobList getJobList()
	{
		return jobList;
	}
}
