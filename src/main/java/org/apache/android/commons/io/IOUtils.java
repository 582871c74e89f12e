package org.apache.android.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. copy is the same copy as CopyUtils' and hands on to it.
 */
public class IOUtils {

    /**
     * Copies until the end of input and returns the bytes copied; neither stream is closed.
     */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        return CopyUtils.copy(input, output);
    }
}
