package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One labelled line of a service section, e.g. label "City" with the text "Geneva".
 */
@Root(strict = false)
public class Tag {

    // Required, since Section.getTag compares every tag's label.
    @Attribute
    private String label;
    @Text(required = false)
    private String content;

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }
}
