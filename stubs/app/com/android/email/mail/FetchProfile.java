/*
 * Stands in for the Android e-mail app's com.android.email.mail.FetchProfile, which no registry
 * serves: what Folder.fetch is to load, as items of a message and as single parts.
 */
package com.android.email.mail;

import java.util.ArrayList;
import java.util.List;

public class FetchProfile {

    public enum Item {
        /** From, to, subject and dates. */
        ENVELOPE,
        /** The MIME tree with each part's type and size, without contents (IMAP). */
        STRUCTURE,
        /** What a message list needs where the structure can't be had alone (POP3): the envelope. */
        BODY_SANE,
        /** The whole message, downloaded once, so that its parts can be read from it (POP3). */
        BODY
    }

    private final List<Item> items = new ArrayList<Item>();
    private final List<Part> parts = new ArrayList<Part>();

    public void add(Item item) {
        items.add(item);
    }

    /**
     * The part's content is downloaded, decoded, into a temporary file.
     */
    public void add(Part part) {
        parts.add(part);
    }

    boolean contains(Item item) {
        return items.contains(item);
    }

    List<Part> getParts() {
        return parts;
    }
}
