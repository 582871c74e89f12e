/*
 * Holds print options read from XML, with an optional directory, an integer bitmask and a list of
 * Type entries. It is Serializable so it can be passed around as one object, and toString lists
 * all three fields for logging.
 */
package com.ralrolor.eprint.ppl.client.data.settings.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(attributes = { "directory", "bitmask" })
public class PrintOptions implements Serializable {

    @Attribute(required = false)
    private String directory;
    // The parser converts the attribute to an int. When the attribute is absent the field keeps
    // Java's default of 0, which reads the same as a mask with no bits set.
    @Attribute(required = false)
    private int bitmask;

    // Each option comes from an inline element named "type". With no such elements the list may
    // stay null, so callers of getOptions should check for null.
    @ElementList(inline = true, name = "type", required = false)
    List<Type> options;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getBitmask() {
        return bitmask;
    }

    public void setBitmask(int bitmask) {
        this.bitmask = bitmask;
    }

    public List<Type> getOptions() {
        return options;
    }

    public void setOptions(List<Type> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "PrintOptions{" +
                "directory='" + this.directory + '\'' +
                ", bitmask=" + this.bitmask +
                ", options=" + options +
                '}';
    }
}
