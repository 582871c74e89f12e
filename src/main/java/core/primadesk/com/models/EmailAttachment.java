/*
 * Describes one email attachment, filled from a JSON object and changeable afterwards through
 * setters.
 */
package core.primadesk.com.models;

import org.json.JSONObject;

public class EmailAttachment {

    private String sizeText = "";
    private String attachmentName = "";
    /**
     * These -1 defaults match the fallbacks that the JSON constructor uses for missing keys.
     */
    private int size = -1;
    private int attachmentIndex = -1;
    private int messageNumber = -1;


    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getAttachmentIndex() {
        return attachmentIndex;
    }

    public void setAttachmentIndex(int attachmentIndex) {
        this.attachmentIndex = attachmentIndex;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        this.messageNumber = messageNumber;
    }

    /**
     * Missing keys become empty strings or -1. optInt also converts numeric strings, so "42"
     * becomes 42, and any other value gives -1.
     */
    public EmailAttachment(JSONObject json) {
        super();
        sizeText = json.optString("sizeText");
        attachmentName = json.optString("attachmentName");
        attachmentIndex = json.optInt("attachmentIndex", -1);
        size = json.optInt("size", -1);
        messageNumber = json.optInt("messageNumber", -1);
    }
}
