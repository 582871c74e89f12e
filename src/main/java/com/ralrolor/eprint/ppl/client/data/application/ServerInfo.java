/*
 * Describes one server account (its type, base URL, token, user and activation state). The Simple
 * framework reads and writes it as XML, and type is the only required element. Besides the
 * accessors, resetAccount returns the account to an unactivated state. It wipes the credentials on
 * this object, then removes the matching jobs, services and directories from the shared
 * ApplicationData lists.
 */
package com.ralrolor.eprint.ppl.client.data.application;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.job.JobList;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ServerInfo
{
	/**
	 * These are the activation states kept in activationStatus. NONE stays in place for a new
	 * object or for deserialized XML that lacks the element.
	 */
	public static final int ACTIVATION_STATUS_NONE		= -1;
	public static final int ACTIVATION_STATUS_EXPIRED	= -2;
	public static final int ACTIVATION_STATUS_NOK		= 0;
	public static final int ACTIVATION_STATUS_OK		= 1;

	@Element(required = false)
	private String userTag;

	@Element(required = false)
	private String userEmail;

	@Element
	private String type;

	@Element(required = false)
	private String baseURL;

	@Element(required = false)
	private String token;

	@Element(required = false)
	private int activationStatus = ACTIVATION_STATUS_NONE;

	@Element(required = false)
	private float apiVersion;

	@Element(required = false)
	private boolean displayEULA;

	/**
	 * @return the userTag
	 */
	public String getUserTag()
	{
		return userTag;
	}

	/**
	 * @param userTag the userTag to set
	 */
	public void setUserTag(String userTag)
	{
		this.userTag = userTag;
	}

	/**
	 * @return the server type
	 */
	public String getType()
	{
		// When type is unset this logs an error but still returns null. resetAccount calls
		// equalsIgnoreCase on the result.
		if(type == null)
		{
			Log.e(Constants.LOG_TAG, "ServerInfo:getType serverType is null");
		}
		return type;
	}

	/**
	 * @param type the server type to set
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return the baseURL
	 */
	public String getBaseURL()
	{
		return baseURL;
	}

	/**
	 * @param baseURL the baseURL to set
	 */
	public void setBaseURL(String baseURL)
	{
		this.baseURL = baseURL;
	}

	/**
	 * @return the displayEULA
	 */
	public boolean shouldDisplayEULA()
	{
		return displayEULA;
	}

	/**
	 * @param displayEULA the displayEULA to set
	 */
	public void setDisplayEULA(boolean displayEULA)
	{
		this.displayEULA = displayEULA;
	}

	/**
	 * @return the activationStatus
	 */
	public int getActivationStatus()
	{
		return activationStatus;
	}

	/**
	 * @param activationStatus the activationStatus to set
	 */
	public void setActivationStatus(int activationStatus)
	{
		this.activationStatus = activationStatus;
	}

	public void setUserEmail(String userEmail)
	{
		this.userEmail = userEmail;
	}

	public String getUserEmail()
	{
		return userEmail;
	}

	public void resetAccount()
	{
		Log.d(Constants.LOG_TAG, "ServerInfo::resetAccount " + type);
		// Credentials are cleared first, so they are wiped even when the application settings are
		// unavailable and the rest of the reset is skipped.
		setActivationStatus(ServerInfo.ACTIVATION_STATUS_NONE);
		setUserTag(null);
		setUserEmail(null);
		setToken(null);

		ApplicationSettings settings = ApplicationData.getInstance().getApplicationSettings();
		if(settings != null)
		{
			// ENTERPRISE accounts also lose their base URL and the enterprise button. PPL and
			// PARTNER both turn off the PPL button and keep their base URL. Any other type changes
			// no button.
			if(getType().equalsIgnoreCase(Directory.TYPE_ENTERPRISE))
			{
				setBaseURL(null);
				settings.setButtonEnableEnterprise(false);
			}
			else if(getType().equalsIgnoreCase(Directory.TYPE_PPL) || getType().equalsIgnoreCase(Directory.TYPE_PARTNER))
			{
				settings.setButtonEnablePPL(false);
			}

			if(ApplicationData.getInstance() != null)
			{
				// The whole hidden-jobs collection is emptied before the removals that are limited
				// to this type.
				settings.getJobsHide().clear();

				JobList jobList					= ApplicationData.getInstance().getJobList();
				ServiceList serviceList			= ApplicationData.getInstance().getServiceList();
				DirectoryList directoryList		= ApplicationData.getInstance().getDirectoryList();

				if(jobList != null)
				{
					// Each shared list drops its entries for this type.
					// DirectoryList.removeDirectoriesFromDirectoryType maps PPL to PARTNER
					// directories.
					jobList.removeJobsFromDirectoryType(getType());
				}
				if(serviceList != null)
				{
					serviceList.removeServicesFromDirectoryType(getType());
				}
				if(directoryList != null)
				{
					directoryList.removeDirectoriesFromDirectoryType(getType());
				}
			}
			else
			{
				Log.e(Constants.LOG_TAG, "ServerInfo.resetAccount() ERROR ApplicationData.getInstance() is null!");
			}
		}
	}

	/**
	 * @return the token
	 */
	public String getToken()
	{
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token)
	{
		this.token = token;
	}

	@Override
	public String toString()
	{
		return "type:" + getType() + " displayEULA:" + displayEULA + " ActivationStatus "+ getActivationStatus() + " baseUrl:" + getBaseURL() + " token:" + getToken();
	}

	public float getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(float apiVersion)
	{
		this.apiVersion = apiVersion;
	}
}
