package com.ralrolor.mobileprint;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Date;

import javax.activation.DataHandler;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A GreenMail server on 127.0.0.1 (IMAP and POP3 over SSL, free ports) with the mailbox
 * carol@mail.test / mail-secret, holding the messages a test delivers. Its SSL servers need
 * Robolectric's Conscrypt off (@ConscryptMode OFF).
 */
public final class MailServer {

    public static final String EMAIL = "carol@mail.test";
    public static final String PASSWORD = "mail-secret";
    public static final byte[] PDF = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xE2, (byte) 0xE3, '\n'};

    private final GreenMail greenMail = new GreenMail(
            ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.IMAPS, ServerSetupTest.POP3S}));
    private final GreenMailUser user;

    public MailServer() {
        greenMail.start();
        user = greenMail.setUser(EMAIL, EMAIL, PASSWORD);
    }

    public int port(boolean pop3) {
        return pop3 ? greenMail.getPop3s().getPort() : greenMail.getImaps().getPort();
    }

    /**
     * Messages "Message from" to "Message to", a minute apart, the newest last; "Message 25" has
     * the text "Hello Carol" and report.pdf attached.
     */
    public void deliver(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            MimeMessage message = new MimeMessage((Session) null);
            message.setFrom(new InternetAddress("dan@mail.test", "Dan"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
            message.setSubject("Message " + i);
            message.setSentDate(new Date(1700000000000L + i * 60000L));
            if (i != 25) {
                message.setText("Text " + i);
            } else {
                MimeBodyPart text = new MimeBodyPart();
                text.setText("Hello Carol");
                MimeBodyPart pdf = new MimeBodyPart();
                pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(PDF, "application/pdf")));
                pdf.setFileName("report.pdf");
                message.setContent(new MimeMultipart(text, pdf));
            }
            message.saveChanges();
            user.deliver(message);
        }
    }

    /** A message the test built. */
    public void deliver(MimeMessage message) throws Exception {
        message.saveChanges();
        user.deliver(message);
    }

    public void stop() {
        greenMail.stop();
    }
}
