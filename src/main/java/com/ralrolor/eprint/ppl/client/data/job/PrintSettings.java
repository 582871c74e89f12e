/*
 * Bundles a job's print options, each typed by an enum from this package, plus a collate setting.
 * The no-argument constructor sets every option to its DEFAULT constant and one copy. The
 * four-argument constructor takes copies, color, duplex and media size from the caller and fixes
 * the rest. Only color, duplex and media size carry Simple XML element annotations.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import com.ralrolor.eprint.ppl.client.data.job.model.Collate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PrintSettings {

	private int numberOfCopies;

	@Element
	private ColorType colorType;

	private PrintQuality printQuality;

	@Element
	private DuplexType duplex;

	@Element
	private MediaSize mediaSize;

	private OrientationType orientation;

	private Collate collate;

	public PrintSettings() {

		//defaults
		numberOfCopies = 1;
		colorType = ColorType.DEFAULT;
		printQuality = PrintQuality.DEFAULT;
		duplex = DuplexType.DEFAULT;
		mediaSize = MediaSize.DEFAULT;
		orientation = OrientationType.DEFAULT;
		collate = Collate.DEFAULT;
	}

	public PrintSettings( int numberOfCopies, ColorType colorType, DuplexType duplex, MediaSize mediaSize ) {
		this.mediaSize = mediaSize;
		// A copy count of zero or less becomes 1, so new PrintSettings(0, ...) still asks for one
		// copy; setNumberOfCopies does no such check.
		this.numberOfCopies = numberOfCopies > 0 ? numberOfCopies : 1;
		this.colorType = colorType;
		this.duplex = duplex;
		// Unlike the no-argument constructor, this one selects collated output instead of the
		// collate default.
		this.collate = Collate.COLLATED;
		this.printQuality = PrintQuality.DEFAULT;
		this.orientation = OrientationType.DEFAULT;
	}

	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	public void setNumberOfCopies( int numberOfCopy ) {
		this.numberOfCopies = numberOfCopy;
	}

	public ColorType getColorType() {
		return colorType;
	}

	public void setColorType( ColorType colorType ) {
		this.colorType = colorType;
	}

	public PrintQuality getPrintQuality() {
		return printQuality;
	}

	public void setPrintQuality( PrintQuality printQuality ) {
		this.printQuality = printQuality;
	}

	public DuplexType getDuplex() {
		return duplex;
	}

	public void setDuplex( DuplexType duplex ) {
		this.duplex = duplex;
	}

	public MediaSize getMediaSize() {
		return mediaSize;
	}

	public void setMediaSize( MediaSize mediaSize ) {
		this.mediaSize = mediaSize;
	}

	public OrientationType getOrientationType() {
		return orientation;
	}

	public void setOrientationType( OrientationType orientation ) {
		this.orientation = orientation;
	}

	public Collate getCollate() {
		return collate;
	}

}
