package com.ralrolor.mobileprint.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The file types the print portal accepts, by extension (without the dot), with the MIME type an
 * upload declares for each.
 */
public class SupportedFileTypesUtil {
    private static final Map<String, String> FILE_TYPES = new HashMap<>();

    static {
        FILE_TYPES.put("pdf", "application/pdf");
        FILE_TYPES.put("txt", "text/plain");
        FILE_TYPES.put("rtf", "application/rtf");
        FILE_TYPES.put("doc", "application/msword");
        FILE_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        FILE_TYPES.put("xls", "application/vnd.ms-excel");
        FILE_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        FILE_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        FILE_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        FILE_TYPES.put("jpg", "image/jpeg");
        FILE_TYPES.put("jpeg", "image/jpeg");
        FILE_TYPES.put("png", "image/png");
        FILE_TYPES.put("gif", "image/gif");
        FILE_TYPES.put("bmp", "image/bmp");
        FILE_TYPES.put("tif", "image/tiff");
        FILE_TYPES.put("tiff", "image/tiff");
        // A mail body is exported as HTML, which the portal renders.
        FILE_TYPES.put("html", "text/html");
    }

    /**
     * Case does not matter: "PDF" and "pdf" are both supported. null is not.
     */
    public static boolean isSupportedFile(String extension) {
        return extension != null && FILE_TYPES.containsKey(extension.toLowerCase(Locale.US));
    }

    /**
     * The MIME type for a supported extension, null for any other.
     */
    public static String getFileType(String extension) {
        return FILE_TYPES.get(extension.toLowerCase(Locale.US));
    }

    /**
     * Whether a file of this MIME type can be printed.
     */
    public static boolean isSupportedMimeType(String mimeType) {
        return FILE_TYPES.containsValue(mimeType);
    }
}
