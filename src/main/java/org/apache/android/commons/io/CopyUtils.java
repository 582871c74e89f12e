/*
 * Copies data between byte arrays, strings, byte streams and character streams. Most overloads
 * lead into one of two buffered loops, InputStream to OutputStream or Reader to Writer, using
 * InputStreamReader to turn bytes into chars and OutputStreamWriter to turn chars into bytes. The
 * given streams are not closed. The overloads that wrap an OutputStream flush their writer so the
 * converted text reaches it.
 */
package org.apache.android.commons.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

@SuppressWarnings("unused")
public class CopyUtils {
    
    public static void copy(
            final byte[] input
            ,final OutputStream output ) throws IOException {
        OutputStream out = output;
        out.write(input);
    }

    public static void copy(
            final byte[] input
            ,final Writer output ) throws IOException {
        // Bytes are decoded with the platform default charset through the InputStream-to-Writer
        // overload.
        InputStream in = new ByteArrayInputStream(input);
        copy(in, output);
    }

    public static void copy(
            final byte[] input
            ,final Writer output
            ,final String encoding ) throws IOException {
        InputStream in = new ByteArrayInputStream(input);
        copy(in, output, encoding);
    }

    /**
     * Reads 4096-byte chunks until read returns -1 and returns the number of bytes copied. The
     * count is an int, so it wraps negative past Integer.MAX_VALUE bytes.
     */
    public static int copy(
            final InputStream input
            ,final OutputStream output ) throws IOException {
        InputStream in = input;
        OutputStream out = output;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count = 0;
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Uses the same loop as the byte version, counting chars instead of bytes.
     */
    public static int copy(
            final Reader input
            ,final Writer output ) throws IOException {
        Reader in = input;
        Writer out = output;
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        int count = 0;
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void copy(
            final InputStream input
            ,final Writer output ) throws IOException {
        InputStreamReader in = new InputStreamReader(input);
        copy(in, output);
    }

    public static void copy(
            final InputStream input
            ,final Writer output
            ,final String encoding ) throws IOException {
        InputStream in = input;
        // An unknown encoding name throws UnsupportedEncodingException, an IOException, before
        // anything is read.
        InputStreamReader inr = new InputStreamReader(in, encoding);
        copy(inr, output);
    }

    public static void copy(
            final Reader input
            ,final OutputStream output ) throws IOException {

        // The flush is needed because OutputStreamWriter buffers encoded bytes and is never closed
        // here; without it, the end of the text could stay unwritten.
        OutputStreamWriter out = new OutputStreamWriter(output);
        copy(input, out);
        out.flush();
    }

    public static void copy(
            final String input
            ,final OutputStream output ) throws IOException {

        StringReader in = new StringReader(input);
        OutputStreamWriter out = new OutputStreamWriter(output);
        copy(in, out);
        out.flush();
    }


    public static void copy(
            final String input
            ,final Writer output ) throws IOException {

        output.write(input);
    }

    /**
     * The default buffer size to use.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;



}
