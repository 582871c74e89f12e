package com.ralrolor.eprint.ppl.client.core.networking.multipart.parts;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Part - The A Part class represents a part of a multipart and has a content type and content.
 * This class is an abstract base class for creating parts. Classes that subclass from this one
 * can actually represent other types of data sources.
 */
public abstract class Part
{
    //
    // Private members
    //
    
    /**
     * The content type.
     */
    private String contentType;

    /**
     * The content transfer encoding.
     */
    private String contentTransferEncoding;

    /**
     * The content disposition.
     */
    private String contentDisposition;


    //
    // Public API
    //
    
    /**
     * Constructor.
     */
    public Part(String contentType, String contentTransferEncoding, String contentDisposition)
    {
        // Only the content type is checked. Transfer encoding and disposition may be null, in
        // which case the header value is written as "null". setContentType does not repeat this
        // check.
        if (contentType == null || contentType.equals(""))
            throw new InvalidParameterException("Invalid content type.");

        this.contentType = contentType;
        this.contentTransferEncoding = contentTransferEncoding;
        // Subclasses must return -1 from getContentLength when the size is unknown. One such part
        // makes the whole multipart length -1.
        this.contentDisposition = contentDisposition;
    }

    /**
     * Get the content type.
     * 
     * @return
     */
    public String getContentType()
    {
        return this.contentType;
    }

    /**
     * Set the content type.
     * 
     * @param contentType
     */
    public void setContentType(String contentType)
    {
        // Changes here are not seen by a cached entity length, so set headers before the length is
        // first read.
        this.contentType = contentType;
    }

    /**
     * Get the content disposition.
     * 
     * @return
     */
    public String getContentDisposition()
    {
        return this.contentDisposition;
    }

    /**
     * Set the content disposition.
     * 
     * @param contentDisposition
     */
    public void setContentDisposition(String contentDisposition)
    {
        this.contentDisposition = contentDisposition;
    }

    /**
     * Set the content transfer encoding.
     * @param contentTransferEncoding
     */
    public void setContentTransferEncoding(String contentTransferEncoding)
    {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    /**
     * @return Returns the content transfer encoding.
     */
    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    /**
     * Write to the stream.
     * 
     * @param out
     * @throws IOException
     */
    public abstract void writeTo(OutputStream out) throws IOException;

    /**
     * The number of bytes in the part. Return -1 if it can't be computed.
     * 
     * @return
     */
    public abstract long getContentLength();

    /**
     * Abort the part.
     */
    public abstract void abort();

}
