/*
 * Represents one print job read from or written to XML by Simple XML, with id, directory and
 * timestamp as attributes and status as the one required child element. Service and directory
 * objects are not stored here: getService and getDirectory resolve them through the
 * ApplicationData singleton, unless a nested service already names its directory. Equality uses
 * the id plus the directory id, and natural ordering compares parsed timestamps, so sorting puts
 * the smallest timestamp first.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.job.model.Content;
import com.ralrolor.eprint.ppl.client.data.job.model.Services;
import com.ralrolor.eprint.ppl.client.data.job.model.SessionId;
import com.ralrolor.eprint.ppl.client.data.job.model.Source;
import com.ralrolor.eprint.ppl.client.data.job.model.Status;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.model.Release;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * strict = false lets parsing skip XML elements and attributes that this class does not declare,
 * while Order fixes the sequence in which they are written.
 */
@Root(strict = false)
@Order(attributes = {"id", "directory", "timestamp"},
				elements = {"source", "status", "sessionid", "release", "content", "messages", "services"})
public class Job
	implements Comparable<Job> {

	@Attribute
	private String id;

	@Attribute(required = false)
	private String serviceid;

	@Attribute
	private String directory;

	@Attribute
	private String timestamp;

	@Element(required = false)
	private Source source;

	@Element()
	private Status status;

	@Element(required = false)
	private SessionId sessionid;

	@Element(required = false)
	private Release release;

	@Element(required = false)
	private Content content;

	@ElementList(required = false, entry = "message")
	private Vector<String> messages;

	@Element(required = false)
	private Services services;

	// totalSent and totalSize are optional attributes; when they are absent from the XML they keep
	// their default of 0.
	@Attribute(required = false)
	private long totalSent;

	@Attribute(required = false)
	private long totalSize;

	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	// Uses the nested service only when its directory is set. Otherwise it looks the service up in
	// the global service list by serviceid and this job's directory id, and it returns null when
	// neither source is available.
	public Service getService() {

		/* it already has directory service */
		if ( services != null && services.getService() != null && services.getService().getDirectory() != null ) {
			return services.getService();
		}
		/* we need to map service for this job */
		else if ( serviceid != null ) {
			return ApplicationData.getInstance().getServiceList().get( serviceid, directory );
		}

		return null;
	}

	public String getServiceId() {
		return serviceid;
	}

	public String getDirectoryId() {
		return directory;
	}

	public Directory getDirectory() {

		Directory directory = null;

		try {
			// Any exception from the lookup is logged and swallowed, so callers get null both when
			// the directory is unknown and when the lookup fails.
			directory = ApplicationData.getInstance().getDirectoryList().get( this.directory );
		}
		catch ( Exception e ) {
			Log.e( Constants.LOG_TAG, "Could not retrieve directory from application data. ex: " + e.getMessage() );
		}

		return directory;
	}

	public void setDirectory( String directory ) {
		this.directory = directory;
	}

	public Long getTimestamp() {

		// A missing or non-numeric timestamp yields 0. For example, "abc" gives 0 and "1700" gives
		// 1700, so such a job sorts before any job with a positive timestamp.
		Long parsedTimestamp = 0L;

		try {
			parsedTimestamp = Long.valueOf( timestamp );
		}
		catch ( Exception e ) {
			Log.e( Constants.LOG_TAG, "Could not parse job timestamp. ex: " + e.getMessage() );
		}

		return parsedTimestamp;
	}

	public void setTimestamp( String timestamp ) {
		this.timestamp = timestamp;
	}

	public Source getSource() {
		return source;
	}

	public void setSource( Source source ) {
		this.source = source;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus( Status status ) {
		this.status = status;
	}

	public SessionId getSessionid() {
		return sessionid;
	}

	public void setSessionid( SessionId sessionid ) {
		this.sessionid = sessionid;
	}

	public Release getRelease() {
		return release;
	}

	public void setRelease( Release release ) {
		this.release = release;
	}

	public Content getContent() {
		return content;
	}

	public void setContent( Content content ) {
		this.content = content;
	}

	public Vector<String> getMessages() {
		return messages;
	}

	public void setMessages( Vector<String> messages ) {
		this.messages = messages;
	}

	public Services getServices() {
		return services;
	}

	public void setServices( Services services ) {
		this.services = services;
	}

	@Override
	public boolean equals( Object obj ) {

		if ( this == obj ) {
			return true;
		}

		if ( obj == null ) {
			return false;
		}

		if ( getClass() != obj.getClass() ) {
			return false;
		}

		Job other = (Job) obj;

		// Both ids must match, so two jobs with id "7" in different directories are distinct
		// entries.
		return other.getId().equals( this.id ) && other.getDirectoryId().equals( this.directory );
	}

	@Override
	public int compareTo( Job other ) {

		return this.getTimestamp().compareTo( other.getTimestamp() );
	}

	public void setTotalSent( long totalSent ) {
		this.totalSent = totalSent;
	}

	public long getTotalSent() {
		return this.totalSent;
	}

	public void setTotalSize( long total ) {
		this.totalSize = total;
	}

	public long getTotalSize() {
		return this.totalSize;
	}
}
