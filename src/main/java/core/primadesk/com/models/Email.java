/*
 * Holds an email's body, subject and sender as mutable fields on top of the shared content model,
 * with the type code set to 2.
 */
package core.primadesk.com.models;

public class Email extends Content {
    protected String mBody = "";

    protected String mSubject = "";

    protected String mFrom = "";

    public Email() {
        super();
        mType = 2;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }
}
