/*
 * Holds a user entry read from XML, with optional expiration and label attributes and text
 * content. The label and content getters turn empty strings into null. Unlike Code, it offers no
 * evaluation of the expiration string.
 */
package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class User {

    @Attribute(required = false)
    private String expiration;
    @Attribute(required = false)
    private String label;
    @Text(required = false)
    private String content;


    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    /**
     * An empty text body is returned as null, so a caller only has to check for null.
     */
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
