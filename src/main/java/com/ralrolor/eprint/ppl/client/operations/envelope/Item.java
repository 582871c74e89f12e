package com.ralrolor.eprint.ppl.client.operations.envelope;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A pull printer: the element text is its name. Favorite is kept by this device only and is
 * written back when the item list is persisted.
 */
@Order( attributes = { "id", "icon", "hash", "favorite" } )
@Root( name = "item", strict = false )
public class Item {

	@Attribute( required = false )
	private String id;

	@Attribute( required = false )
	private String icon;

	@Attribute( required = false )
	private String hash;

	@Attribute( required = false )
	private boolean favorite;

	@Text( required = false )
	private String content;

	public String getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public String getHash() {
		return hash;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite( boolean favorite ) {
		this.favorite = favorite;
	}

	public String getContent() {
		return content;
	}
}
