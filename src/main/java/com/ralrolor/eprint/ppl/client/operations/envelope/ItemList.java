/*
 * Holds Item objects read from inline XML elements. The list is created lazily, so it is null
 * until the first item is added or a list is set. add uses exists to choose between appending and
 * calling update, and it matches items by id without regard to case.
 */
package com.ralrolor.eprint.ppl.client.operations.envelope;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;
import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( strict = false )
public class ItemList {

	@ElementList( inline = true, required = false )
	private ArrayList< Item > itens;

	public ArrayList< Item > getItens() {
		return itens;
	}

	public void setItens( ArrayList< Item > itens ) {
		this.itens = itens;
	}

	public void setItens( Vector< Item > itens ) {
		// A null or empty vector only logs an error. Otherwise its non-null items are appended to
		// the current list, with no check for matching ids.
		if ( itens != null && itens.size() > 0 ) {
			if ( this.itens == null ) {
				createBaseItem();
			}

			for ( Item item : itens ) {
				if ( item != null ) {
					this.itens.add( item );
				}
			}
		} else {
			Log.e( Constants.LOG_TAG, "ItemList::setItens" );
		}
	}

	public void clear() {
		if ( itens != null ) {
			itens.clear();
		}
	}

	private void createBaseItem() {
		itens = new ArrayList< Item >();
	}

	/*
	 * Returns true if a new Item was inserted; false if an Item with the same id already existed
	 */
	public boolean add( Item item ) {
		if ( itens == null ) {
			createBaseItem();
		}

		if ( exists( item ) ) {
			update( item );
			return false;
		}

		return itens.add( item );
	}

	public boolean exists( Item item ) {
		if ( itens != null && itens.size() > 0 ) {
			// A null item or an item without an id never matches, so add appends it. Stored items
			// with a null id are also never matched by exists.
			if ( item != null && item.getId() != null ) {
				for ( Item aux : itens ) {
					if ( item.getId().equalsIgnoreCase( aux.getId() ) ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean update( Item item ) {
		if ( itens != null && itens.size() > 0 ) {
			if ( item != null && item.getId() != null ) {
				for ( Item aux : itens ) {
					if ( aux.getId() != null ) {
						if ( aux.getId().equalsIgnoreCase( item.getId() ) ) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public ArrayList< Item > getArrayList() {
		return itens;
	}

	public int size() {
		return ( itens != null ) ? itens.size() : 0;
	}
}
