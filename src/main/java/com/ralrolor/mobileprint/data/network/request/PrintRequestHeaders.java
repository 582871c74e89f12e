package com.ralrolor.mobileprint.data.network.request;

import java.util.HashMap;

/**
 * Headers that describe an uploaded print file; the file itself is the raw request body. Sent as
 * a header map, so each value is a string.
 */
public class PrintRequestHeaders extends HashMap<String, String> {
    public static final String FILE_NAME = "File-Name";
    public static final String FILE_TYPE = "File-Type";
    public static final String FILE_SIZE = "File-Size";

    /**
     * The name is expected percent-encoded, as headers carry ASCII only.
     */
    public PrintRequestHeaders(String fileName, String fileType, long fileSize) {
        put(FILE_NAME, fileName);
        put(FILE_TYPE, fileType);
        put(FILE_SIZE, String.valueOf(fileSize));
    }
}
