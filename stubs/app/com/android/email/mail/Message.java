/*
 * Stands in for the Android e-mail app's com.android.email.mail.Message, which no registry serves:
 * a message in a Folder, read through JavaMail. As a Part it is the root of its MIME tree.
 */
package com.android.email.mail;

import com.android.email.mail.store.Pop3Store;
import com.sun.mail.pop3.POP3Folder;

import org.apache.android.commons.io.TransferMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.UIDFolder;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedFileInputStream;

public class Message extends Part {

    public enum RecipientType {
        TO(javax.mail.Message.RecipientType.TO);

        private final javax.mail.Message.RecipientType type;

        RecipientType(javax.mail.Message.RecipientType type) {
            this.type = type;
        }
    }

    private final Folder folder;
    /** The message as the server holds it; the envelope is read from here. */
    private final javax.mail.Message message;
    /**
     * The downloaded copy's file. The parts read it through streams of their own, and JavaMail
     * closes the file once this first stream is collected, so the message keeps it.
     */
    private SharedFileInputStream download;

    Message(Folder folder, javax.mail.Message message) {
        super(message);
        this.folder = folder;
        this.message = message;
    }

    javax.mail.Message getMessage() {
        return message;
    }

    /**
     * The server's unique id of the message (IMAP UID, POP3 UIDL); null if it can't be had.
     */
    public String getUid() {
        try {
            javax.mail.Folder f = message.getFolder();
            return f instanceof UIDFolder ? String.valueOf(((UIDFolder) f).getUID(message))
                    : ((POP3Folder) f).getUID(message);
        } catch (javax.mail.MessagingException e) {
            return null;
        }
    }

    public Folder getFolder() {
        return folder;
    }

    public Date getSentDate() throws MessagingException {
        try {
            return message.getSentDate();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * The date in the newest Received header, i.e. when the last server took the message in;
     * null if there is none or it can't be read.
     */
    public Date getReceivedDate() throws MessagingException {
        try {
            String[] received = message.getHeader("Received");
            if (received == null) {
                return null;
            }
            return new MailDateFormat().parse(received[0].substring(received[0].lastIndexOf(';') + 1).trim());
        } catch (ParseException e) {
            return null;
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * The date the store keeps for the message (IMAP INTERNALDATE); null where it keeps none (POP3).
     */
    public Date getInternalDate() throws MessagingException {
        try {
            return message.getReceivedDate();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Address[] getFrom() throws MessagingException {
        try {
            return Address.wrap(message.getFrom());
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Address[] getRecipients(RecipientType type) throws MessagingException {
        try {
            return Address.wrap(message.getRecipients(type.type));
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public String getSubject() throws MessagingException {
        try {
            return message.getSubject();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * POP3 gives no structure without the whole message, so until it is downloaded the message
     * shows no parts there.
     */
    @Override
    public List<Part> getParts() throws MessagingException {
        if (download == null && folder.getStore() instanceof Pop3Store) {
            return new ArrayList<Part>();
        }
        return super.getParts();
    }

    /**
     * Downloads the whole message once into a temporary file in dir; its parts are then read
     * from there. The monitor hears of every block written.
     */
    void fetchMessage(File dir, TransferMonitor monitor) throws MessagingException {
        if (download != null) {
            return;
        }
        File file = null;
        try {
            file = File.createTempFile("message", ".tmp", dir);
            file.deleteOnExit();
            OutputStream out = new Progress(monitor, message.getSize()).count(new FileOutputStream(file));
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
            SharedFileInputStream stream = new SharedFileInputStream(file);
            part = new MimeMessage(folder.getStore().session, stream);
            parts = null;
            download = stream;
        } catch (javax.mail.MessagingException | IOException e) {
            if (file != null) {
                file.delete();
            }
            throw new MessagingException("Unable to fetch message: " + e.getMessage(), e);
        }
    }
}
