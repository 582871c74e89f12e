package com.ralrolor.eprint.ppl.client.data.email;

import android.content.Intent;

import com.android.email.mail.FetchProfile;
import com.android.email.mail.Message;
import com.android.email.mail.MessagingException;
import com.android.email.mail.Part;
import com.android.email.mail.internet.BinaryTempFileBody;
import com.android.email.mail.internet.MimeUtility;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.utils.emailHandling.ExportableEmail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.android.commons.io.TransferMonitor;

/**
 * Class that represent the email part objects that can be downloaded
 */
public class EmailPart implements ExportableEmail.Part {
    /**
     * Attachment name.
     */
    private String internalName;

    /**
     * Whether the attachment is checked or not.
     */
    private boolean checked;
    private Part part;
    private Message message;

    /**
     * Indicates if the part is already downloaded or not.
     */
    private boolean fetched;

    /**
     * The shared monitor that is used to inform the progress of the fetching of the parts.
     */
    private TransferMonitor monitor;

    /**
     * The original name of the attachment before the temporary file was renamed.
     */
    private String originalName;

    /**
     * The last modification time of the attachment file.
     */
    private long lastModified;

    /**
     * Flag that indicates if this part must be shown in the attachments bar of a message.
     */
    private boolean showAsAttachment;

    public EmailPart() {
        this.setChecked(false);
    }

    public String getContentType() throws MessagingException {
        return MimeUtility.getHeaderParameter(MimeUtility.unfoldAndDecode(part.getContentType()), null);
    }

    public String getContentCharset() throws MessagingException {
        // The first parameter containing "charset" wins; its value after '=' loses all quotes,
        // e.g. text/plain; charset="UTF-8" gives UTF-8. With none found, "ASCII" is returned.
        String parameters[] = part.getContentType().split(";");
        String charset = "ASCII";
        for (String string : parameters) {
            if (string.toLowerCase().contains("charset")) {
                int index = string.indexOf("=");
                charset = string.substring(index + 1).replace("\"", "").replace("'", "");
                break;
            }
        }

        return charset;
    }

    public String getContentId() {
        String cid = null;
        try {
            // Any failure reading the Content-ID yields null instead of an exception.
            cid = part.getContentId();
        } catch (MessagingException e) {
            cid = null;
        }

        return cid;
    }

    public int getSize() throws MessagingException {
        return part.getSize();
    }

    /**
     * Method that return the name of the part, based on the name and fileNames
     *
     * @return Name of the part
     * @throws MessagingException
     */
    public String getFileName() throws MessagingException {
        // A name set through setInternalName overrides both headers.
        if (internalName != null) {
            return internalName;
        }

        // The Content-Type name parameter is tried first, then the Content-Disposition filename.
        String name = MimeUtility.unfoldAndDecode(getHeaderParameter(part.getContentType(), "name"));
        if (name == null) {
            String contentDisposition = part.getDisposition();
            if (contentDisposition != null) {
                name = MimeUtility.decode(getHeaderParameter(contentDisposition, "filename"));
            }
        }


        return name;
    }

    public static String getHeaderParameter(String header, String parameter) {
        // Case-insensitive; takes the first place where the parameter followed by '=' appears in
        // the header.
        int start = header.toLowerCase().indexOf((parameter + "=").toLowerCase());
        if (start == -1) {
            return null;
        }
        start += (parameter + "=").length();

        // A quoted value ends at `";` or at a quote closing the header, and is returned without
        // quotes: name="a.pdf"; x=1 gives a.pdf.
        if (header.charAt(start) == '\"') {
            int end = header.indexOf("\";", start + 1);
            if (end == -1 && header.charAt(header.length() - 1) == '\"') {
                end = header.length() - 1;
            }

            if (end != -1 && end > start) {
                return header.substring(start + 1, end);
            }
        }

        // An unquoted value, or a quoted one with no closing quote found, runs to the next ';' or
        // the header end: name=a.pdf gives a.pdf.
        int end = header.indexOf(";", start);
        if (end == -1) {
            end = header.length();
        }

        if (end >= start) {
            return header.substring(start, end);
        }

        return null;
    }

    /**
     * Each '"' toggles the quoted state; ';' inside quotes becomes "=3B" and all other characters
     * are kept, e.g. a="x;y";b gives a="x=3By";b. Null input returns null.
     */
    public static String escapeSpecialCharacters(String s) {
        String result = null;
        if (s == null) {
            return null;
        }
        else {
            result = "";
        }

        boolean on = false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\"') {
                on = !on;
            }

            if (on && (s.charAt(i) == ';')) {
                result += "=3B";
            }
            else {
                result += s.charAt(i);
            }
        }

        return result;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPart(Part part) {
        this.part = part;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Get the location of the temporary _tmp file that holds the content of the part.
     *
     * @throws MessagingException
     */
    public String getFilePath() throws MessagingException {
        fetchPartIfNeeded();

        return part.getBody().getTempFile().getPath();
    }

    /**
     * Method that returns the input stream of the downloaded file
     *
     * @throws MessagingException
     */
    public InputStream getInputStream() throws MessagingException {
        fetchPartIfNeeded();

        return part.getBody().getInputStream();
    }

    public String getText() throws MessagingException {
        fetchPartIfNeeded();

        return MimeUtility.getTextFromPart(part);
    }

    /**
     * Method that returns the internal file that holds the content of the part
     *
     * @throws MessagingException
     */
    public File getPartFile() throws MessagingException {
        fetchPartIfNeeded();

        return part.getBody().getTempFile();
    }

    /**
     * Get the temporary _tmp file that holds the content of the part.
     * This method does not call fetchPartIfNeeded
     *
     * @throws MessagingException
     */
    public File getPartTempFile() throws MessagingException {
        // May return the file of a part not yet fetched.
        return part.getBody().getTempFile();
    }

    private void fetchPartIfNeeded() throws MessagingException {
        // The part is reused only while it is marked fetched, its file still exists and that
        // file's modification time equals the one recorded after the last fetch; any other state
        // forces a new fetch.
        if (fetched && part.getBody().getTempFile().exists() &&
                (part.getBody().getTempFile().lastModified() == lastModified)) {
            return;
        }
        FetchProfile fp = new FetchProfile();
        fp.add(part);

        // A new monitor is made per fetch, so cancelFetch reaches only the latest one.
        monitor = new TransferMonitor() {
            private long lastSentNotification = 0;

            @Override
            public void progressChanged(long total) {
                long attachmentSize;
                String attName;
                try {
                    attachmentSize = part.getSize();
                    attName = getFileName() != null ? getFileName() : "";
                } catch (MessagingException e) {
                    Log.e(Constants.LOG_TAG, "EmailPart::fetchPartIfNeeded::progressChanged - Not able to get attachment size or name." + e.getMessage());
                    return;
                }

                // Broadcast only when progress moved by at least 1% of the part size since the
                // last sent value; for a 50,000 byte part that is a step of 500 bytes or more.
                if (attachmentSize > 0 && Math.abs(total - lastSentNotification) * 100 / attachmentSize >= 1) {//Update every 1%
                    // Unless the action title is R.string.loading, the sent value is held at the
                    // last one and lastSentNotification does not advance.
                    if (actionTitle != R.string.loading) {
                        total = lastSentNotification;
                    } else {//If is loading, will be paused and resumed
                        lastSentNotification = total;
                    }

                    Intent intent = new Intent();
                    intent.setAction("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED");
                    intent.putExtra("email_partSent", total);
                    intent.putExtra("email_partName", attName);
                    intent.putExtra("email_partActionTitle", actionTitle);
                    ApplicationData.getInstance().getApplicationContext().sendBroadcast(intent);
                }
            }
        };
        message.getFolder().fetch(new Message[]{message}, fp, null, monitor);


        // With no body, fetched stays false and the next access fetches again.
        if (part.getBody() == null) {
            return;
        }
        fetched = true;
        // Taken from the file the fetch produced, before any rename below.
        lastModified = part.getBody().getTempFile().lastModified();

        // originalName is set only by the rename step below, so this restore can apply only from
        // the second fetch on.
        if (originalName != null &&
                !part.getBody().getTempFile().getPath().equals(originalName)) {
            //Restores the original name(otherwise a new temporary file wold be created)
            ((BinaryTempFileBody) part.getBody()).setFile(originalName);
        }

        // The name comes from message headers, so the target path is checked against the temp
        // folder before any bytes are written; a name such as "../x" resolves outside it, the copy
        // is skipped and the body keeps the temp file.
        if (getFileName() != null &&
                !part.getBody().getTempFile().getName().equalsIgnoreCase(getFileName())) {
            //Rename the .tmp file to the proper name
            try {
                String parent = part.getBody().getTempFile().getParent();
                File file = new File(parent, getFileName());
                if (!isInsideFolder(parent, file)) {
                    throw new IOException("Attachment name does not resolve inside the temporary folder.");
                }

                // Recorded only after the path check passes, so the next fetch can point the body
                // back at the temp file.
                originalName = part.getBody().getTempFile().getPath();

                File in = part.getBody().getTempFile();

                // The temp file is copied, not moved, so the file at originalName stays on disk.
                InputStream fis = new FileInputStream(in);
                try {
                    OutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = fis.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    fis.close();
                }

                /* Forces the body to use the new name(otherwise a new temporary file wold
                 * be created)*/
                ((BinaryTempFileBody) part.getBody()).setFile(file.getPath());
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "EmailPart::fetchPartIfNeeded - Not able to rename the .tmp." + e.getMessage());
            }
        }
    }

    private static boolean isInsideFolder(String folder, File file) throws IOException {
        // Canonical paths resolve ".." and links; a null folder means the working directory.
        String base = new File(folder == null ? "." : folder).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator keeps "/tmp/ab/f" from counting as inside "/tmp/a"; the folder
        // itself is not accepted as inside.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Method that cancels the fetching of this attachment
     */
    public void cancelFetch() {
        if (monitor != null) {
            monitor.cancel();
        }

        // Clearing the flag makes the next access fetch again.
        fetched = false;
    }

    /**
     * Method that indicates if the part was already fetched.
     *
     * @return true if fetched and false otherwise.
     */
    public boolean isFetched() {
        return fetched;
    }

    public void setShowAsAttachment(boolean showAsAttachment) {
        this.showAsAttachment = showAsAttachment;
    }

    public boolean getShowAsAttachment() {
        return showAsAttachment;
    }

    public void setInternalName(String name) {
        this.internalName = name;
    }
}
