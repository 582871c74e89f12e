package com.ralrolor.mobileprint.utils.emailHandling;

import com.android.email.mail.Message;
import com.android.email.mail.MessagingException;
import com.ralrolor.mobileprint.RalrolorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EmailInfo class holds the necessary information of an email.
 */
public class EmailInfo implements ExportableEmail {
	/**
	 * Holds the subject
	 */
	private String subject;
	
	/**
	 * holds the from
	 */
	private String from;
	
	/**
	 * Holds the to
	 */
	private String to;
	
	private String date;
	
	/**
	 * Holds the original email message
	 */
	private Message message;
	
	/**
	 * Holds the original date
	 */
	private Date originalDate;
	/**
	 * Holds the 1st part which is the body. Second parts and last are the attachments
	 */
	private List<EmailPart> parts = new ArrayList<EmailPart>();
	
	/**
	 * Holds the last exported body file.
	 */
	private File file;
	
	/**
	 * Constructor
	 * @param message Sets the message
	 */
	public EmailInfo(Message message) {
		this.message=message;
	}

	/**
	 * Returns the original date
	 * @return Date
	 */
	public Date getOriginalDate() {
		return this.originalDate;
	}
	
	/**
	 * Sets the original date
	 * @param originalDate Date to be set
	 */
	public void setOriginalDate(Date originalDate) {
		this.originalDate=originalDate;		
	}
	
	/**
	 * Get the subject
	 * @return Subject
	 */
	public String getSubject() {
		return this.subject;
	}
	
	/**
	 * Sets the subject
	 * @param subject Subject to be set
	 */
	public void setSubject(String subject) {
		this.subject=subject;
	}
	
	/**
	 * Get the from
	 * @return From
	 */
	public String getFrom() {
		return this.from;
	}
	
	/**
	 * Sets the from
	 * @param from From to be set
	 */
	public void setFrom(String from) {
		this.from=from;
	}
	
	/**
	 * Return to
	 * @return to
	 */
	public String getTo() {
		return this.to;
	}
	
	/**
	 * Sets the to
	 * @param to to be set
	 */
	public void setTo(String to) {
		this.to=to;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public void setDate(String date) {
		this.date=date;
	}
	
	/**
	 * Add a part
	 * @param part part to add
	 */
	public void addPart(EmailPart part) {
		// The part fetches its content through this message's folder, so every part must pass
		// through here before it is read.
		part.setMessage(this.message);
		this.parts.add(part);
	}
	
	/**
	 * Returns a list of email parts. First Part is the body, the
	 * following ones are the other parts
	 * @return Return a list of email parts
	 */
	public List<EmailPart> getParts() {
		return this.parts;
	}
	
	/**
	 * Return the email message
	 * @return email message
	 */
	public Message getMessage() {
		return this.message;
	}
	
	/**
	 * Return the body part
	 * @return body part
	 */
	public EmailPart getBodyPart() {
		// The body is always the first part added, so this throws IndexOutOfBoundsException when
		// no part was added.
		return this.parts.get(0);
	}
	
	/**
	 * Return the body text
	 * @return Body text
	 * @throws MessagingException MessagingException
	 */
	public String getBodyText() throws MessagingException {
		return getBodyPart().getText();
	}
	
	/**
	 * Returns the alternative type
	 * @param type Export type html or mht
	 * @return File
	 */
	public File getAlternativeBodyFile(EmailExporter.ExportType type) throws IOException, MessagingException {
		
		String extension=".mht";
		if(type==EmailExporter.ExportType.HTML) 
			extension=".html";
		
		// Fixed name in the cache folder, so each call replaces the previous alternative export of
		// the same type.
		File mPartFile = new File(RalrolorApplication.getInstance().getCacheDir(), "MessageBody"+extension);
		mPartFile.deleteOnExit();
		FileOutputStream out = new FileOutputStream(mPartFile);
		try {
			EmailExporter.export(this, type, out);
		} finally {
			out.close();
		}
		return mPartFile;
	}
	
	/**
	 * Returns the content body type
	 * @param type Set the type
	 * @return File
	 * @throws IOException IOException
	 * @throws MessagingException MessagingException
	 */
	public File getBodyFile(EmailExporter.ExportType type) throws IOException, MessagingException {
		
		String extension = type == EmailExporter.ExportType.HTML ? ".html" : ".mht";

		// Uses a different fixed name than getAlternativeBodyFile, so the two exports do not
		// overwrite each other; repeated calls overwrite the previous export of the same type.
		File mPartFile = new File(RalrolorApplication.getInstance().getCacheDir(), "Email Message" + extension);
		mPartFile.deleteOnExit();
		FileOutputStream out = new FileOutputStream(mPartFile);
		try {
			EmailExporter.export(this, type, out);
		} finally {
			out.close();
		}
		// Only this export is remembered as the last body file; getAlternativeBodyFile leaves it
		// unchanged.
		this.file=mPartFile;
		return mPartFile;
	}
	
	
	/**
	 * Return email parts related
	 * @return Return list of emails parts related
	 * @throws MessagingException MessagingException
	 */
	public List<EmailPart> getBodyRelatedParts() throws MessagingException {
		List<EmailPart> relatedParts = new ArrayList<EmailPart>();
		
		String bodyText = this.getBodyText();
		if (bodyText == null)
			return relatedParts;
		
		// Matches src="cid:..." or src='cid:...' in any letter case and captures the id lazily up
		// to the first closing quote; for <img SRC = 'cid:logo1'> the id is "logo1".
		Pattern pattern = Pattern.compile("src\\s*=\\s*[\"']{1}cid:(.+?)[\"']{1}", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(bodyText);
		
		// Each reference is matched separately, so an id referenced twice adds its part twice; an
		// id with no matching part adds nothing.
		while(matcher.find()) {
			String contentId = matcher.group(1);
			// Only the first part carrying the id is taken. Parts whose id cannot be read report
			// null and are skipped.
			for(EmailPart part : this.parts) {
				if(part.getContentId()!=null && part.getContentId().equals(contentId)) {
					relatedParts.add(part);
					break;
				}
			}
		}
		return relatedParts;
	}

	/**
	 * Return de total size of parts
	 * @return int, total size.
	 * @throws MessagingException MessagingException
	 */
	public int getTotalSize() throws MessagingException {
		int totalSize = 0;

		// Counts the body and the other parts not flagged to show as attachments; the sum is an int.
		EmailPart bodyPart = getBodyPart();
		for (EmailPart part : parts) {
			if (part != bodyPart && !part.getShowAsAttachment())
				totalSize += part.getSize();
		}
		
		totalSize += bodyPart.getSize();

		return totalSize;
	}

	/**
	 * Cancels the fetching of the email
	 */
	public void cancelFetch() {
		// Stops any transfer in progress and clears each part's fetched state, so the next read
		// fetches again.
		for (EmailPart part : parts) {
			part.cancelFetch();
		}
		this.file=null;
	}

}
