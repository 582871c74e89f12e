/*
 * Holds one mail message's header strings and its parts so EmailExporter can read them through
 * ExportableEmail. Parts are bound to the message as they are added, and the first part added
 * serves as the body. The body can be exported to an HTML or MHT file in the app's cache
 * directory, getBodyRelatedParts picks the inline parts referenced from the body text, and
 * cancelFetch stops fetching on all parts and forgets the last exported file.
 */
package com.ralrolor.eprint.ppl.client.data.email;

import com.android.email.mail.Message;
import com.android.email.mail.MessagingException;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.utils.emailHandling.EmailExporter;
import com.ralrolor.mobileprint.utils.emailHandling.ExportableEmail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailInfo implements ExportableEmail
{

    private String subject;
    private String from;
    private String to;
    private String date;
    private List<EmailPart> parts = new ArrayList<EmailPart>();
    private Message message;
    private File file;

    public EmailInfo(Message message)
    {
        this.message = message;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    /**
     * Order matters: the first part added is what getBodyPart returns.
     */
    public void addPart(EmailPart emailPart)
    {
        emailPart.setMessage(message);
        parts.add(emailPart);
    }

    public List<EmailPart> getParts()
    {
        return parts;
    }

    public Message getMessage()
    {
        return message;
    }

    /**
     * The body is the first part, so calling this before any part is added throws
     * IndexOutOfBoundsException.
     */
    public EmailPart getBodyPart() throws MessagingException
    {
        return parts.get(0);
    }

    public String getBodyText() throws MessagingException, IOException
    {
        return getBodyPart().getText();
    }

    public File getAlternativeBodyFile(EmailExporter.ExportType type) throws IOException, MessagingException
    {
        // Any type other than HTML gets the ".mht" extension.
        String extension = (type == EmailExporter.ExportType.HTML?".html":".mht");

        // The name is fixed, so each call overwrites the previous export; deleteOnExit removes the
        // file only when the JVM exits.
        File f = new File(ApplicationData.getInstance().getCacheDir(), "MessageBody" + extension);
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        try
        {
            EmailExporter.export(this, type, out);
        }
        finally
        {
            out.close();
        }
        return f;
    }

    /**
     * Same export as getAlternativeBodyFile, but under the name "Email Message" and remembered in
     * file until cancelFetch clears it.
     */
    public File getBodyFile(EmailExporter.ExportType type) throws IOException, MessagingException
    {

        String extension = (type == EmailExporter.ExportType.HTML?".html":".mht");
        File f = new File(ApplicationData.getInstance().getCacheDir(), "Email Message" + extension);
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        try
        {
            EmailExporter.export(this, type, out);
        }
        finally
        {
            out.close();
        }
        this.file = f;
        return this.file;
    }

    public List<EmailPart> getBodyRelatedParts() throws MessagingException, IOException
    {
        List<EmailPart> relatedParts = new ArrayList<EmailPart>();
        String text = getBodyText();
        if (text == null)
        {
            return relatedParts;
        }
        // Captures the id in src="cid:..." with either quote kind, stopping at the first quote;
        // for example src='cid:img1@x' captures "img1@x".
        Pattern pattern = Pattern.compile("src\\s*=\\s*[\"']{1}cid:(.+?)[\"']{1}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find())
        {
            String contentId = matcher.group(1);
            // Adds the first part whose content id equals the captured id; an id referenced twice
            // adds that part twice, and an id with no matching part adds nothing.
            for (EmailPart part : parts)
            {
                if (part.getContentId() != null && part.getContentId().equals(contentId))
                {
                    relatedParts.add(part);
                    break;
                }
            }
        }

        return relatedParts;
    }

    /**
     * Sums the parts not shown as attachments, then adds the body part's size after the loop
     * if the loop did not already count it.
     */
    public int getTotalSize() throws MessagingException, IOException
    {
        int size = 0;
        for (EmailPart part : parts)
        {
            if (part.getShowAsAttachment() == false)
            {
                size += part.getSize();
            }
        }
        // Example: a body of 10 shown as an attachment plus one inline part of 5 gives 5 from the
        // loop and then 15.
        if (getBodyPart().getShowAsAttachment())
        {
            size += getBodyPart().getSize();
        }

        return size;
    }

    /**
     * Stops fetching on every part and drops the reference to the file from getBodyFile, but does
     * not delete that file.
     */
    public void cancelFetch()
    {
        for (EmailPart part : parts)
        {
            part.cancelFetch();
        }
        file = null;
    }
}
