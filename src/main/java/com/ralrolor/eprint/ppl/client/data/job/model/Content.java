/*
 * Holds a job's optional message and its list of File entries, read from XML by the Simple
 * framework. It derives a summed size, the trimmed file names and a count from that list.
 */
package com.ralrolor.eprint.ppl.client.data.job.model;

import java.util.Vector;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Container class for Job Content.
 */
@Root(strict = false)
public class Content {
	/**
	 * Message
	 */
	@Element(required = false)
	private String	message;

	/**
	 * Vector with the files of the job.
	 */
	@ElementList(required = false)
	private Vector<File>	files;

	public Vector<File> getFiles() {
		return files;
	}

	public void setFiles(Vector<File> files) {
		this.files = files;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Total content size
	 * 
	 * @return
	 */
	public long getTotalSize() {
		// Each float size is added and cut back to a long by the compound assignment, so fractions
		// are lost at each step: sizes "1.5" and "1.5" give 2, not 3. A null list or null entries
		// add nothing.
		long totalSize = 0;
		if (files != null && files.size() > 0) {
			for (File file : files) {
				if (file != null) {
					totalSize += file.getFloatSize();
				}
			}
		}
		return totalSize;
	}

	/**
	 * Returns all file names.
	 * 
	 * @return
	 */
	public String[] getFileNames() {
		// Needs a non-null list whose entries all have text content; each name is the trimmed
		// element text.
		String[] fileNames = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			fileNames[i] = files.get(i).getContent().trim();
		}
		return fileNames;
	}

	/**
	 * Gives 0 when no list was read.
	 */
	public int getQt() {
		if (files != null) {
			return files.size();
		} else
			return 0;
	}

}
