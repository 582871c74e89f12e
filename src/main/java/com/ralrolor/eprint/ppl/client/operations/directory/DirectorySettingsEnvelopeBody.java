/*
 * Holds the settings list of a directory settings response as an optional Simple XML element list;
 * it stays null when absent.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.settings.Settings;

import java.util.Vector;

import org.simpleframework.xml.ElementList;

public class DirectorySettingsEnvelopeBody {

	@ElementList(required=false)
	private Vector<Settings> settings;

	public void setSettings(Vector<Settings> settings) {
		this.settings = settings;
	}

	public Vector<Settings> getSettings() {
		return settings;
	}

	
}
