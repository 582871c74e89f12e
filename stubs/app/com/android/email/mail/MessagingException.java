/*
 * Stands in for the Android e-mail app's com.android.email.mail.MessagingException, which no
 * registry serves. The mail stand-ins throw it for every failure of the JavaMail calls beneath them.
 */
package com.android.email.mail;

public class MessagingException extends Exception {

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
