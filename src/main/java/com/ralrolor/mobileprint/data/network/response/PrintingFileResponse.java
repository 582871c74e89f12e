package com.ralrolor.mobileprint.data.network.response;

/**
 * Answer of a print file upload. Only its status code is used.
 */
public class PrintingFileResponse {
}
