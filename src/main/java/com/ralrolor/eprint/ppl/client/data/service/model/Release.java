package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * How a printed job is released at the printer: the release code, the user it is bound to and
 * the kind of release, shown by its icon. Each part is null when its element is absent.
 */
@Root(strict = false)
@Order(elements = {"type", "code", "user"})
public class Release {

    @Element(required = false)
    private Type type;
    @Element(required = false)
    private Code code;
    @Element(required = false)
    private User user;

    public Type getType() {
        return type;
    }

    public Code getCode() {
        return code;
    }

    public User getUser() {
        return user;
    }

    /**
     * Kind of release; only its icon, an image URL, is shown.
     */
    @Root(strict = false)
    public static class Type {

        @Attribute(required = false)
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
