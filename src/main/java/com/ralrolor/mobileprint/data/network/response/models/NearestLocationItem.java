/*
 * Gson model for one location entry, holding a name, description, offer and image URLs, an
 * address, coordinates, open hours, capabilities and two service ids. Gson parses the nested
 * Adress, OpenHours and Capabilities objects into their own models. A transient Bitmap lets a
 * loaded image travel with the item outside the JSON, and every field has a getter and setter.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class NearestLocationItem {
    @SerializedName("name")
    private String name;

    @SerializedName("logoUrl")
    private String logoUrl;

    @SerializedName("brandUrl")
    private String brandUrl;

    @SerializedName("heroImageUrl")
    private String heroImageUrl;

    @SerializedName("description")
    private String description;

    @SerializedName("address")
    private Adress address;

    /**
     * Filled from a JSON array of numbers, so its length is whatever the JSON holds.
     */
    @SerializedName("latlng")
    private double[] latlng;

    @SerializedName("openHours")
    private OpenHours openHours;

    /**
     * Gson binds by field and SerializedName rather than by accessors, so the isOnline key lands
     * here even though the setter is named setOnline.
     */
    @SerializedName("isOnline")
    private boolean isOnline;

    @SerializedName("capabilities")
    private Capabilities capabilities;

    @SerializedName("offer")
    private String offer;

    /**
     * Kept as strings, so the ids come through exactly as the JSON text gives them.
     */
    @SerializedName("pplDirectoryId")
    private String pplDirectoryId;

    @SerializedName("pplServiceId")
    private String pplServiceId;

    /**
     * Transient, so Gson leaves it out (and does not look into Bitmap). It is meant to hold a
     * bitmap held in memory beside the parsed data.
     */
    private transient Bitmap image;

    public String getPplDirectoryId() {
        return pplDirectoryId;
    }

    public void setPplDirectoryId(String pplDirectoryId) {
        this.pplDirectoryId = pplDirectoryId;
    }

    public String getPplServiceId() {
        return pplServiceId;
    }

    public void setPplServiceId(String pplServiceId) {
        this.pplServiceId = pplServiceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getBrandUrl() {
        return brandUrl;
    }

    public void setBrandUrl(String brandUrl) {
        this.brandUrl = brandUrl;
    }

    public String getHeroImageUrl() {
        return heroImageUrl;
    }

    public void setHeroImageUrl(String heroImageUrl) {
        this.heroImageUrl = heroImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Adress getAddress() {
        return address;
    }

    public void setAddress(Adress address) {
        this.address = address;
    }

    public double[] getLatlng() {
        return latlng;
    }

    public void setLatlng(double[] latlng) {
        this.latlng = latlng;
    }

    public OpenHours getOpenHours() {
        return openHours;
    }

    public void setOpenHours(OpenHours openHours) {
        this.openHours = openHours;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Parsing never sets the image. It stays null until a caller stores one, and Gson leaves it
     * out if the item is serialized again.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }
}
