package com.ralrolor.eprint.ppl.client.data.service;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.service.model.Company;
import com.ralrolor.eprint.ppl.client.data.service.model.Connection;
import com.ralrolor.eprint.ppl.client.data.service.model.Device;
import com.ralrolor.eprint.ppl.client.data.service.model.GeoLocation;
import com.ralrolor.eprint.ppl.client.data.service.model.Link;
import com.ralrolor.eprint.ppl.client.data.service.model.Release;
import com.ralrolor.eprint.ppl.client.data.service.model.Section;
import com.ralrolor.eprint.ppl.client.data.service.model.Segment;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Defines a service to which print jobs may be submitted.
 */
@Root(strict = false)
@Order(attributes = { "favorite", "lastTimeUsed", "id", "directory", "status", "top", "hash", "popularity", "settings" }, elements = { "name", "display", "icon", "smallicon", "brand",
		"segment", "geolocation", "connection", "company", "release", "sections", "device", "links" })
public class Service implements Serializable {
	/** Section types. */
	public static final String				SECTION_MESSAGE			= "MESSAGE";
	// Type names are matched case-insensitively by getSection.
	public static final String				SECTION_OPERATION		= "OPERATION";
	public static final String				SECTION_IMPORTANT		= "IMPORTANT";
	public static final String				SECTION_CONTACT			= "CONTACT";
	public static final String				SECTION_ADDRESS			= "ADDRESS";
	public static final String				SECTION_TRAVEL			= "TRAVEL";
	public static final String				SECTION_PRICING			= "PRICING";
	public static final String				SECTION_CAPABILITIES	= "CAPABILITIES";
	public static final String				SECTION_ORGANIZATION	= "ORGANIZATION";

	// PPL extra properties
	@Attribute(required = false)
	private boolean							favorite;
	// 0 means never used on this device. isLastUsedOrFavorite, haveShortcuts and BY_TIME_USED all
	// rely on this.
	@Attribute(required = false)
	private long							lastTimeUsed;
	// Directory id. Together with id it forms the identity that equals compares.
	@Attribute(required = false)
	private String							directory;

	@Attribute(required = false)
	private String							id;
	@Attribute(required = false)
	private String							status;
	@Attribute(required = false)
	private String							top;
	@Attribute(required = false)
	private String							hash;
	@Attribute(required = false)
	private String							popularity;
	@Attribute(required = false)
	private String							settings;

	/**
	 * Indicate whether any tags has been added to this service.
	 */
	public boolean hasAnyTag() {
		// True as soon as one section has at least one tag. False when there are no sections.
		if (sections == null)
			return false;
		for (Section section : sections) {
			if (section.getTags() != null && section.getTags().size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Name of the service.
	 */
	@Element(required = false)
	private String				name;

	/**
	 * Human friendly description.
	 */
	@Element(required = false)
	private String				display;

	/**
	 * Reference to the image file that represents the service/brand in the user interface.
	 */
	@Element(required = false)
	private String				icon;
	/**
	 * Reference to the small image file that represents a smaller version of the service/brand.
	 */
	@Element(required = false)
	private String				smallicon;
	/**
	 * Identifies the brand under which the service is branded.
	 */
	@Element(required = false)
	private String				brand;
	/**
	 * Identifies the segment under which the service is used.
	 */
	@Element(required = false)
	private Segment				segment;
	/**
	 * Geographical location served by the service.
	 */
	@Element(required = false)
	private GeoLocation			geolocation;
	/**
	 * Information on how to connect and what protocol use.
	 */
	@Element(required = false)
	private Connection			connection;
	/**
	 * Company owner of the service.
	 */
	@Element(required = false)
	private Company				company;
	/**
	 * Information about the release.
	 */
	@Element(required = false)
	private Release				release;
	/**
	 * A list of sections describing the service.
	 */
	@ElementList(required = false)
	private Vector<Section>		sections;
	/**
	 * Information about the device.
	 */
	@Element(required = false)
	private Device				device;
	/**
	 * A list of links to other resources related to the service.
	 */
	@ElementList(required = false)
	private Vector<Link>		links;

	// Returns the first section whose type matches case-insensitively. Returns null when sections
	// is absent or none match. Every section must have a non-null type.
	public Section getSection(String sectionType) {
		if (sections != null) {
			for (Section section : sections) {
				if (section.getType().equalsIgnoreCase(sectionType))
					return section;
			}
		}
		return null;
	}

	// Returns the first link whose type matches case-insensitively. Returns null when links is
	// absent or none match. Every link must have a non-null type.
	public Link getLink(String linkType) {
		if (links != null) {
			for (Link link : links) {
				if (link.getType().equalsIgnoreCase(linkType))
					return link;
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getDirectoryId() {
		return directory;
	}

	// Looks the directory id up in the application-wide directory list. Logs and returns null when
	// it is not there.
	public Directory getDirectory() {
		Directory d = ApplicationData.getInstance().getDirectoryList().get(directory);

		if (d == null)
			Log.e(Constants.LOG_TAG, "Service::getDirectory directory not found: " + directory);

		return d;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getPopularity() {
		return popularity;
	}

	public void setPopularity(String popularity) {
		this.popularity = popularity;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	// Never returns null: a missing name yields an empty string.
	public String getName() {
		if (name == null) {
			Log.e(Constants.LOG_TAG, "Service::getDisplay is null returning empty string");
			return "";
		}
		return name;
	}

	// A null name is logged and ignored, keeping the previous value.
	public void setName(String name) {
		if (name == null) {
			Log.e(Constants.LOG_TAG, "Service::setName is null");
			return;
		}

		this.name = name;
	}

	// Never returns null: a missing display yields an empty string.
	public String getDisplay() {
		if (display == null) {
			Log.e(Constants.LOG_TAG, "Service::getDisplay is null returning empty string");
			return "";
		}

		return display;
	}

	// A null display is logged and ignored, keeping the previous value.
	public void setDisplay(String display) {
		if (display == null) {
			Log.e(Constants.LOG_TAG, "Service::setDisplay is null");
			return;
		}

		this.display = display;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSmallicon() {
		return smallicon;
	}

	public void setSmallicon(String smallicon) {
		this.smallicon = smallicon;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public Segment getSegment() {
		return segment;
	}

	public void setSegment(Segment segment) {
		this.segment = segment;
	}

	public GeoLocation getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(GeoLocation geolocation) {
		this.geolocation = geolocation;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public Release getRelease() {
		return release;
	}

	public void setRelease(Release release) {
		this.release = release;
	}

	public Vector<Section> getSections() {
		return sections;
	}

	public void setSections(Vector<Section> sections) {
		this.sections = sections;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Vector<Link> getLinks() {
		return links;
	}

	public void setLinks(Vector<Link> links) {
		this.links = links;
	}

	// ---------------------------------------------------
	// PPL Extra Fields getters and setters
	// ---------------------------------------------------
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Set last time the service was used in the phone.
	 * 
	 * @param lastTimeUsed
	 */
	public void setLastTimeUsed(long lastTimeUsed) {
		this.lastTimeUsed = lastTimeUsed;
	}

	/**
	 * Get last time the service was used in the phone.
	 * 
	 * @return
	 */
	public long getLastTimeUsed() {
		return lastTimeUsed;
	}

	// Two services are equal when id and directory both match exactly, case-sensitively. A service
	// with a null id or directory equals only itself.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		Service other = (Service) obj;
		if (other == null || other.getId() == null || other.getDirectoryId() == null)
			return false;

		if (!other.getId().equals(this.id) || !other.getDirectoryId().equals(this.directory))
			return false;
		return true;
	}

	/**
	 * Comparator for comparing Services according to last time they were used in the Android device.
	 */
	public static Comparator<Service>	BY_TIME_USED	= new Comparator<Service>() {

														/**
														 * Will compare two Service Objects according to last time
														 * they were used in the phone. Most recently used comes first.
														 */
														@Override
														public int compare(Service service, Service anotherService) {
															// Sorts in descending order of lastTimeUsed, so 200
															// comes before 100. Equal times compare as 0.
															if (service.getLastTimeUsed() > anotherService.getLastTimeUsed())
																return -1;
															else if (service.getLastTimeUsed() == anotherService.getLastTimeUsed())
																return 0;
															else
																return 1;
														}
													};

	/**
	 * Check if service is favorite or was last used.
	 * 
	 * @return
	 */
	public boolean isLastUsedOrFavorite() {
		// Any lastTimeUsed above 0 counts as used.
		if (isFavorite() || getLastTimeUsed() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Does nothing; this service is left unchanged.
	 * 
	 * @param service
	 */
	public void update(Service service) {
	}

	@Override
	public String toString() {
		// Uses the field directly, so a missing name prints as "null" here, not as an empty
		// string.
		return ( name + " [dir: " + directory + "] ");
	}
}
