/*
 * Writes an ExportableEmail to a stream in one of two forms. MHT is a multipart/related document
 * whose related parts are base64-encoded under their Content-IDs; HTML is one page where each
 * src="cid:..." reference becomes an inline data URI. getBody builds the HTML both forms share: an
 * escaped header block with from, to, subject and date, then the body text. Each part is
 * base64-encoded into a temporary cache file and then copied into the output. Errors in the MHT
 * branch propagate to the caller, while the HTML branch logs them and leaves whatever was already
 * written.
 */
package com.ralrolor.mobileprint.utils.emailHandling;

import android.text.TextUtils;
import android.util.Base64OutputStream;

import com.android.email.mail.MessagingException;
import com.ralrolor.eprint.ppl.client.core.networking.multipart.MultipartUtil;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class EmailExporter {
	
	public enum ExportType {
		MHT,
		HTML
	}
    
    public static void export(ExportableEmail email, ExportType exportType, OutputStream os) throws MessagingException, IOException {
    	RalrolorApplication app = RalrolorApplication.getInstance();
    	
    	if(exportType.equals(ExportType.MHT)) {
    		String boundary = MultipartUtil.generateBoundary();
    		
    		// getBytes() uses the platform default charset, the same one named in the charset
    		// parameters, so the declared and written encodings agree.
    		os.write(("Mime-Version: 1.0\n" +
    					"Content-Type: multipart/related; boundary=\"" + boundary + "\"; type=\"text/html\"; charset=\"" + Charset.defaultCharset().name() + "\"\n\n--" + boundary + "\n").getBytes());
    	
    		os.write(("Content-Type: text/html; charset=\"" + Charset.defaultCharset().name() + "\"\n\n").getBytes());
    	
    		os.write(EmailExporter.getBody(email).getBytes());
    	
    		List<? extends ExportableEmail.Part> bodyRelatedParts = email.getBodyRelatedParts();
    		for(ExportableEmail.Part part : bodyRelatedParts) {
    			os.write(("\n\n--" + boundary + "\nContent-ID: <" + part.getContentId() + ">\n" + "Content-Type: " + part.getContentType() + "\n" + "Content-Transfer-Encoding: base64\n\n").getBytes());
    		
    			// Encode with base64
    			File tmpFile = new File(app.getCacheDir(), "email.tmp");
    			// Every part reuses the same file name in the cache directory; the file is deleted
    			// after its bytes are copied, before the next part writes it again.
    			tmpFile.deleteOnExit();
    		
    			FileOutputStream fOS = new FileOutputStream(tmpFile);
    			// CRLF ends each encoded line with \r\n, and NO_CLOSE keeps fOS open when b64OS
    			// closes, which is why fOS is closed on its own.
    			Base64OutputStream b64OS = new Base64OutputStream(fOS, android.util.Base64.CRLF | android.util.Base64.NO_CLOSE);
    			
    			InputStream is =  part.getInputStream();
    			IOUtils.copy(is, b64OS);
    			// Closing flushes the final padded base64 block, so it must happen before the file
    			// is read back.
    			b64OS.close();
    			fOS.close();
    			is.close();
    		
    			// read from tmp file into the final buffer
    			FileInputStream fIS = new FileInputStream(tmpFile);
    			IOUtils.copy(fIS, os);
    			fIS.close();
    		
    			tmpFile.delete();
    		}
    		
    		// The boundary followed by -- closes the multipart document.
    		os.write(("\n\n--" + boundary + "--\n").getBytes());
    	}
    	else if(exportType.equals(ExportType.HTML)) {
    		try {
    			String body = EmailExporter.getBody(email);
    			// Matches src, optional spaces, =, then a cid: reference in single or double
    			// quotes, ignoring case. Group 1 holds the id, so src="cid:img1" yields "img1".
    			Pattern p = Pattern.compile("src\\s*=\\s*[\"']{1}cid:([^[\"']]*)[\"']{1}", Pattern.CASE_INSENSITIVE);
    			Matcher m = p.matcher(body);
    			
    			// end marks how far body has been copied: text between matches is written as is,
    			// and each match is swapped for the part's data. Example: in "<img src='cid:x'>"
    			// the match starts at 5 and is 11 characters long, so "<img " is written, then the
    			// data URI, and end becomes 16, leaving ">" for the final write.
    			int end = 0;
    			while (m.find()) {
        		    int start = m.start(0);
        		    String matched = m.group(0);
    				
    		    	os.write(body.substring(end, start).getBytes());
        		    end = start + matched.length();

    				// Parts are scanned in order and the first with an equal Content-ID is used;
    				// the comparison is exact and case-sensitive.
    				List<? extends ExportableEmail.Part> bodyRelatedParts = email.getBodyRelatedParts();
    				for(ExportableEmail.Part part : bodyRelatedParts) {
    					
    					// If no part's Content-ID equals the matched id, nothing is written for it,
    					// so that src attribute is dropped.
    					if(m.group(1).equals(part.getContentId())) {
    					
    						// Parameters after the first ; are dropped and the type is lowercased,
    						// so "Image/PNG; name=x" becomes "image/png".
    						String contentType = part.getContentType().split(";")[0].toLowerCase(); 
    						
    						// Encode with base64
    						File tmpFile = new File(app.getCacheDir(), "email.tmp");
    						tmpFile.deleteOnExit();
    					
    						FileOutputStream fOs = new FileOutputStream(tmpFile);
    						Base64OutputStream b64OS = new Base64OutputStream(fOs, android.util.Base64.CRLF | android.util.Base64.NO_CLOSE);
    						
    						InputStream is =  part.getInputStream();
    						IOUtils.copy(is, b64OS);
    						b64OS.close();
    						fOs.close();
    						is.close();
    						
    						os.write(("src=\"data:" + contentType + ";base64,").getBytes());

    						FileInputStream fIS = new FileInputStream(tmpFile); 
    						IOUtils.copy(fIS, os);
    						fIS.close();
    						
    						os.write("\"".getBytes());
    						
    						tmpFile.delete();
    						break;
    					}
    				}
        		}
    			os.write(body.substring(end).getBytes());
    				
    		} catch(Exception e) {
    			Log.e(Constants.LOG_TAG, "EmailExporter::export - " + e);
    		}
    	}
    }
    
	
	/**
	 * Returns the complete HTML page. The From and To labels come from the application's string
	 * resources, and each header value passes through escapeHtml.
	 */
	private static String getBody(ExportableEmail email) throws MessagingException, IOException {
		StringBuilder sb = new StringBuilder();
		
		RalrolorApplication app = RalrolorApplication.getInstance();
		sb.append("<html style=\"background-color:white\">").append("\n")
		.append("<head>").append("\n")
		.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(Charset.defaultCharset().name()).append("\"/>").append("\n")
		.append("</head>").append("\n")
		.append("<div style=\"background-color: white; font-size:0.9em; font-family: Helvetica\">").append("\n")
		
			.append("<span style=\"font-size:0.9em; color:#999\">").append(app.getText(R.string.email_from)).append(": ").append("</span>")
				.append("<span style=\"font-size:0.9em\">").append(escapeHtml(email.getFrom())).append("</span>").append("\n")
			
			.append("<br />").append("\n")
			.append("<div style=\"border-bottom:#ECECEC 1px solid; margin-top:0.5em; margin-bottom:0.5em\"></div>").append("\n")
		
			.append("<span style=\"font-size:0.9em; color:#999\">").append(app.getText(R.string.email_to)).append(": ").append("</span>")
				.append("<span style=\"font-size:0.9em\">").append(escapeHtml(email.getTo())).append("</span>").append("\n")
			
			.append("<br />").append("\n")
			.append("<div style=\"border-bottom:#ECECEC 1px solid; margin-top:0.5em; margin-bottom:0.5em\"></div>").append("\n")
				
			.append("<span style=\"font-size:0.9em; font-weight:bold; color:#000\">").append(escapeHtml(email.getSubject())).append("</span>").append("\n")
	
			.append("<br />").append("\n")
			.append("<div style=\"margin-bottom:0.5em\"></div>").append("\n")
		
			.append("<span style=\"font-size:0.7em; color:#999; margin-top:1em\">").append(escapeHtml(email.getDate())).append("</span>").append("\n")
			
			.append("<div style=\"border-bottom:#ECECEC 1px solid; margin-top:0.5em; margin-bottom:0.5em\"></div>").append("\n")
		
		.append("</div>").append("\n")
		
		.append("<div style=\"font-size:; color:; margin-top:1.5em; margin-bottom:1.5em\">");
		
		String bodyText = email.getBodyText();
		// A null body text leaves the body div empty. A body whose content type contains
		// text/plain, checked ignoring case, is HTML-encoded and each line end, \r\n or \n,
		// becomes <br>, so "a\r\nb" turns into "a<br>b".
		if (bodyText != null) {
			// Se está como texto plano acrescenta as tags html
			if (email.getBodyPart().getContentType().toLowerCase().contains("text/plain"))
				bodyText = "<html><body>" + TextUtils.htmlEncode(bodyText).replaceAll("\r?\n", "<br>") + "</body></html>";
		}
		
		sb.append(bodyText != null ? bodyText : "").append("\n").append("</div>").append("\n").append("</html>").append("\n");
			
		return sb.toString();
	}

	/**
	 * Null becomes ""; anything else is converted with toString and HTML-encoded.
	 */
	private static String escapeHtml(Object value) {
		return value != null ? TextUtils.htmlEncode(value.toString()) : "";
	}
}
