/*
 * Describes a job cancellation: a DELETE to /job/ followed by the job's id, with no body.
 * Directory and service are taken from the job in the constructor, so a later setJob changes only
 * the job whose id goes into the path.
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

public class JobCancelOperation extends OperationBase< JobEnvelope > {

	private Job job;

	private String password;

	public JobCancelOperation( Job job ) {
		this.job = job;
		directory = job.getDirectory();
		service = job.getService();
	}

	@Override
	public String getUrl() {
		List< NameValuePair > parameters = new ArrayList< NameValuePair >();

		if ( password != null ) {
			parameters.add( new BasicNameValuePair( "password", password ) );
		}

		// Example: job id 42 with a password gives /job/42?password= followed by the value encoded
		// by HttpUtil; without a password the URL is just /job/42.
		String parms = ( parameters.size() > 0 ) ? "?" + HttpUtil.encodeParameters( parameters ) : "";
		return "/job/" + job.getId() + parms;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.DELETE;
	}

	public void setJob( Job job ) {
		this.job = job;
	}

	public Job getJob() {
		return job;
	}

	public void setPassword( String password ) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public HttpEntity getRequestEntity() {
		return null;
	}
}
