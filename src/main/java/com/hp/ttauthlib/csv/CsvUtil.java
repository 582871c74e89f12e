package com.hp.ttauthlib.csv;

import com.googlecode.jcsv.CSVStrategy;
import com.googlecode.jcsv.reader.CSVReader;
import com.googlecode.jcsv.reader.internal.CSVReaderBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * utilities for dealing with csv files
 *
 */
public class CsvUtil {
    /** for logging */
	final String TAG = this.getClass().getName();

	/**
	 * takes data from scan process file and parses entries to CsvDevice objects
	 * @param aReader
	 * @return list of CsvDevice objects
	 */
	public static List<CsvDevice> parseCSV(Reader aReader) {
        try {
			skip(aReader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<CsvDevice> ret = null;

		//CSV can get pretty custom
		CSVStrategy style  = new CSVStrategy(',', '"', '#', true, true);
		CsvDeviceEntryParser parser = new CsvDeviceEntryParser();
		CSVReader<CsvDevice> reader = new CSVReaderBuilder<CsvDevice>(aReader).
		                                               strategy(style).
		                                               entryParser(parser).
		                                               build();
		try {
			parser.setHeader(reader.readHeader());
			ret = reader.readAll();
		} catch(IllegalStateException cseException) {
			cseException.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return ret;
	}
	
	/**
	 * remove byte order mark if present.
	 * Byte Order Mark (BOM) is sequence of bytes indicating the endianess of
	 * 2 byte and 4 byte character encodings.  It should be consumed before reading the
	 * text.  This method rewinds reader unless the BOM is detected.
	 * @param r
	 * @throws IOException
	 */
	
    private static void skip(Reader r) throws IOException {
        r.mark(1);
        char[] data = new char[1];
        if (r.read(data) != -1) {
            if (data[0] == 0xFEFF) {
                return ;
            }
            // not a BOM, so rewind to the first character
            r.reset();
        }
    }


}
