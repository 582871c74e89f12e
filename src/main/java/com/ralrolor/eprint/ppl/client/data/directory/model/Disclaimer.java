package com.ralrolor.eprint.ppl.client.data.directory.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * A disclaimer the user accepts before printing to a directory. Accepted ("don't show again") is
 * kept with the persisted directory; temporary acceptance lasts for the current job only and is
 * never written.
 */
@Root(strict = false)
@Order(attributes = {"accepted"}, elements = {"title", "text"})
public class Disclaimer {

    @Attribute(required = false)
    private boolean accepted;

    @Element(required = false)
    private String title;

    @Element(required = false)
    private String text;

    private boolean temporaryAccepted;

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isTemporaryAccepted() {
        return temporaryAccepted;
    }

    public void setTemporaryAccepted(boolean temporaryAccepted) {
        this.temporaryAccepted = temporaryAccepted;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
