/*
 * Maps a job file XML element: the attributes hold release, status, receipt time, size and ranges
 * as strings, and the element text holds the file name. Two methods turn the raw strings into
 * typed values. getFileStatus gives an enum value or null. getFloatSize gives a float, or 0 when
 * the size is missing or can't be parsed. Content sums these float sizes and reads the text as
 * file names.
 */
package com.ralrolor.eprint.ppl.client.data.job.model;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Container class for Job File.
 */
@Root(strict = false)
@Order(attributes = { "release", "status", "receivedat", "size", "ranges" })
public class File {

	public enum FileStatus {
		ACCEPTED, DENIED, PARTIAL, IGNORED
	}

	// Compares the status attribute without regard to case, so "partial" gives PARTIAL; a null or
	// any other text gives null.
	public FileStatus getFileStatus() {
		if (status != null) {
			if (status.equalsIgnoreCase("ACCEPTED"))
				return FileStatus.ACCEPTED;
			else if (status.equalsIgnoreCase("DENIED"))
				return FileStatus.DENIED;
			else if (status.equalsIgnoreCase("PARTIAL"))
				return FileStatus.PARTIAL;
			else if (status.equalsIgnoreCase("IGNORED"))
				return FileStatus.IGNORED;
		}
		return null;
	}

	/**
	 * File release.
	 */
	@Attribute(required = false)
	private String	release;

	/**
	 * File status: ACCEPTED, DENIED, PARTIAL or IGNORED
	 */
	@Attribute(required = false)
	private String	status;

	/**
	 * Date and time of receipt
	 */
	@Attribute(required = false)
	private String	receivedat;

	/**
	 * Size of file
	 */
	@Attribute(required = false)
	private String	size;

	/**
	 * Ranges or number of pages to print
	 */
	@Attribute(required = false)
	private String	ranges;

	/**
	 * Filename
	 */
	@Text
	private String	content;

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReceivedat() {
		return receivedat;
	}

	public void setReceivedat(String receivedat) {
		this.receivedat = receivedat;
	}

	public String getSize() {
		return size;
	}

	// A null or empty size returns 0 at once. Text that fails to parse is logged and also gives 0:
	// "12.5" gives 12.5, but "12KB" gives 0.
	public float getFloatSize() {
		String size = getSize();
		if (size != null && size.length() > 0) {
			float fSize = 0;
			try {
				fSize = Float.parseFloat(size);
			} catch (Exception ex) {
				Log.e(Constants.LOG_TAG, "File::getFloatSize", ex);
			}
			return fSize;
		}
		return 0;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getRanges() {
		return ranges;
	}

	public void setRanges(String ranges) {
		this.ranges = ranges;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
