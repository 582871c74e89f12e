package com.ralrolor.eprint.ppl.client.core.networking.multipart;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.parts.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Builds the multipart body. Each part is framed as "--boundary", its three headers, a blank line,
 * the content and a CRLF. The body ends with "--boundary--".
 */
public class HttpMultipart
{
    //
    // Private members
    //
    
    /**
     * The boundary string.
     */
    private String boundary;

    /**
     * A list of the multipart parts.
     */
    private List<Part> parts;

    
    /**
     * Public API
     */
    
    /**
     * Constructor
     * 
     * @param boundary
     */
    public HttpMultipart(String boundary)
    {
        this.boundary = boundary;
        this.parts = new ArrayList<Part>();
    }

    /**
     * Add a part to the list.
     * 
     * @param part
     */
    public void addPart(Part part)
    {
        if (part == null)
            throw new IllegalArgumentException();
        this.parts.add(part);
    }

    /**
     * Get the list of parts.
     * 
     * @return
     */
    public List<Part> getParts()
    {
        return this.parts;
    }
    
    /**
     * Write out a byte array.
     * @param b
     * @param out
     * @throws IOException
     */
    private void writeBytes(ByteArrayBuffer b, OutputStream out) throws IOException
    {
        out.write(b.buffer(), 0, b.length());
    }
    
    /**
     * With toOutput false only the framing is written. getTotalLength uses this to measure the
     * framing without consuming part contents.
     */
    private void doWriteTo(OutputStream out, boolean toOutput) throws IOException
    {
        ByteArrayBuffer boundaryBytes = MultipartUtil.encode(MultipartUtil.DEFAULT_CHARSET, boundary);

        for (int i = 0, size = parts.size(); i < size; i++) 
        {
            // Boundary starts with "--"
            writeBytes(MultipartUtil.TWO_DASHES, out);
            writeBytes(boundaryBytes, out);
            writeBytes(MultipartUtil.CR_LF, out);

            Part part = parts.get(i);
            String contentDisposition = part.getContentDisposition();
            String contentType = part.getContentType();
            String contentTransferEncoding = part.getContentTransferEncoding();

            // Header values are concatenated as they are; a null value comes out as the text
            // "null".
            ByteArrayBuffer headers = MultipartUtil.encode(MultipartUtil.DEFAULT_CHARSET, MultipartUtil.CONTENT_DISPOSITION + ": " + contentDisposition + "\r\n" + MultipartUtil.CONTENT_TYPE + ": " + contentType + "\r\n" + MultipartUtil.CONTENT_TRANSFER_ENCODING + ": " + contentTransferEncoding);
            writeBytes(headers, out);
            writeBytes(MultipartUtil.CR_LF, out);
            
            // Together with the CRLF above, this forms the blank line that separates headers from
            // content.
            writeBytes(MultipartUtil.CR_LF, out);
            if (toOutput)
            {
                part.writeTo(out);
            }
            
            writeBytes(MultipartUtil.CR_LF, out);
        }

        // Closing boundary also ends with "--"
        writeBytes(MultipartUtil.TWO_DASHES, out);
        writeBytes(boundaryBytes, out);
        writeBytes(MultipartUtil.TWO_DASHES, out);
        writeBytes(MultipartUtil.CR_LF, out);
    }

    /**
     * Writes the multipart body, including the part contents.
     * 
     * @param out
     * @throws IOException
     */
    public void writeTo(OutputStream out) throws IOException
    {
        doWriteTo(out, true);        
    }

    /**
     * Computes the length of the multipart data.
     * 
     * @return
     */
    public long getTotalLength()
    {
        // Example with one byte per ASCII character, a 30-character boundary and one part whose
        // headers encode to H bytes and content to C bytes: 34 + H + 4 + C + 2 + 36 = 76 + H + C.
        long contentLen = 0;
        for (Part part : this.parts)
        {
            long len = part.getContentLength();
            // One part of unknown length makes the whole body length unknown.
            if (len == -1)
                return -1;
            contentLen += len;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            doWriteTo(out, false);
            byte[] extra = out.toByteArray();
            return contentLen + extra.length;
        }
        catch (IOException e)
        {
            // should never happen
            return -1;
        }
    }

}
