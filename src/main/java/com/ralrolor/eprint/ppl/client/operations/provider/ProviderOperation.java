/*
 * Builds a bodiless GET that lists directories for a server, optionally filtered by position. The
 * constructor stores the ServerInfo and calls setEnableUseUserTag(false) before any request is
 * built. Latitude and longitude are plain strings that are passed through as query parameters when
 * set.
 */
package com.ralrolor.eprint.ppl.client.operations.provider;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProviderOperation extends OperationBase<ProviderEnvelope>
{
	private String latitude;
	private String longitude;


	public ProviderOperation(ServerInfo serverInfo)
	{
		this.serverInfo = serverInfo;
		setEnableUseUserTag (false);
	}


	@Override
	public OperationMethod getMethod()
	{
		return OperationMethod.GET;
	}


	@Override
	public String getUrl()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (latitude != null)
			params.add(new BasicNameValuePair("latitude", latitude));

		if (longitude != null)
			params.add(new BasicNameValuePair("longitude", longitude));

		// Each coordinate is added only when non-null. With only latitude set the URL is
		// /directory/?latitude=<value>, and with neither set it is /directory/ with no question
		// mark.
		return params.size() > 0 ? "/directory/?" + HttpUtil.encodeParameters(params) : "/directory/";
	}


	@Override
	public ServerInfo getServerInfo()
	{
		return serverInfo;
	}


	public String getLatitude()
	{
		return latitude;
	}


	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}


	public String getLongitude()
	{
		return longitude;
	}


	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}


	@Override
	public HttpEntity getRequestEntity()
	{
		return null;
	}
}
