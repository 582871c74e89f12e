/*
 * Gson model for a location's opening hours: an Hours object, a fallback text, and timezone and
 * overrides typed as Object.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.SerializedName;

public class OpenHours {
    /**
     * Typed as Object, these get Gson's untyped forms: a JSON object becomes a map, an array a
     * list, a number a Double and text a String. Callers must check the type before use.
     */
    @SerializedName("timezone")
    private Object timezone;
    @SerializedName("hours")
    private Hours hours;
    @SerializedName("overrides")
    private Object overrides;
    @SerializedName("hoursFallback")
    private String hoursFallback;

    public Object getTimezone() {
        return timezone;
    }

    public void setTimezone(Object timezone) {
        this.timezone = timezone;
    }

    public Hours getHours() {
        return hours;
    }

    public void setHours(Hours hours) {
        this.hours = hours;
    }

    public Object getOverrides() {
        return overrides;
    }

    public void setOverrides(Object overrides) {
        this.overrides = overrides;
    }

    public String getHoursFallback() {
        return hoursFallback;
    }

    public void setHoursFallback(String hoursFallback) {
        this.hoursFallback = hoursFallback;
    }
}
