/*
 * Helpers for HTTP requests: build a form-encoded string from name/value pairs, check whether a
 * string parses as both a URL and a URI, and test for or read the type and data fields nested in
 * an operation result's envelope header. getType checks containsType first so the chained getters
 * are never followed through a null.
 */
package com.ralrolor.eprint.ppl.client.util;

import com.ralrolor.eprint.ppl.client.operations.OperationResult;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtil {

	public static String encodeParameters(List<NameValuePair> params) {
		final StringBuilder encodedParams = new StringBuilder();
		for (final NameValuePair param : params) {
			encodedParams.append(URLEncoder.encode(param.getName()));
			encodedParams.append('=');
			encodedParams.append(URLEncoder.encode(param.getValue()));
			encodedParams.append('&');
		}
		// Drops the trailing '&' left by the loop, so a=1&b=2& becomes a=1&b=2.
		encodedParams.deleteCharAt(encodedParams.length() - 1);
		return encodedParams.toString();
	}

	public static boolean isValidURL(String iURLStr) {
		boolean lResult = false;

		// Null and one-character strings are rejected without parsing.
		if (iURLStr == null || iURLStr.length() < 2) {
			return lResult;
		}
		try {
			// toURI adds URI syntax checks that the URL constructor alone does not make; any
			// exception yields false.
			new URL(iURLStr).toURI();
			lResult = true;
		} catch (MalformedURLException e) {
			Log.d(Constants.LOG_TAG, "HttpUtil::isValidURL false " + e.getMessage());
		} catch (URISyntaxException e) {
			Log.d(Constants.LOG_TAG, "HttpUtil::isValidURL false " + e.getMessage());
		} catch (Exception e) {
			Log.d(Constants.LOG_TAG, "HttpUtil::isValidURL false " + e.getMessage());
		}
		return lResult;
	}

	public static String getType(OperationResult<?> iOperation) {
		if (containsType(iOperation)) {
			// Surrounding whitespace is trimmed from the type.
			return iOperation.getEnvelope().getHeader().getGeneral().getInfo().getType().trim();
		}
		return null;
	}
	
	public static boolean containsType(OperationResult<?> iOperation) {
		// True only when the envelope, header, general, info and type are all non-null.
		return iOperation.getEnvelope() == null || iOperation.getEnvelope().getHeader() == null
				|| iOperation.getEnvelope().getHeader().getGeneral() == null
				|| iOperation.getEnvelope().getHeader().getGeneral().getInfo() == null
				|| iOperation.getEnvelope().getHeader().getGeneral().getInfo().getType() == null ? false : true;
	}
	
	public static boolean containsData(OperationResult<?> iOperation) {
		// Same chain as containsType, but it ends at the data field.
		return iOperation.getEnvelope() == null || iOperation.getEnvelope().getHeader() == null
				|| iOperation.getEnvelope().getHeader().getGeneral() == null
				|| iOperation.getEnvelope().getHeader().getGeneral().getInfo() == null
				|| iOperation.getEnvelope().getHeader().getGeneral().getInfo().getData() == null ? false : true;
	}
}
