package com.ralrolor.eprint.ppl.client.core.networking.multipart.parts;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.MultipartUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams a file-like part. The field name is also used as the filename.
 */
public class InputStreamPart extends Part
{
    //
    // Private members
    //
    
    /**
     * The input stream.
     */
    private InputStream in;

    /**
     * Stop flag.
     */
    private boolean active;

    /**
     * The stream size.
     */
    private long size;
    
    //
    // Public API
    //
    
    /**
     * Constructor for the InputStreamPart.
     * 
     * @param inputStream The input stream.
     * @param fieldName The field name.
     * @param size The input stream's length.
     */
    public InputStreamPart(String fieldName, long size, InputStream inputStream)
    {
        this(fieldName, size, inputStream, "application/octet-stream");
    }

    /**
     * Constructor for the InputStreamPart.
     * 
     * @param inputStream The input stream.
     * @param fieldName The field name.
     * @param size The input stream's length.
     * @param contentType The mime type
     */
    public InputStreamPart(String fieldName, long size, InputStream inputStream, String contentType)
    {
        super(contentType, MultipartUtil.ENC_BINARY, "form-data; name=\"" + fieldName + "\"; filename=\"" + fieldName + "\"");
        this.in = inputStream;
        this.size = size;
        this.active = true;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
        try
        {
            int len;
            byte[] tmp = new byte[4096];
            // The stop flag is checked only after each read, so abort takes effect at the next
            // 4096-byte chunk, and the chunk just read is not written.
            while ((len = this.in.read(tmp)) != -1 && this.active)
            {
                out.write(tmp, 0, len);
            }
            out.flush();
        }
        finally
        {
            // The input is closed even on failure, so this part can only be written once.
            this.in.close();
        }
    }

    /**
     * Get the stream's size.
     * 
     * @return long
     */
    public long getSize()
    {
        return size;
    }

    /**
     * Abort the transfer.
     */
    @Override
    public void abort()
    {
        this.active = false;
    }

    /**
     * size is not used here. Returning -1 makes the whole entity length unknown and the request
     * chunked.
     */
    @Override
    public long getContentLength()
    {
        // Can't be computed ahead of time!
        return -1;
    }

}
