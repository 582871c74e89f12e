/*
 * Models one code entry read from XML, with an optional expiration attribute, an optional label
 * attribute and text content. getExpire turns the expiration string into one of the EXPIRE_
 * constants by comparing it with the current day, and isExpired narrows that to a yes or no. The
 * content and label getters turn empty strings into null, so callers only have to test for null.
 */
package com.ralrolor.eprint.ppl.client.data.service.model;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.sql.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class Code {

    /**
     * The constants name categories, not an order in time: EXPIRE_EXPIRED is 1 while EXPIRE_TODAY
     * is 0. Callers must compare against the constants and not test with < or >.
     */
    public static final int EXPIRE_EXPIRED = 1;
    public static final int EXPIRE_TODAY = 0;
    public static final int EXPIRE_TOMORROW = 2;
    public static final int EXPIRE_FUTURE = 3;
    public static final int EXPIRE_NOTDEFINED = -1;


    /**
     * Holds milliseconds since the epoch as text, because getExpire parses it with Long.parseLong
     * and passes the result to java.sql.Date.
     */
    @Attribute(required = false)
    private String expiration;
    @Attribute(required = false)
    private String label;
    @Text(required = false)
    private String content;


    public String getExpiration() {
        return expiration;
    }

    /**
     * Check expiration date against current date and return the difference
     * @return 1 if the date has expired
     *         0 if today
     *         2 if tomorrow
     *         3 if future
     *         -1 if the date is not set
     */
    public int getExpire(){
        // A null or empty expiration skips parsing and reaches the EXPIRE_NOTDEFINED return at the
        // end.
        if (this.expiration != null && this.expiration.length() > 0) {
            long expire = 0;
            // NumberFormatException extends IllegalArgumentException, so text such as "abc" is
            // logged and leaves expire at 0, which then yields EXPIRE_NOTDEFINED.
            try {
                expire = Long.parseLong(this.expiration);
            } catch (IllegalArgumentException e) {
                Log.e(Constants.LOG_TAG, "Code::isExpired error " + e.getMessage());
                expire = 0;
            }
            // Only a positive timestamp is compared with today. "0" or "-5" parse without error
            // but still give EXPIRE_NOTDEFINED.
            if (expire > 0) {
                // A negative day difference means the date is before today, giving EXPIRE_EXPIRED.
                // A difference of 0 gives EXPIRE_TODAY, 1 gives EXPIRE_TOMORROW, and 2 or more
                // gives EXPIRE_FUTURE.
                int diffInDays = Util.getSignedDiffInDays(new Date(System.currentTimeMillis()), new Date(expire));
                if (diffInDays < 0)
                    return EXPIRE_EXPIRED;
                else if (diffInDays == 0)
                    return EXPIRE_TODAY;
                else if (diffInDays == 1)
                    return EXPIRE_TOMORROW;
                else
                    return EXPIRE_FUTURE;
            }
            else
                return EXPIRE_NOTDEFINED;
        }
        return EXPIRE_NOTDEFINED;
    }

    /**
     * True only when getExpire classifies the date as before today. An unset or unparsable
     * expiration therefore counts as not expired.
     */
    public boolean isExpired(){
        return this.getExpire() == EXPIRE_EXPIRED;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getContent() {
        return (this.content != null && this.content.length() > 0) ? this.content : null;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLabel() {
        return (this.label != null && this.label.length() > 0) ? this.label : null;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
