/*
 * Stands in for the Android e-mail app's com.android.email.mail.Folder, which no registry serves:
 * a mailbox of a Store, handed on to JavaMail's Folder.
 */
package com.android.email.mail;

import org.apache.android.commons.io.TransferMonitor;

import javax.mail.UIDFolder;

public class Folder {

    public enum OpenMode {
        READ_ONLY
    }

    public interface MessageRetrievalListener {
        void messageRetrieved(Message message);
    }

    private final Store store;
    private final javax.mail.Folder folder;

    Folder(Store store, javax.mail.Folder folder) {
        this.store = store;
        this.folder = folder;
    }

    Store getStore() {
        return store;
    }

    /**
     * Logs in again if the store was closed, and opens the folder. The callbacks (the app passes
     * null) are not used: nothing is kept between runs.
     */
    public void open(OpenMode mode, Object callbacks) throws MessagingException {
        try {
            store.connect();
            folder.open(javax.mail.Folder.READ_ONLY);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to open " + folder.getName() + ": " + e.getMessage(), e);
        }
    }

    public boolean isOpen() {
        return folder.isOpen();
    }

    /**
     * Closes the folder and logs out: the app opens one folder per store.
     */
    public void close(boolean expunge) throws MessagingException {
        try {
            if (folder.isOpen()) {
                folder.close(expunge);
            }
            store.close();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public int getMessageCount() throws MessagingException {
        try {
            return folder.getMessageCount();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Messages start to end, counted from 1 in the folder's order; nothing of them is loaded yet.
     */
    public Message[] getMessages(int start, int end, MessageRetrievalListener listener) throws MessagingException {
        try {
            javax.mail.Message[] found = folder.getMessages(start, end);
            Message[] messages = new Message[found.length];
            for (int i = 0; i < found.length; i++) {
                messages[i] = new Message(this, found[i]);
                if (listener != null) {
                    listener.messageRetrieved(messages[i]);
                }
            }
            return messages;
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Loads what the profile names: the items for each message, then each listed part's content,
     * and tells the listener of each message done. The monitor follows the downloads of whole
     * messages and of parts and can cancel them.
     */
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener, TransferMonitor monitor)
            throws MessagingException {
        javax.mail.FetchProfile profile = new javax.mail.FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        if (fp.contains(FetchProfile.Item.ENVELOPE) || fp.contains(FetchProfile.Item.BODY_SANE)) {
            profile.add(javax.mail.FetchProfile.Item.ENVELOPE);
        }
        if (fp.contains(FetchProfile.Item.STRUCTURE)) {
            profile.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
        }
        javax.mail.Message[] originals = new javax.mail.Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            originals[i] = messages[i].getMessage();
        }
        try {
            folder.fetch(originals, profile);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        for (Message message : messages) {
            if (fp.contains(FetchProfile.Item.BODY)) {
                message.fetchMessage(store.tempDir, monitor);
            }
            if (listener != null) {
                listener.messageRetrieved(message);
            }
        }
        for (Part part : fp.getParts()) {
            part.fetchBody(store.tempDir, monitor);
        }
    }
}
