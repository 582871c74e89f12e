/*
 * Models a device description read from XML and turns its string flags into typed answers. Color
 * and duplex count as present only when their text is "yes" in any case. The type codes "0" and
 * "1" mark a printer, and the comma-separated mediasize text is turned into a set of MediaSize
 * values. The raw strings stay reachable through plain getters and setters.
 */
package com.ralrolor.eprint.ppl.client.data.service.model;

import com.ralrolor.eprint.ppl.client.data.job.MediaSize;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.Serializable;
import java.util.HashSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(elements =  {"color", "duplex", "modelname", "type", "mediasize"})
public class Device implements Serializable {
    @Element(required = false)
    private String color;
    @Element(required = false)
    private String modelname;
    @Element(required = false)
    private String type;
    @Element(required = false)
    private Network network;
    @Element(required = false)
    private String duplex;
    @Element(required = false)
    private String mediasize;


    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getModelname() {
        return modelname;
    }

    public void setModelname(String modelname) {
        this.modelname = modelname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return network;
    }


    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    // Compares case-insensitively, so "YES" or "Yes" count as color, while "no", null or any other
    // text do not.
    public boolean hasColor(){
        return this.color != null && "yes".equalsIgnoreCase(this.color);
    }

    public boolean hasDuplex(){
        return this.duplex != null && "yes".equalsIgnoreCase(this.duplex);
    }

    /**
     * @return True when the type is "0" or "1", i.e. it is a printer
     */
    public boolean isPrinter() {
        return this.type != null && ("0".equals(this.type) || "1".equals(this.type));
    }

    public String getMediasize() {
        return this.mediasize;
    }

    public void setMediasize(String mediasize) {
        this.mediasize = mediasize;
    }

    // True for any non-empty text, even when none of its entries names a known MediaSize.
    // getSupportedMediaSizes may still return an empty set.
    public boolean hasMediaSize(){
        return this.mediasize != null && !this.mediasize.isEmpty();
    }

    // Splits on commas, upper-cases each piece and looks it up with MediaSize.valueOf. For
    // "a4,letter" that looks up "A4" and "LETTER". Pieces are not trimmed, so " a4" fails the
    // lookup and is skipped.
    public HashSet<MediaSize> getSupportedMediaSizes() {
        HashSet<MediaSize> mSizes = new HashSet<>();
        // A null mediasize returns an empty set. An empty string splits into one empty piece,
        // whose lookup fails and is only logged.
        if (this.mediasize != null) {
            String[] sMediaSizes = this.mediasize.split(",");
            for(String s: sMediaSizes) {
                try {
                    MediaSize mSize =  MediaSize.valueOf(s.toUpperCase());
                    // Adding to a HashSet means a size listed twice appears only once.
                    mSizes.add(mSize);
                } catch (IllegalArgumentException e){
                    Log.w(Constants.LOG_TAG, e.getMessage());
                }
            }
        }
        return mSizes;
    }

}
