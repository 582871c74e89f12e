/*
 * Models one print directory read from XML: its identity attributes, display data, and a list of
 * typed capabilities whose text content drives upload rules. The capability helpers find entries
 * by type name through getCapabilityByType and turn their content into file-type lists, limits and
 * a settings bitmask. isFileSupported combines the exclude list and the supported list to judge a
 * single file. getGraphic builds image URLs from the ServerInfo that ApplicationData holds for
 * this directory's type. The premium attribute is decoded as a bit set and tested against
 * PremiumAttr.
 */
package com.ralrolor.eprint.ppl.client.data.directory;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.model.Account;
import com.ralrolor.eprint.ppl.client.data.directory.model.Capability;
import com.ralrolor.eprint.ppl.client.data.directory.model.Disclaimers;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.settings.model.PrintOptions;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(attributes = {"version","premium", "id", "type"}, elements = {"name", "icon", "capabilities", "accounts", "disclaimers", "messages"})
public class Directory
{
	// TYPE_EPRINT and TYPE_ENTERPRISE hold the same string, so comparing against either one
	// matches the same directories.
	public static final String TYPE_ALL				= "ALL";
	public static final String TYPE_EPRINT			= "ENTERPRISE";
	public static final String TYPE_PARTNER			= "PARTNER";
	public static final String TYPE_PPL				= "PPL";
	public static final String TYPE_ENTERPRISE		= "ENTERPRISE";

	// Each constant is a single bit within the premium code. Bit 0x01 has no constant.
	public enum PremiumAttr
	{
		PREMIUM_ACCELERATOR_ENABLED(0x02),
		PREMIUM_1ST_PLACE_ON_SEARCH(0x04),
		PREMIUM_2ND_PLACE_ON_SEARCH(0x08),
		PREMIUM_3RD_PLACE_ON_SEARCH(0x10),
		PREMIUM_DISPLAY_ON_SEARCH_FILTER(0x20),
		PREMIUM_SHOW_PARTNER_ICON(0x40),
		PREMIUM_DISPLAY_BRANDING(0x80);

		private int mValue;

		PremiumAttr(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	@Attribute
	private String id;

	@Attribute
	private String type;

	@Attribute (required = false)
	private String premium;

	@Attribute
	private String version;

	@Element(required = false)
	private Service service;

	@Element(required = false)
	private String name;

	@Element(required = false)
	private String icon;

	@ElementList (required = false)
	private Vector<Capability> capabilities;

	@ElementList (required = false)
	private Vector<Account> accounts;

	@Element(required = false)
	private Disclaimers disclaimers;

	@ElementList(entry="message", required = false)
	private Vector<String> messages;

	@Element(required = false)
	private PrintOptions printOptions;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	// A missing or non-numeric premium attribute counts as 0, which makes every PremiumAttr test
	// false.
	private int getPremium() {
		if(this.premium != null) {
			try {
				return Integer.parseInt(this.premium);
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "Premium code is not a valid integer. " + e.getMessage());
			}
		}
		return 0;
	}

	public boolean isAttrPremium(PremiumAttr attr)
	{
		int premiumCode = this.getPremium();
		int attrCode = attr.getValue();

		// Every bit of attr must be set. Example: premium "6" is 0x06, so
		// PREMIUM_ACCELERATOR_ENABLED (0x02) and PREMIUM_1ST_PLACE_ON_SEARCH (0x04) are true while
		// PREMIUM_2ND_PLACE_ON_SEARCH (0x08) is false.
		if((premiumCode & attrCode) == attrCode)
			return true;

		return false;
	}

	public void setPremium(String premium) {
		this.premium = premium;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIcon()
	{
		// Only ALL and PPL directories get a default. The drawable id is stored in the field as a
		// decimal string, so later calls return the cached value. Other types without an icon stay
		// null.
		if(icon == null && type != null)
		{
			if(type.equalsIgnoreCase(Directory.TYPE_ALL))
			{
				icon = Integer.toString(R.drawable.services_all);
			}
			else if(type.equalsIgnoreCase(Directory.TYPE_PPL))
			{
				icon = Integer.toString(R.drawable.list_icon);
			}

		}
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public Vector<Capability> getCapabilities()
	{
		return capabilities;
	}

	public void setCapabilities(Vector<Capability> capabilities)
	{
		this.capabilities = capabilities;
	}

	public Capability getCapabilityByType(String type)
	{
		if(this.capabilities != null)
		{
			Iterator<Capability> it = this.capabilities.iterator();
			while(it.hasNext())
			{
				Capability capability = it.next();
				// Matching ignores case and returns the first capability of that type. With no
				// capabilities the result is null.
				if(capability.getType().equalsIgnoreCase(type))
				{
					return capability;
				}
			}
		}
		return null;
	}

	public Vector<Account> getAccounts()
	{
		return accounts;
	}

	public void setAccounts(Vector<Account> accounts)
	{
		this.accounts = accounts;
	}

	public Disclaimers getDisclaimers()
	{
		return disclaimers;
	}

	public void setDisclaimers(Disclaimers disclaimers)
	{
		this.disclaimers = disclaimers;
	}

	public Vector<String> getMessages()
	{
		return messages;
	}

	public void setMessages(Vector<String> messages)
	{
		this.messages = messages;
	}

	// This overload takes a Directory, so a call whose argument is typed Directory, as in
	// DirectoryList, picks it over Object.equals. Type and id are compared case-sensitively.
	public boolean equals(Directory directory)
	{		
		return directory.getType().equals(type) && directory.getId().equals(id);
	}

	public String[] getExcludeFileTypesBeforeSubmission()
	{		
		Capability capability = this.getCapabilityByType("ExcludeFileTypesBeforeSubmission");
		if(capability != null)
		{
			String discovery = capability.getContent();
			if(discovery != null)
			{
				// Example: content " .pdf, doc ,.TXT" becomes ["pdf", "doc", "TXT"]. Only one
				// leading dot is removed, and empty entries stay in the array.
				String[] discoveryTypes = discovery.split(",");
				for(int i = 0; i < discoveryTypes.length; i++)
				{
					discoveryTypes[i] = discoveryTypes[i].trim();
					if(discoveryTypes[i].length() > 0 && discoveryTypes[i].charAt(0) == '.')
					{
						discoveryTypes[i] = discoveryTypes[i].substring(1);
					}					
				}
				return discoveryTypes;				
			}
		}
		return null;

	}

	public String[] getFileTypesSupported()
	{		
		Capability capability = this.getCapabilityByType("FileTypesSupported");
		if(capability != null)
		{
			String discovery = capability.getContent();
			if(discovery != null)
			{
				// Parsed the same way as the exclude list. A "*" entry is kept as it is, and
				// isFileSupported treats it as matching any extension.
				String[] discoveryTypes = discovery.split(",");
				for(int i = 0; i < discoveryTypes.length; i++)
				{
					discoveryTypes[i] = discoveryTypes[i].trim();
					if(discoveryTypes[i].length() > 0 && discoveryTypes[i].charAt(0) == '.')
					{
						discoveryTypes[i] = discoveryTypes[i].substring(1);
					}					
				}
				return discoveryTypes;				
			}
		}
		
		Log.d(Constants.LOG_TAG, "Directory::getFileTypesSupported: is NULL");
		return null;
	}

	public String getGraphic(String graphicID)
	{		
		StringBuffer buffer = new StringBuffer();
		ServerInfo serverInfo = null;
		// PARTNER directories borrow the PPL server's base URL. Example: base URL B, id 42 and
		// graphicID "logo" give B + "/service/graphic/42/logo". With no ServerInfo for the type
		// the result is an empty string.
		if(this.getType().equalsIgnoreCase(Directory.TYPE_PARTNER))
		{
			serverInfo = ApplicationData.getInstance().getServerInfoByType(Directory.TYPE_PPL);
		}
		else
		{
			serverInfo = ApplicationData.getInstance().getServerInfoByType(this.getType());
		}
		if(serverInfo != null)
		{
			String baseURL = serverInfo.getBaseURL();
			buffer.append(baseURL);
			buffer.append("/service/graphic/");
			buffer.append(this.getId());
			buffer.append("/");
			buffer.append(graphicID);
		}
		return buffer.toString();
	}

	public boolean isFileSupported(String filePathOrName)
	{
		if(filePathOrName == null || filePathOrName.length() < 1) Log.e(Constants.LOG_TAG, "Directory::isFileSupported path is null");
		String fileName = Util.getFileName(filePathOrName);
		String extension = Util.getExtension(fileName);
		extension = extension == null ? "" : extension;
		extension = extension.trim();
		
		// Exclusions are checked first, so an extension found in both lists is rejected.
		String[] excludeTypesBeforeSubmission = this.getExcludeFileTypesBeforeSubmission();
		if(excludeTypesBeforeSubmission != null)
		{
			for(String type : excludeTypesBeforeSubmission)
			{
				if(type.length() > 0 && extension.equalsIgnoreCase(type))
				{
					return false;
				}
			}
		}
		
		String[] fileTypesSupported = this.getFileTypesSupported();
		// A supported list with no matching entry rejects the file. Only when the
		// FileTypesSupported capability is missing is every extension that is not excluded
		// accepted.
		if(fileTypesSupported != null)
		{
			for(String type : fileTypesSupported)
			{
				type = type.trim();
				if((type.length() > 0 && extension.equalsIgnoreCase(type)) || type.equalsIgnoreCase("*"))
				{
					return true;
				}
			}
			return false;
		}
		return true;		
	}

	public int getJobMaximumFiles()
	{
		// There are three outcomes. With no capability the result is 100. Content that parses
		// gives that number. Empty or non-numeric content gives 0, because maxFiles is reset
		// before parsing.
		int maxFiles = 100;
		Capability capability = this.getCapabilityByType("JobMaximumFiles");
		if(capability != null)
		{
			maxFiles = 0;
			String content = capability.getContent();
			if(content != null && content.length() > 0)
			{
				try
				{
					maxFiles = Integer.parseInt(content);
					return maxFiles;
				}
				catch(Exception ex)
				{
					Log.e(Constants.LOG_TAG, "Directory::getJobMaximumFiles could not parse int + " + ex.getMessage());
				}
			}
		}
		else 
		{
			Log.d(Constants.LOG_TAG, "Directory::getJobMaximumFiles no max defined, returninng: " + maxFiles);
		}		
		
		return maxFiles;
	}

	public int getJobMaximumFileSize()
	{
		// Returns 0 when the capability is absent or empty, or when its content is not an integer.
		int maxfileSize = 0;
		Capability capability = this.getCapabilityByType("JobMaximumFileSize");
		if(capability != null)
		{
			String content = capability.getContent();
			if(content != null && content.length() > 0)
			{
				try
				{
					maxfileSize = Integer.parseInt(content);
				}
				catch(Exception ex)
				{
					Log.e(Constants.LOG_TAG, "Directory:getJobMaximumFileSize " + ex.getMessage());
				}
			}
		}
		Log.d(Constants.LOG_TAG, "Directory:getJobMaximumFileSize " + maxfileSize);
		return maxfileSize;
	}

	public int getJobSettingsBitmask()
	{
		Capability capability = this.getCapabilityByType("JobSettings");
		if(capability != null)
		{
			// Unlike the other limits, null or non-numeric content is not caught here, so the
			// NumberFormatException reaches the caller.
			return Integer.parseInt(capability.getContent());
		}
		return 0;
	}

	/**
	 * @return the service
	 */
	public Service getService()
	{
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(Service service)
	{
		this.service = service;
	}

	/**
	 * @return the printOptions
	 */
	public PrintOptions getPrintOptions()
	{
		return printOptions;
	}

	/**
	 * @param printOptions the printOptions to set
	 */
	public void setPrintOptions(PrintOptions printOptions)
	{
		this.printOptions = printOptions;
	}
}
