/*
 * Builds a bodiless GET that searches for one service by id within a directory, at
 * /service/search/<directory id>/<service id>. The service id is fixed at construction and used in
 * the URL. setService only sets the inherited service field and does not change the URL.
 */
package com.ralrolor.eprint.ppl.client.operations.service;

import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;

import org.apache.http.HttpEntity;

public class ServiceRetrievalOperation extends OperationBase<ServiceRetrievalEnvelope>
{
	private String serviceId;


	public ServiceRetrievalOperation(Directory directory, String serviceId)
	{
		this.directory = directory;
		this.serviceId = serviceId;
	}


	@Override
	public String getUrl()
	{
		return "/service/search/" + directory.getId() + "/" + serviceId;
	}


	@Override
	public OperationMethod getMethod()
	{
		return OperationMethod.GET;
	}


	public void setService(Service service)
	{
		this.service = service;
	}


	public Service getService()
	{
		return service;
	}


	@Override
	public Directory getDirectory()
	{
		return directory;
	}


	@Override
	public HttpEntity getRequestEntity()
	{
		return null;
	}
}
