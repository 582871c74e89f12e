package com.ralrolor.eprint.ppl.client.core.networking.multipart;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.parts.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * HTTP entity whose body is produced only by writeTo.
 */
public class MultipartEntity extends AbstractHttpEntity
{
    //
    // Public members
    //
    
    /**
     * DataSentListener - The DataSentListener interface provides the "onDataSent" method for
     * listening for changes in how much data has been sent.
     */
    public static abstract class DataSentListener
    {
        /**
         * Receives the running total of bytes written in the current writeTo call, not the size of
         * each write. It is called on the writing thread.
         */
        public abstract void onDataSent(int amount);
    }

    //
    // Private members
    //
    
    /**
     * The multipart.
     */
    private HttpMultipart multipart;

    /**
     * The content type header.
     */
    private Header contentType;

    /**
     * The content length.
     */
    private long length;

    /**
     * Flag that indicates the multipart is dirty.
     */
    private boolean dirty;
    
    /**
     * Data sent listener 
     */
    private DataSentListener dataSentListener;

    
    //
    // CountableOutputStream - This is an internal class used for keeping track of how much data has been
    // sent. We need to know that for the DataSentListener.
    //
    private class CountableOutputStream extends OutputStream
    {
        private int count;
        private OutputStream out;
        
        public CountableOutputStream(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void close() throws IOException
        {
            this.out.close();
        }

        @Override
        public void flush() throws IOException
        {
            this.out.flush();
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException, IndexOutOfBoundsException
        {
            this.out.write(buffer, offset, count);
            // Counts the requested length, so the listener sees the cumulative byte count after
            // every write.
            setCount(getCount() + count);
        }

        @Override
        public void write(byte[] buffer) throws IOException
        {
            this.out.write(buffer);
            setCount(getCount() + buffer.length);
        }

        @Override
        public void write(int oneByte) throws IOException
        {
            this.out.write(oneByte);
            setCount(getCount() + 1);
        }

        public int getCount()
        {
            return count;
        }

        public void setCount(int count)
        {
            this.count = count;
            if (dataSentListener != null)
                dataSentListener.onDataSent(this.count);
        }
    }

    //
    // Public API
    //
    
    /**
     * Constructor for an HTTP multipart entity.
     * @param charset The multipart encoding character set.
     */
    public MultipartEntity(Charset charset)
    {
        super();
        String boundary = MultipartUtil.generateBoundary();
        // The same boundary string is used in this header and in every frame of the body. It comes
        // from generateBoundary, so it holds only ASCII characters.
        this.contentType = new BasicHeader(MultipartUtil.CONTENT_TYPE, "multipart/form-data; boundary=\"" + boundary + "\"; charset=\"" + charset.name() + "\"");
        this.multipart = new HttpMultipart(boundary);
    }

    /**
     * Add a part to the list.
     * 
     * @param part
     */
    public void addPart(Part part)
    {
        multipart.addPart(part);
        // Only addPart marks the cached length stale. Changes made through a Part's setters after
        // the length was read are not picked up.
        dirty = true;
    }

    /**
     * Get the list of parts.
     * 
     * @return
     */
    public List<Part> getParts()
    {
        return multipart.getParts();
    }

    /**
     * Writes out the multi-part.
     * 
     * @param stream
     * @throws IOException
     */
    @Override
    public void writeTo(OutputStream stream) throws IOException
    {
        // Wrap so we can do a countable output stream so we can get high-fidelity update information
        CountableOutputStream countableOutputStream = new CountableOutputStream(stream);
        // A new wrapper is made per call, so the reported count restarts at 0 on every send,
        // including each repeat of a repeatable entity.
        multipart.writeTo(countableOutputStream);
    }

    @Override
    public Header getContentType()
    {
        return this.contentType;
    }

    @Override
    public long getContentLength()
    {
        // Before the first addPart the length stays 0. The computed value is cached, so parts must
        // not change size afterwards.
        if (dirty)
        {
            length = multipart.getTotalLength();
            dirty = false;
        }
        return length;
    }

    @Override
    public boolean isRepeatable()
    {
        // Any part of unknown length, such as every InputStreamPart, makes the length -1. That
        // turns the entity non-repeatable, streaming and chunked.
        return getContentLength() >= 0;
    }

    @Override
    public boolean isStreaming()
    {
        return !isRepeatable();
    }

    @Override
    public boolean isChunked()
    {
        return !isRepeatable();
    }

    @Override
    public Header getContentEncoding()
    {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException
    {
        return null;
    }

    /**
     * Sets the DataSentListener.
     * @param dataSentListener
     */
    public void setDataSentListener(DataSentListener dataSentListener)
    {
        this.dataSentListener = dataSentListener;
    }

}
