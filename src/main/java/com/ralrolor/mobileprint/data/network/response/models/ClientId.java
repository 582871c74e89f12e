/*
 * Gson model holding client identifiers and URL schemes for several platforms, plus a client
 * secret, all as strings under the JSON keys named in SerializedName. Every field has a plain
 * getter and setter and no other logic. A key missing from the JSON leaves its field null.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientId {
    /**
     * Expose only matters when the Gson instance is built with
     * excludeFieldsWithoutExposeAnnotation. Every field here carries it, so all of them are parsed
     * in either case.
     */
    @SerializedName("iosPPlClientID")
    @Expose
    private String iosPPlClientID;

    @SerializedName("iosPPlScheme")
    @Expose
    private String iosPPlScheme;

    @SerializedName("iosEnterpriseClientID")
    @Expose
    private String iosEnterpriseClientID;

    @SerializedName("iosEnterpriseScheme")
    @Expose
    private String iosEnterpriseScheme;


    /**
     * This key spells PPL in capitals, while the iOS keys use PPl. Gson matches keys exactly, so
     * each spelling must stay in step with the JSON.
     */
    @SerializedName("androidPPLClientID")
    @Expose
    private String androidPPLClientID;


    @SerializedName("androidEnterpriseClientID")
    @Expose
    private String androidEnterpriseClientID;

    @SerializedName("webClientID")
    @Expose
    private String webClientID;

    @SerializedName("clientSecret")
    @Expose
    private String clientSecret;

    public String getIosPPlClientID() {
        return iosPPlClientID;
    }

    public void setIosPPlClientID(String iosPPlClientID) {
        this.iosPPlClientID = iosPPlClientID;
    }

    public String getIosPPlScheme() {
        return iosPPlScheme;
    }

    public void setIosPPlScheme(String iosPPlScheme) {
        this.iosPPlScheme = iosPPlScheme;
    }

    public String getIosEnterpriseClientID() {
        return iosEnterpriseClientID;
    }

    public void setIosEnterpriseClientID(String iosEnterpriseClientID) {
        this.iosEnterpriseClientID = iosEnterpriseClientID;
    }

    public String getIosEnterpriseScheme() {
        return iosEnterpriseScheme;
    }

    public void setIosEnterpriseScheme(String iosEnterpriseScheme) {
        this.iosEnterpriseScheme = iosEnterpriseScheme;
    }

    public String getAndroidPPLClientID() {
        return androidPPLClientID;
    }

    public void setAndroidPPLClientID(String androidPPLClientID) {
        this.androidPPLClientID = androidPPLClientID;
    }

    public String getAndroidEnterpriseClientID() {
        return androidEnterpriseClientID;
    }

    public void setAndroidEnterpriseClientID(String androidEnterpriseClientID) {
        this.androidEnterpriseClientID = androidEnterpriseClientID;
    }

    public String getWebClientID() {
        return webClientID;
    }

    public void setWebClientID(String webClientID) {
        this.webClientID = webClientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
