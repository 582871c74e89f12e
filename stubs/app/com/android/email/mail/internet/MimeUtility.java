/*
 * Stands in for the Android e-mail app's com.android.email.mail.internet.MimeUtility, which no
 * registry serves: header values and walking a message's MIME tree, with JavaMail's decoders.
 */
package com.android.email.mail.internet;

import com.android.email.mail.Body;
import com.android.email.mail.MessagingException;
import com.android.email.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MimeUtility {

    /**
     * Joins folded header lines and decodes RFC 2047 encoded words; null stays null.
     */
    public static String unfoldAndDecode(String s) {
        return decode(unfold(s));
    }

    private static String unfold(String s) {
        return s == null ? null : s.replaceAll("\r?\n(?=[ \t])", "");
    }

    /**
     * Decodes RFC 2047 encoded words (=?charset?B|Q?...?=); null stays null, and text that
     * can't be decoded stays as it is.
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return javax.mail.internet.MimeUtility.decodeText(s);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * With a null name, the value before the first ';' (e.g. the MIME type of a Content-Type);
     * otherwise the named parameter's value without quotes, or null if it isn't there.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        String[] fields = unfold(header).split(";");
        if (name == null) {
            return fields[0].trim();
        }
        for (int i = 1; i < fields.length; i++) {
            int equals = fields[i].indexOf('=');
            if (equals > 0 && fields[i].substring(0, equals).trim().equalsIgnoreCase(name)) {
                String value = fields[i].substring(equals + 1).trim();
                return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static String getMimeType(Part part) throws MessagingException {
        return getHeaderParameter(part.getContentType(), null).toLowerCase();
    }

    /**
     * The fetched text of a text/* part in its charset (US-ASCII if none is given); null for
     * other parts and for parts not fetched.
     */
    public static String getTextFromPart(Part part) throws MessagingException {
        Body body = part.getBody();
        if (body == null || !getMimeType(part).startsWith("text/")) {
            return null;
        }
        String charset = getHeaderParameter(part.getContentType(), "charset");
        charset = javax.mail.internet.MimeUtility.javaCharset(charset == null ? "US-ASCII" : charset);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = body.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return bytes.toString(charset);
        } catch (UnsupportedEncodingException e) {
            // a charset this platform lacks: every byte is still shown
            return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new MessagingException("Unable to read text: " + e.getMessage(), e);
        }
    }

    /**
     * Sorts the leaves of the part's MIME tree: text parts and images that the text can show by
     * Content-ID are viewables, unless marked as attachments; every other leaf is an attachment.
     * The fourth argument (the app passes null) is not used.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables, ArrayList<Part> attachments, Object unused)
            throws MessagingException {
        List<Part> parts = part.getParts();
        if (parts != null) {
            for (Part child : parts) {
                collectParts(child, viewables, attachments, unused);
            }
            return;
        }
        String disposition = part.getDisposition();
        String mimeType = getMimeType(part);
        boolean attachment = disposition != null && disposition.toLowerCase().startsWith("attachment");
        if (!attachment && (mimeType.startsWith("text/") || mimeType.startsWith("image/") && part.getContentId() != null)) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    /**
     * The first leaf of the part's MIME tree, in order, with the given MIME type; null if none.
     */
    public static Part findFirstPartByMimeType(Part part, String mimeType) throws MessagingException {
        List<Part> parts = part.getParts();
        if (parts == null) {
            return getMimeType(part).equalsIgnoreCase(mimeType) ? part : null;
        }
        for (Part child : parts) {
            Part found = findFirstPartByMimeType(child, mimeType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
