package com.ralrolor.eprint.ppl.client.core.networking.multipart.parts;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.MultipartUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Plain-text form field. The value is encoded once at construction, so its length is exact.
 */
public class StringPart extends Part
{
    //
    // Private members
    //
    
    /**
     * The string content.
     */
    private byte[] content;

    //
    // Public API
    //
    
    /**
     * Constructor for the StringPart class.
     * 
     * @param value The string data.
     * @param name The name of the field.
     * @param charset The character set of the data.
     */
    public StringPart(String name, String value, Charset charset) throws UnsupportedEncodingException
    {
        // A null value throws when it is encoded below. The name is inserted between quotes as
        // given.
        super("text/plain; charset=\"" + charset.name() + "\"", 
                MultipartUtil.ENC_8BIT, "form-data; name=\"" + name + "\"");
        
        // Set the content
        content = value.getBytes(charset.name());
    }

    /**
     * Write out the string part.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // Read bytes from the input stream into the output stream
        InputStream inputStream = new ByteArrayInputStream(content);
        int bytesRead;
        byte[] buf = new byte[256];
        // Copies from memory in 256-byte chunks. Abort has nothing to stop, so it is empty.
        while ((bytesRead = inputStream.read(buf)) != -1)
        {
            out.write(buf, 0, bytesRead);
        }
        out.flush();
    }

    /**
     * Get the content length.
     * 
     * @return
     */
    public long getContentLength()
    {
        return content.length;
    }

    /**
     * Abort the part.
     */
    public void abort()
    {
    }

}
