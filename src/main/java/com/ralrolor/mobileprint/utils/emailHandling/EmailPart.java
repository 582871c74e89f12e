package com.ralrolor.mobileprint.utils.emailHandling;

import android.content.Intent;

import com.android.email.mail.FetchProfile;
import com.android.email.mail.Message;
import com.android.email.mail.MessagingException;
import com.android.email.mail.Part;
import com.android.email.mail.internet.BinaryTempFileBody;
import com.android.email.mail.internet.MimeUtility;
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

import org.apache.android.commons.io.TransferMonitor;

/**
 * Email part class
 *
 */
public class EmailPart implements ExportableEmail.Part {

	/**
	 * Original file name
	 */
	private String originalName;
	/**
	 * Internal name
	 */
	private String internalName;
	
	/**
	 * Holds the message that has this part
	 */
	private Message message;
	
	/**
	 * Holds the part 
	 */
	private Part part;
	
	/**
	 * Holds the date of the part
	 */
	private long lastModified;
	
	/**
	 * Transfer monitor
	 */
	private  TransferMonitor monitor;
	
	/**
	 * File was fetched
	 */
	private boolean fetched;
	
	/**
	 * checked if the part is checked
	 */
	private boolean checked;
	
	/**
	 * Show as attachment
	 */
	private boolean showAsAttachment;
	
	/**
	 *  Get content type
	 *  @return Get Content type
	 *  @throws MessagingException MessagingException
	 */
	public String getContentType() throws MessagingException {
		return MimeUtility.getHeaderParameter(MimeUtility.unfoldAndDecode(this.part.getContentType()), null);
	}
	
	/**
	 * Constructor
	 */
	public EmailPart() {
		this.setChecked(false);
	}
	
	/**
	 * Return content type 
	 * @return Returns the content type
	 * @throws MessagingException MessagingException
	 */
	public String getContentCharset() throws MessagingException {
		// For text/plain; charset="UTF-8" the segment charset="UTF-8" yields UTF-8. Without a
		// charset segment the result is "ASCII".
		String parts[] = this.part.getContentType().split(";");				        
		
		for(String part : parts) {
			if(part.toLowerCase().contains("charset"))
				return part.substring(part.indexOf("=")+1).replace("\"", "").replace("'", "");
		}
		return "ASCII";
	}
	
	/**
	 * Returns the content id
	 * @return string
	 */
	public String getContentId() {	
		try {
			// A read failure is reported as null, which callers treat as having no content id.
			return this.part.getContentId();
		} catch (MessagingException e) {			
			return null;
		}
	}
	
	/**
	 * Returns the size of the part
	 * @return the size of the part
	 * @throws MessagingException MessagingException
	 */
	public int getSize() throws MessagingException{
		return this.part.getSize();
	}
	
	/**
	 * REturn the file name of the part
	 * @return the file name of the part
	 * @throws MessagingException MessagingException
	 */
	public String getFileName() throws MessagingException {
		// A name set through setInternalName overrides the names in the headers.
		if(this.internalName != null)
			 return this.internalName;

		// The name parameter of the content type is tried first, then the filename parameter of
		// the disposition; null when neither exists.
		String name = MimeUtility.unfoldAndDecode(getHeaderParameter(this.part.getContentType(), "name"));
		if (name == null) {
			String disposition = this.part.getDisposition();			
			if (disposition != null) {
				name = MimeUtility.decode(getHeaderParameter(disposition, "filename"));
			}
		}
		return name;
	}
	
	/**
	 * Returns the header parameter
	 * @param body body
	 * @param headerName Header name
	 * @return header parameter
	 */
	private static String getHeaderParameter(String body, String headerName) {
		String name = headerName + "=";
        int start = body.toLowerCase().indexOf(name.toLowerCase());
        if (start == -1) {
            return null;
        }
        // test is the index just after "=". A quoted value ends at the next ";" that follows a
        // quote, or at a quote that closes the header; name="a.pdf" yields a.pdf.
        int test = start + name.length();
       
        // Quoted value: take everything up to the closing quote.
        if (body.charAt(test) == '"') {
            int index = body.indexOf("\";",test  + 1);
            if (index == -1 && body.charAt(body.length() -1) == '"') {
                index = body.length() -1;
            }
            if (index != -1 && index > test) {
                return body.substring(test  + 1, index);
            }
        }
        
        // An unquoted value ends at the next ";", so name=a.txt; size=3 yields a.txt.
        int index = body.indexOf(";", test);
        
        // No terminating ';': the value runs to the end of the header
        if(index == -1)
        	index=body.length();
        
		if(index>=test)
			return body.substring(test, index);
		
		return null;
	}
	
	/**
	 * Replaces ';' inside quoted text with "=3B"
	 * @param headerParameter header parameter
	 * @return escaped header parameter
	 */
	public static String escapeSpecialCharacters(String headerParameter) {
		// Every quote toggles the state, so name="a;b"; x becomes name="a=3Bb"; x.
		if(headerParameter==null)
			return null;
		
		StringBuilder out = new StringBuilder();
		boolean isBetweenQuotes = false;
		
		for (int i = 0 ; i<headerParameter.length() ; i ++) {
			if(headerParameter.charAt(i) == '"') {
				isBetweenQuotes=!isBetweenQuotes;
			}
			
			if(isBetweenQuotes && headerParameter.charAt(i)==';')
				out.append("=3B");
			else
				out.append(headerParameter.charAt(i));
		}
		
		return out.toString();
	}
	
	/**
	 * Checks the status of the part
	 * @return True/false depending on the status
	 */
	public boolean isChecked() {
		return this.checked;
	}
	
	/**
	 * Sets the part as checked
	 * @param checked True/false
	 */
	public void setChecked(boolean checked) {
		this.checked=checked;
	}
	
	/**
	 * Sets the part
	 * @param part Sets the part
	 */
	public void setPart(Part part) {
		this.part=part;
	}
	
	/**
	 * Sets the message
	 * @param message Message
	 */
	public void setMessage(Message message) {
		this.message=message;
	}
	
	/**
	 * Returns the path to the part
	 * @return Returns the path of the email
	 * @throws MessagingException MessagingException
	 */
	public String getFilePath() throws MessagingException {	
		fetchPartIfNeeded();
		
		return this.part.getBody().getTempFile().getPath();
	}
	
	/**
	 * Returns the input stream
	 * @return Return the input stream
	 * @throws MessagingException MessagingException
	 */
	public InputStream getInputStream() throws MessagingException {
		fetchPartIfNeeded();
		
		return this.part.getBody().getInputStream();
	}
	
	/**
	 * Return the text of the part
	 * @return Return the text of the part
	 * @throws MessagingException MessagingException
	 */
	public String getText() throws MessagingException {
		fetchPartIfNeeded();
		return MimeUtility.getTextFromPart(this.part);		
	}
	
	/**
	 * Returns the part file
	 * @return Return the temp file
	 * @throws MessagingException MessagingException
	 */
	public File getPartFile() throws MessagingException {
		fetchPartIfNeeded();
		
		return part.getBody().getTempFile();
	}
	
	/**
	 * Unlike getPartFile this does not fetch, so the file may be absent or out of date.
	 */
	public File getPartTempFile() throws MessagingException {
		return part.getBody().getTempFile();
	}
	
	/**
	 * Fetch a email if needed
	 * @throws MessagingException MessagingException
	 */
	private void fetchPartIfNeeded() throws MessagingException {
		//already read
		if(this.fetched) {
						
			//the file no longer exist
			if(!part.getBody().getTempFile().exists()) {					
				//file was modified
			} else if(part.getBody().getTempFile().lastModified() != lastModified) {
								
			//all ok, so just return the body
			} else {
								
				return;
			}
		}
		
		//just fetch the body
		FetchProfile fp = new FetchProfile();
		fp.add(part);
		
		monitor = new TransferMonitor() {
			private long lastSentNotification=0;
			@Override
			public void progressChanged(long amount) {
				long size;
				String name;
				try {				
					size = EmailPart.this.part.getSize();	
					name = EmailPart.this.getFileName() != null ? EmailPart.this.getFileName() : "";
				} catch (MessagingException e) {
					// When size or name cannot be read, this progress update is dropped.
					Log.e(Constants.LOG_TAG, "EmailPart::fetchPartIfNeeded::progressChanged - Not able to get attachment size or name." + e.getMessage());
					return;
				}
				
				// Broadcasts at most once per change of at least 1% of the part size since the
				// last recorded amount; with a size of 200000 that takes 2000 bytes.
				if(size > 0 && Math.abs(amount - this.lastSentNotification) * 100 / size>=1) {
										
					long partSent ;
					
					if(actionTitle==R.string.loading) {
						partSent=amount;
						this.lastSentNotification=amount;
						
					} else {
						partSent=this.lastSentNotification;
					}
					
					Intent intent = new Intent();
					intent.setAction("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED");
					intent.putExtra("email_partSent", partSent);
					intent.putExtra("email_partName", name);
					intent.putExtra("email_partActionTitle", actionTitle);
					
					RalrolorApplication.getInstance().getApplicationContext().sendBroadcast(intent);					
				}
				
			}
		};
		
		
		// Needs the message set by EmailInfo.addPart; the monitor is kept so cancelFetch can stop
		// the transfer.
		message.getFolder().fetch(new Message[] { message
		        }, fp, null, monitor);
		// fetched is set only when a body came back, so an empty fetch is retried on the next
		// read.
		if(part.getBody()!=null) {
			this.fetched=true;
			
			lastModified= part.getBody().getTempFile().lastModified();
			// originalName holds the temp path from before an earlier copy; the body is pointed
			// back at it before the name check below.
			if(this.originalName!=null && !part.getBody().getTempFile().getPath().equals(this.originalName)){
				((BinaryTempFileBody)part.getBody()).setFile(this.originalName);
			}
			
			// Copies the temp file to one named after the attachment in the same folder and points
			// the body at the copy; names differing only in case are left alone.
			if(getFileName()!=null && !part.getBody().getTempFile().getName().equalsIgnoreCase(getFileName())){
				try {
					String parentDir = part.getBody().getTempFile().getParent();
					File mPartFile = new File( parentDir, getFileName());
					// The canonical parent must be the temp folder itself, so names such as
					// "../x.pdf" or "sub/x.pdf" are rejected.
					if(!isInDirectory(mPartFile, parentDir)) {
						throw new IOException("Attachment name does not resolve inside the temp folder: " + getFileName());
					}
					// Recorded before copying so a later fetch can restore the temp path.
					originalName = part.getBody().getTempFile().getPath();
				
					File fMsg = part.getBody().getTempFile();
					InputStream is= new FileInputStream(fMsg);
					try {
						OutputStream out = new FileOutputStream(mPartFile);
						try {
		
						    byte[] buf = new byte[1024];
						    int len;
						    while ((len = is.read(buf)) > 0) {
						        out.write(buf, 0, len);
						    }				
						} finally {
							out.close();
						}
					} finally {
						is.close();
					}

					((BinaryTempFileBody)part.getBody()).setFile(mPartFile.getPath());									
					
				} catch(Exception e) {
					Log.e(Constants.LOG_TAG, "EmailPart::fetchPartIfNeeded - Not able to rename the .tmp." + e.getMessage());
				}			
			}
		}		
	}
	
	/**
	 * Checks that a file lies directly inside the given folder
	 * @param file file to check
	 * @param dir folder the file must be in
	 * @return true if the file's folder is the given folder
	 * @throws IOException IOException
	 */
	private static boolean isInDirectory(File file, String dir) throws IOException {
		File base = new File(dir == null ? "" : dir).getCanonicalFile();
		return base.equals(file.getCanonicalFile().getParentFile());
	}
	
	/**
	 * Cancels the fetching of a email
	 */
	void cancelFetch() {
		if(this.monitor!=null)
			this.monitor.cancel();
		
		// Clears fetched so the next read fetches again.
		this.fetched=false;		
	}
	
	/**
	 * Checks if it is fetched
	 * @return Returns true/false depending on the status if fetched
	 */
	public boolean isFetched() {
		return this.fetched;
	}
	
	public void setShowAsAttachment(boolean showAsAttachment) {
		this.showAsAttachment=showAsAttachment;
	}
	
	public boolean getShowAsAttachment() {
		return this.showAsAttachment;
	}

	public void setInternalName(String name) {
		this.internalName=name;	
	}
}
