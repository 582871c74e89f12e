/*
 * Holds a settings root read from XML, with directory and bitmask attributes and a list of Type
 * elements. All three are required by default, so the parser rejects XML that lacks any of them.
 */
package com.ralrolor.eprint.ppl.client.data.settings;

import com.ralrolor.eprint.ppl.client.data.settings.model.Type;

import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(attributes = {"directory", "bitmask"})
public class Settings {
    @Attribute
    private String directory;
    // Kept as raw text, whereas PrintOptions parses its bitmask into an int. Any bit testing on
    // this value needs a conversion by the caller.
    @Attribute
    private String bitmask;

    // Inline means each Type element sits directly under the root without a wrapper element.
    @ElementList(inline = true)
    private Vector<Type> types;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getBitmask() {
        return bitmask;
    }

    public void setBitmask(String bitmask) {
        this.bitmask = bitmask;
    }

    public Vector<Type> getTypes() {
        return types;
    }

    public void setTypes(Vector<Type> types) {
        this.types = types;
    }


}
