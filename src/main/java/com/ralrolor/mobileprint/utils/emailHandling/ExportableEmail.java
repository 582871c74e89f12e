package com.ralrolor.mobileprint.utils.emailHandling;

import com.android.email.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * What EmailExporter reads of an e-mail. The EmailInfo classes of both clients implement it, and
 * their EmailPart classes implement Part, so one exporter serves both.
 */
public interface ExportableEmail {

	String getFrom();

	String getTo();

	String getSubject();

	String getDate();

	String getBodyText() throws MessagingException, IOException;

	Part getBodyPart() throws MessagingException;

	List<? extends Part> getBodyRelatedParts() throws MessagingException, IOException;

	interface Part {

		String getContentId();

		String getContentType() throws MessagingException;

		InputStream getInputStream() throws MessagingException;
	}
}
