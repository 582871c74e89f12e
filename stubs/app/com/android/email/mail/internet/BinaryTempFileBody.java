/*
 * Stands in for the Android e-mail app's com.android.email.mail.internet.BinaryTempFileBody, which
 * no registry serves: a part's decoded content, kept in a file in the app's cache folder.
 */
package com.android.email.mail.internet;

import com.android.email.mail.Body;
import com.android.email.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryTempFileBody implements Body {

    private File file;

    public BinaryTempFileBody(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new MessagingException("Unable to open body " + file, e);
        }
    }

    @Override
    public File getTempFile() {
        return file;
    }

    /**
     * Points the body at another file holding the same content, e.g. a copy under the
     * attachment's name.
     */
    public void setFile(String path) {
        this.file = new File(path);
    }
}
