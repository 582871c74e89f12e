/*
 * Builds a bodiless GET to /sync/ for a server, naming the services to sync and optionally a
 * position. getUrl writes the services parameter by hand. It then appends encoded latitude and
 * longitude parameters, choosing the separator by whether a query string already exists.
 */
package com.ralrolor.eprint.ppl.client.operations.sync;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SyncOperation extends OperationBase<SyncEnvelope>
{
	private String latitude;
	private String longitude;

	private ArrayList<Service> services;


	public SyncOperation(ServerInfo serverInfo, ArrayList<Service> services)
	{
		this.serverInfo = serverInfo;
		this.services   = services;
	}


	@Override
	public OperationMethod getMethod()
	{
		return OperationMethod.GET;
	}


	@Override
	public String getUrl()
	{
		StringBuffer sb = new StringBuffer("/sync/");

		if (services != null && services.size() > 0)
		{
			sb.append("?services=");
			// Each service is written as its directory id, a hyphen and its service id,
			// comma-separated and not URL-encoded. For services A in directory 3 and B in
			// directory 5 this gives ?services=3-A,5-B.
			sb.append(services.get(0).getDirectoryId() + "-" + services.get(0).getId());

			for (int i = 1; i < services.size(); i++)
			{
				sb.append(',');
				sb.append(services.get(i).getDirectoryId() + "-" + services.get(i).getId());
			}
		}

		// A null or empty services list adds no services parameter. With services and latitude 1.5
		// the URL is /sync/?services=3-A&latitude=1.5, and with no services it is
		// /sync/?latitude=1.5.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (latitude != null)
			params.add(new BasicNameValuePair("latitude", latitude));

		if (getLongitude() != null)
			params.add(new BasicNameValuePair("longitude", getLongitude()));

		// join to an existing query string with '&'
		if (params.size() > 0)
			sb.append((sb.indexOf("?") >= 0 ? "&" : "?") + HttpUtil.encodeParameters(params));

		return sb.toString();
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
