/*
 * Groups Tag elements under optional type, title and icon attributes read from XML. Because the
 * list is inline, each Tag element sits directly inside the section element rather than inside a
 * wrapper element.
 */
package com.ralrolor.eprint.ppl.client.data.service.model;

import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(attributes = {"type", "title", "icon"})
public class Section {

    @ElementList(inline = true, required = false)
    private Vector<Tag> tags;
    @Attribute(required = false)
    private String type;
    @Attribute(required = false)
    private String title;

    @Attribute(required = false)
    private String icon;

    // Returns the first tag whose label matches case-insensitively, so "Name" finds a tag labelled
    // "NAME". It returns null when no tag matches or when the section had no tags, since the list
    // then stays null.
    public Tag getTag(String label){
        if (this.tags != null) {
            for(Tag tag: this.tags)
                if (tag.getLabel().equalsIgnoreCase(label))
                    return tag;
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Vector<Tag> getTags() {
        return tags;
    }

    public void setTags(Vector<Tag> tags) {
        this.tags = tags;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }
}
