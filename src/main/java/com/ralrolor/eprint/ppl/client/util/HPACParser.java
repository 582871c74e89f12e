package com.ralrolor.eprint.ppl.client.util;

import com.ralrolor.eprint.ppl.client.data.hpac.HPACFile;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one HPACFile per File element. mJobList is static, so all parsers share
 * it, and each Files start element replaces it.
 */
public class HPACParser extends DefaultHandler {

	public static ArrayList<HPACFile> mJobList;
	
	// Called at the start of each element
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tmpValue = "";
		// Start tags match case-sensitively; end tags below ignore case.
		if (localName.equals("Files")) {
			mJobList = new ArrayList<HPACFile>();
		} else if (localName.equals("File")) {
			tmpFile = new HPACFile();
		}
	}

	String tmpValue;
	HPACFile tmpFile;
	public ArrayList<HPACFile> getJobList() {
		return mJobList;
	}
	
	// Called at the end of each element
	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		if (localName.equalsIgnoreCase("File")) {
			mJobList.add(tmpFile);
		}
		if (localName.equalsIgnoreCase("Guid")) {
			tmpFile.setGuid(tmpValue);
		}
		if (localName.equalsIgnoreCase("JobName")) {
			tmpFile.setJobName(tmpValue);
		}
		if (localName.equalsIgnoreCase("ApplicationName")) {
			tmpFile.setApplicationName(tmpValue);
		}
		if (localName.equalsIgnoreCase("TotalPages")) {
			// Missing or non-numeric text stores null.
			tmpFile.setTotalPages(parseInteger(tmpValue));
		}
		if (localName.equalsIgnoreCase("Size")) {
			tmpFile.setSize(parseInteger(tmpValue));
		}
		if (localName.equalsIgnoreCase("SubmittedDate")) {
			tmpFile.setSubmittedDate(tmpValue);
		}
	}
	
	@Override
	public void characters(char[] data, int start, int length)
			throws SAXException {
		// Gathers the element's text, which the parser may hand in several chunks (it splits at entities); endElement reads it.
		tmpValue += new String(data, start, length);
	}

	// Parses element text as a number; null when missing or not numeric
	private static Integer parseInteger(String iValue) {
		if (iValue == null) {
			return null;
		}
		try {
			return Integer.valueOf(iValue.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
