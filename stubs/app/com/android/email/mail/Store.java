/*
 * Stands in for the Android e-mail app's com.android.email.mail.Store, which no registry serves:
 * a mail account on a server, reached through JavaMail. The store URI is
 * imap|pop3[+ssl|+tls][+trustallcerts]://user:password@host:port.
 */
package com.android.email.mail;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.mail.Session;

public abstract class Store {

    final Session session;
    final File tempDir;
    private final javax.mail.Store store;
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    /**
     * +ssl connects over SSL, +tls switches to TLS with STARTTLS and won't go on without it, and
     * +trustallcerts accepts any server certificate.
     */
    protected Store(String uri, Context context, String protocol) throws MessagingException {
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid store URI", e);
        }
        String scheme = u.getScheme();
        Properties properties = new Properties();
        if (scheme.contains("+ssl")) {
            properties.setProperty("mail." + protocol + ".ssl.enable", "true");
        }
        if (scheme.contains("+tls")) {
            properties.setProperty("mail." + protocol + ".starttls.enable", "true");
            properties.setProperty("mail." + protocol + ".starttls.required", "true");
        }
        if (scheme.contains("+trustallcerts")) {
            properties.setProperty("mail." + protocol + ".ssl.trust", "*");
        }
        session = Session.getInstance(properties);
        try {
            store = session.getStore(protocol);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        String userInfo = u.getUserInfo() == null ? "" : u.getUserInfo();
        int colon = userInfo.indexOf(':');
        user = colon < 0 ? userInfo : userInfo.substring(0, colon);
        password = colon < 0 ? "" : userInfo.substring(colon + 1);
        host = u.getHost();
        port = u.getPort();
        tempDir = context.getCacheDir();
    }

    /**
     * Logs in to the server first if the store isn't yet.
     */
    public Folder getFolder(String name) throws MessagingException {
        try {
            connect();
            return new Folder(this, store.getFolder(name));
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    void connect() throws javax.mail.MessagingException {
        if (!store.isConnected()) {
            store.connect(host, port, user, password);
        }
    }

    void close() throws javax.mail.MessagingException {
        store.close();
    }
}
