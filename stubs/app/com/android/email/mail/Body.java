/*
 * Stands in for the Android e-mail app's com.android.email.mail.Body, which no registry serves:
 * the fetched, decoded content of a part.
 */
package com.android.email.mail;

import java.io.File;
import java.io.InputStream;

public interface Body {

    InputStream getInputStream() throws MessagingException;

    File getTempFile();
}
