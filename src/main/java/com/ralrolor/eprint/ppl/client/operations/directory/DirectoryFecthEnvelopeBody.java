/*
 * Holds the directories list of a fetch response as an optional Simple XML element list;
 * directories stays null when the element is absent.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.directory.Directory;

import java.util.Vector;

import org.simpleframework.xml.ElementList;

public class DirectoryFecthEnvelopeBody {
	@ElementList(required=false)
	private Vector<Directory> directories;

	public void setDirectories(Vector<Directory> directories) {
		this.directories = directories;
	}

	public Vector<Directory> getDirectories() {
		return directories;
	}
}
