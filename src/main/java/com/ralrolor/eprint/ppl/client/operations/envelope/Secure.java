package com.ralrolor.eprint.ppl.client.operations.envelope;

import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Pull printers of the corporate server. Item elements sit directly under secure; the list stays
 * null when there are none.
 */
@Root( name = "secure", strict = false )
public class Secure {

	@ElementList( inline = true, required = false )
	private Vector< Item > items;

	public Vector< Item > getItems() {
		return items;
	}
}
