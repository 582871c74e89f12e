/*
 * Builds a bodiless GET to /job/process/ followed by the job's id, with the response read as a
 * JobEnvelope. The constructor copies the job's directory and service once, so setJob changes the
 * id in the URL but not those inherited fields.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;

import org.apache.http.HttpEntity;

public class JobProcessRequestOperation extends OperationBase<JobEnvelope>
{
	private Job job;


	public JobProcessRequestOperation(Job job)
	{
		this.job       = job;
		this.directory = job.getDirectory();
		this.service   = job.getService();
	}


	@Override
	public String getUrl()
	{
		return "/job/process/" + job.getId();
	}


	@Override
	public OperationMethod getMethod()
	{
		return OperationMethod.GET;
	}


	public void setJob(Job job)
	{
		this.job = job;
	}


	public Job getJob()
	{
		return job;
	}


	@Override
	public HttpEntity getRequestEntity()
	{
		return null;
	}
}
