/*
 * Stands in for the Android e-mail app's com.android.email.mail.store.ImapStore, which no registry
 * serves: an IMAP account, handed on to JavaMail's IMAP provider.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.email.mail.MessagingException;
import com.android.email.mail.Store;

public class ImapStore extends Store {

    private ImapStore(String uri, Context context) throws MessagingException {
        super(uri, context, "imap");
    }

    /**
     * The callbacks (the app passes null) are not used: nothing is kept between runs.
     */
    public static Store newInstance(String uri, Context context, Object callbacks) throws MessagingException {
        return new ImapStore(uri, context);
    }
}
