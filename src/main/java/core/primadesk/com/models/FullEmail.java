/*
 * Extends the email model with recipients, flags, account and path details, and a list of
 * attachments, all filled from one JSON object. The constructor maps JSON keys onto its own fields
 * and also onto inherited ones: "date", "accountName" and "service" go into mDate, mAccount and
 * mProvider. Attachments are parsed only when hasAttachment is true, with each array element
 * becoming one EmailAttachment in array order.
 */
package core.primadesk.com.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullEmail extends Email {

    private String mTo = "";
    private int mAccountId = -1;
    private String mCc = "";
    private boolean hasAttachment = false;
    private boolean isSeen = false;
    private String mSender = "";
    /**
     * mPath holds mFullPath without its first two characters, set only when the full path is
     * longer than two.
     */
    private String mPath = "";
    private String mFullPath = "";
    private String mUserName = "";
    private int mMessageNumber = -1;
    private String mMessageUID = "";

    /**
     * Starts empty, so getAttachments returns a list even when the JSON has no attachments. The
     * getter returns the live list rather than a copy.
     */
    private ArrayList<EmailAttachment> mAttachments = new ArrayList<>();

    public ArrayList<EmailAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(ArrayList<EmailAttachment> attachments) {
        this.mAttachments = attachments;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        this.mCc = cc;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        this.mTo = to;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        this.isSeen = seen;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String fullPath) {
        this.mFullPath = fullPath;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public int getMessageNumber() {
        return mMessageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        this.mMessageNumber = messageNumber;
    }

    public String getMessageUID() {
        return mMessageUID;
    }

    public void setMessageUID(String messageUID) {
        this.mMessageUID = messageUID;
    }

    public FullEmail(JSONObject json) {
        // super() runs Email's constructor, so the type code is 2 before any JSON field is read.
        super();
        mTo = json.optString("to");
        mBody = json.optString("body");
        mAccountId = json.optInt("accountId", -1);
        hasAttachment = json.optBoolean("hasAttachment");
        mSubject = json.optString("subject");
        mFrom = json.optString("from");
        // The date is kept as the raw JSON string.
        mDate = json.optString("date");
        isSeen = json.optBoolean("seen");
        mSender = json.optString("sender");
        mAccount = json.optString("accountName");
        mFullPath = json.optString("path");
        // Trims the path the same way Document does, so "ab/inbox" gives "/inbox", and shorter
        // paths leave mPath empty.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }
        mProvider = json.optString("service");
        mUserName = json.optString("userName");
        mMessageNumber = json.optInt("messageNumber", -1);
        mMessageUID = json.optString("messageUID");
        mCc = json.optString("cc");

        // When the message is not flagged with attachments or lacks "attachmentList", the list
        // stays empty. Otherwise parsed attachments are appended to the list created at field
        // initialization.
        if (hasAttachment) {
            JSONArray attArray = json.optJSONArray("attachmentList");
            if (attArray != null) {
                for(int i = 0; i < attArray.length(); i++) {
                    JSONObject element = attArray.optJSONObject(i);
                    EmailAttachment email = new EmailAttachment(element);
                    mAttachments.add(email);
                }
            }
        }
    }
}
