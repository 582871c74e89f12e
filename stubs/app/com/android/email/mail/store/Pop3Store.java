/*
 * Stands in for the Android e-mail app's com.android.email.mail.store.Pop3Store, which no registry
 * serves: a POP3 account, handed on to JavaMail's POP3 provider.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.email.mail.MessagingException;
import com.android.email.mail.Store;

public class Pop3Store extends Store {

    private Pop3Store(String uri, Context context) throws MessagingException {
        super(uri, context, "pop3");
    }

    /**
     * The callbacks (the app passes null) are not used: nothing is kept between runs.
     */
    public static Store newInstance(String uri, Context context, Object callbacks) throws MessagingException {
        return new Pop3Store(uri, context);
    }
}
