/*
 * Body holding one optional PrintOptions element; settings stays null when the response has none.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.settings.model.PrintOptions;

import org.simpleframework.xml.Element;

public class PrintSettingsEnvelopeBody {

	@Element(required=false)
	PrintOptions settings;

	public PrintOptions getSettings() {
		return settings;
	}

	public void setSettings(PrintOptions settings) {
		this.settings = settings;
	}
	
	
	
}
