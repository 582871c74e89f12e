package com.ralrolor.eprint.ppl.client.data.settings.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One print option: mask is its bit (2 copies, 4 colour, 16 duplex) and the text, when present,
 * lists the file extensions the option applies to. Serializable because PrintOptions travels in
 * an intent.
 */
@Root(strict = false)
public class Type implements Serializable {

    @Attribute(required = false)
    private int mask;

    @Text(required = false)
    private String content;

    public int getMask() {
        return mask;
    }

    public String getContent() {
        return content;
    }

}
