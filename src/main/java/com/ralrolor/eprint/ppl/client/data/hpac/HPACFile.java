package com.ralrolor.eprint.ppl.client.data.hpac;

/**
 * One job waiting on the access-control server, as HPACParser reads it from a File element.
 * Pages and size stay null when the server sends no number.
 */
public class HPACFile {

	private String guid;

	private String jobName;

	private String applicationName;

	private Integer totalPages;

	private Integer size;

	private String submittedDate;

	public String getGuid() {
		return guid;
	}

	public void setGuid( String guid ) {
		this.guid = guid;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName( String jobName ) {
		this.jobName = jobName;
	}

	public void setApplicationName( String applicationName ) {
		this.applicationName = applicationName;
	}

	public void setTotalPages( Integer totalPages ) {
		this.totalPages = totalPages;
	}

	public void setSize( Integer size ) {
		this.size = size;
	}

	public String getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate( String submittedDate ) {
		this.submittedDate = submittedDate;
	}
}
