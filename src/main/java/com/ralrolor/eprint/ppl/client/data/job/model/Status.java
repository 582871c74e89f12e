/*
 * Maps a job status XML element: a code, a message, a detailed message and a link, written in that
 * order. The code is kept as text and converted to and from JobStatus through its integer code.
 * getJobStatusStringId turns that status into a string resource id for display.
 */
package com.ralrolor.eprint.ppl.client.data.job.model;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.job.JobStatus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Simulation of the Job-Status Element XML.
 */
@Root(strict = false)
@Order(elements = { "code", "message", "detailedmessage", "link" })
public class Status {

	/**
	 * Status code.
	 */
	@Element(required = false)
	private String	code;

	/**
	 * Error message
	 */
	@Element(required = false)
	private String	message;

	/**
	 * Detailed error message
	 */
	@Element(required = false)
	private String	detailedmessage;

	/**
	 * Link to the Job Details
	 */
	@Element(required = false)
	private Link	link;

	// Needs a numeric code, because Integer.valueOf throws NumberFormatException on null or
	// non-numeric text.
	public JobStatus getJobStatus() {
		return JobStatus.get(Integer.valueOf(code));
	}

	public int getJobStatusStringId() {
		// A null code skips parsing. A null code, or a code that JobStatus.get doesn't map, falls
		// back to ABORTED and so shows the aborted error text.
		JobStatus s = code == null ? null : getJobStatus();
		if (s == null)
			s = JobStatus.ABORTED;

		// Statuses missing from the switch keep this default, the done text; CREATED and
		// IN_PROGRESS share the submitting text.
		int stringid = R.string.job_details_done;
		switch (s) {
			case CREATED:
				stringid = R.string.job_details_submitting;
				break;
			case IN_PROGRESS:
				stringid = R.string.job_details_submitting;
				break;
			case PROCESSING:
				stringid = R.string.job_details_processing;
				break;
			case READY:
				stringid = R.string.job_details_done;
				break;
			case ABORTED:
				stringid = R.string.job_details_error_aborted;
				break;
			case DENIED:
				stringid = R.string.job_details_error_denied;
				break;
			case CANCELLED:
				stringid = R.string.job_details_error_cancelled;
				break;
			case CONNECTION_ERROR:
				stringid = R.string.job_details_connection_error;
				break;
			default:
				break;
		}

		return stringid;
	}

	public void setJobStatus(JobStatus status) {
		// Stores the status's integer code as decimal text so that getJobStatus can parse it back;
		// status must not be null.
		code = String.valueOf(status.getCode());
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetailedmessage() {
		return detailedmessage;
	}

	public void setDetailedmessage(String detailedmessage) {
		this.detailedmessage = detailedmessage;
	}

	public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

}
