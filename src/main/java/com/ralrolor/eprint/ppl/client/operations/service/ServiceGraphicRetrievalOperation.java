/*
 * Fetches an image for one cell of a directory with a bodiless GET to /service/graphic/<directory
 * id>/<cell>. setResponse is overridden so the response bytes are kept as they are. It wraps them
 * in a ServiceGraphicRetrievalEnvelope and stores that, with the HTTP code and headers, in a new
 * result.
 */
package com.ralrolor.eprint.ppl.client.operations.service;

import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ServiceGraphicRetrievalOperation extends OperationBase<ServiceGraphicRetrievalEnvelope>
{
	private String  cell;


	public ServiceGraphicRetrievalOperation(Directory directory, String cell)
	{
		super();

		this.directory = directory;
		this.cell      = cell;
	}


	@Override
	public String getUrl()
	{
		return "/service/graphic/" + directory.getId() + "/" + cell;
	}


	@Override
	public OperationMethod getMethod()
	{
		return OperationMethod.GET;
	}


	@Override
	public void setResponse(int httpCode, Header[] headers, byte[] image)
	{
		// A fresh result is built on each call, replacing any earlier one, so codes and headers
		// from separate responses never mix.
		result = new OperationResult<ServiceGraphicRetrievalEnvelope>();
		result.setHttpCode(httpCode);
		result.setHeaders(headers);

		ServiceGraphicRetrievalEnvelope envelope = new ServiceGraphicRetrievalEnvelope();
		envelope.setImage(image);

		result.setEnvelope(envelope);
	}


	@Override
	public HttpEntity getRequestEntity()
	{
		return null;
	}
}
