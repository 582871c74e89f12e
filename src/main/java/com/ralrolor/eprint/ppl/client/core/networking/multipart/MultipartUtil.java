package com.ralrolor.eprint.ppl.client.core.networking.multipart;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;

public class MultipartUtil
{
    /**
     * Must stay declared before CR_LF and TWO_DASHES. Static fields initialize in order, and
     * encode would otherwise receive null.
     */
    public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    /** The carriage return/line feed combination. */
    public static final ByteArrayBuffer CR_LF = encode(DEFAULT_CHARSET, "\r\n");
    /** The double-dash used for boundaries. */
    public static final ByteArrayBuffer TWO_DASHES = encode(DEFAULT_CHARSET, "--");
    /** 8bit transfer encoding. */
    public static final String ENC_8BIT = "8bit";
    /** binary transfer encoding. */
    public static final String ENC_BINARY = "binary";
    /** base64 transfer encoding. */
    public static final String ENC_BASE64 = "base64";
    /**
     * Used for random boundary creation.
     */
    private static final char[] MULTIPART_CHARS = "-_123457890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

 
    /**
     * Encodes a string into a byte buffer with the given character set.
     * 
     * @param charset
     * @param content
     * @return
     */
    public static ByteArrayBuffer encode(Charset charset, String content)
    {
        ByteBuffer bbuf = charset.encode(CharBuffer.wrap(content));
        ByteArrayBuffer bab = new ByteArrayBuffer(bbuf.remaining());
        // The backing array can be larger than the encoded text, so only the range from position
        // for remaining bytes is copied.
        bab.append(bbuf.array(), bbuf.position(), bbuf.remaining());
        return bab;
    }

    /**
     * Generates a random boundary for the multi-part.
     *
     * @return a multi-part boundary.
     */
    public static String generateBoundary() 
    {
        // Each call gives a new boundary. A body must be written with the same one that was put in
        // its header.
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        int count = rnd.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) 
        {
            sb.append(MULTIPART_CHARS[rnd.nextInt(MULTIPART_CHARS.length)]);
        }
        return sb.toString();
    }

}
