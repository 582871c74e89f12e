/*
 * Stands in for the Android e-mail app's com.android.email.mail.Part, which no registry serves:
 * one node of a message's MIME tree, read through JavaMail. Its body is null until Folder.fetch
 * has downloaded it.
 */
package com.android.email.mail;

import com.android.email.mail.internet.BinaryTempFileBody;

import org.apache.android.commons.io.TransferMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

public class Part {

    /** The JavaMail part; a downloaded message swaps in its local copy. */
    javax.mail.Part part;
    List<Part> parts;
    private Body body;

    Part(javax.mail.Part part) {
        this.part = part;
    }

    /**
     * The whole Content-Type value, parameters included, e.g. text/plain; charset=UTF-8.
     */
    public String getContentType() throws MessagingException {
        try {
            return part.getContentType();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * The Content-ID without its angle brackets, as a body's src="cid:..." names it; null if none.
     */
    public String getContentId() throws MessagingException {
        try {
            String id = ((MimePart) part).getContentID();
            return id == null ? null : id.replaceAll("^\\s*<|>\\s*$", "");
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * The size of the content as the server holds it (still transfer-encoded); -1 if unknown.
     */
    public int getSize() throws MessagingException {
        try {
            return part.getSize();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * The Content-Disposition as a header value, e.g. attachment; filename="a.pdf"; null if the
     * part has none. Taken from what the store already knows (IMAP: the body structure).
     */
    public String getDisposition() throws MessagingException {
        try {
            String disposition = part.getDisposition();
            if (disposition == null) {
                return null;
            }
            String fileName = part.getFileName();
            return fileName == null ? disposition : disposition + "; filename=\"" + fileName + "\"";
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Body getBody() {
        return body;
    }

    /**
     * The parts of a multipart, in order; null for a leaf.
     */
    public List<Part> getParts() throws MessagingException {
        try {
            if (parts == null && part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                List<Part> list = new ArrayList<Part>();
                for (int i = 0; i < multipart.getCount(); i++) {
                    list.add(new Part(multipart.getBodyPart(i)));
                }
                parts = list;
            }
            return parts;
        } catch (javax.mail.MessagingException | IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Downloads the content, decodes its transfer encoding and keeps it in a temporary file in
     * dir. The monitor hears of every block read from the server.
     */
    void fetchBody(File dir, TransferMonitor monitor) throws MessagingException {
        File file = null;
        try {
            file = File.createTempFile("part", ".tmp", dir);
            file.deleteOnExit();
            InputStream raw = new Progress(monitor, part.getSize()).count(part instanceof MimeBodyPart
                    ? ((MimeBodyPart) part).getRawInputStream() : ((MimeMessage) part).getRawInputStream());
            String encoding = ((MimePart) part).getEncoding();
            InputStream in = encoding == null ? raw : javax.mail.internet.MimeUtility.decode(raw, encoding);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            body = new BinaryTempFileBody(file);
        } catch (javax.mail.MessagingException | IOException e) {
            if (file != null) {
                file.delete();
            }
            throw new MessagingException("Unable to fetch part: " + e.getMessage(), e);
        }
    }
}
