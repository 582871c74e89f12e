/*
 * Builds a GET request that fetches the state of one job, with the response read as a JobEnvelope
 * and no request body. The constructor copies the job's directory and service into the inherited
 * fields. The URL is the job's id under /job/, plus an encoded password query parameter only when
 * setPassword has given a non-null value.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JobMonitorOperation extends OperationBase<JobEnvelope>
{
	private String password;
	private Job    job;


	public JobMonitorOperation(Job job)
	{
		this.job       = job;
		this.directory = job.getDirectory();
		this.service   = job.getService();
	}


	@Override
	public String getUrl()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (password != null)
			params.add(new BasicNameValuePair("password", password));

		// With no password the query string is left out, so the URL is just /job/ followed by the
		// id.
		return "/job/" + job.getId() + (params.size() > 0 ? "?" + HttpUtil.encodeParameters(params) : "");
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


	public void setPassword(String password)
	{
		this.password = password;
	}


	public String getPassword()
	{
		return password;
	}


	@Override
	public HttpEntity getRequestEntity()
	{
		return null;
	}
}
