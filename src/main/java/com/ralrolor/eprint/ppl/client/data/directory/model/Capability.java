package com.ralrolor.eprint.ppl.client.data.directory.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One directory capability: the type attribute names it (FileTypesSupported, JobMaximumFiles,
 * ...) and the element text holds its value, e.g. "pdf,doc".
 */
@Root(strict = false)
public class Capability {

    // Required, since Directory compares every capability's type.
    @Attribute
    private String type;

    @Text(required = false)
    private String content;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
