package com.ralrolor.eprint.ppl.client.operations.service;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

/**
 * Holds the raw bytes of a service graphic; the reply is an image, so there is no header.
 */
public class ServiceGraphicRetrievalEnvelope extends EnvelopeBase
{
	private byte[] image;


	public byte[] getImage()
	{
		return image;
	}


	public void setImage(byte[] image)
	{
		this.image = image;
	}
}
