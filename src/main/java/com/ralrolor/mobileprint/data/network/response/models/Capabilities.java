/*
 * Plain Gson model for a location's printing features: three boolean flags and an array of paper
 * size names, mapped through SerializedName and exposed through getters and setters.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.SerializedName;

public class Capabilities {
    @SerializedName("color")
    private boolean color;
    @SerializedName("duplex")
    private boolean duplex;
    @SerializedName("photo")
    private boolean photo;
    /**
     * Stays null when the key is absent, while an empty JSON array gives an empty array.
     */
    @SerializedName("paperSizes")
    private String[] paperSizes;

    public boolean isColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public String[] getPaperSizes() {
        return paperSizes;
    }

    public void setPaperSizes(String[] paperSizes) {
        this.paperSizes = paperSizes;
    }
}
