package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A link of a service to another resource. Type says what it is ("phone", ...), data holds the
 * value (the number to dial) and the element text, when present, is what the user sees.
 */
@Root(strict = false)
@Order(attributes = {"type", "data"})
public class Link {

    // Required, since Service.getLink compares every link's type.
    @Attribute
    private String type;
    @Attribute(required = false)
    private String data;
    @Text(required = false)
    private String content;

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getContent() {
        return content;
    }
}
