package com.ralrolor.eprint.ppl.client.core.networking.multipart.parts;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.MultipartUtil;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Part named "parameters" that carries all name-value pairs as one url-encoded string.
 */
public class EncodedParametersPart extends Part
{
    //
    // Private members
    //
    
    /**
     * The content.
     */
    private byte[] content;


    //
    // Public API
    //
    
    /**
     * Constructor for encoded parameters.
     * 
     * @param nameValuePairs The list of name value pairs.
     * @param charset The character set of the parameters.
     */
    public EncodedParametersPart(List<NameValuePair> nameValuePairs, Charset charset) throws UnsupportedEncodingException
    {
        super("application/x-www-form-urlencoded; charset=\"" + charset.name() + "\"", 
                MultipartUtil.ENC_8BIT, "form-data; name=\"parameters\"");

        // Encoded once here, so the exact length is known and the part can be written any number
        // of times.
        content = HttpUtil.encodeParameters(nameValuePairs).getBytes(charset.name());
    }

    /**
     * Write out the parameters.
     * @param out
     * @throws IOException
     */
    @Override
    public void writeTo(OutputStream out) throws IOException
    {
        // The content is in memory, so abort has nothing to stop and is empty.
        InputStream inputStream = new ByteArrayInputStream(content);
        int bytesRead;
        byte[] buf = new byte[256];
        while ((bytesRead = inputStream.read(buf)) != -1)
        {
            out.write(buf, 0, bytesRead);
        }
        out.flush();        
    }

    /**
     * Get the length of the content.
     * @return
     */
    @Override
    public long getContentLength()
    {
        // The length is exact, so this part never forces the entity into chunked mode.
        return content.length;
    }

    /**
     * Abort
     */
    @Override
    public void abort()
    {
    }

}
