/*
 * Records who last changed an item by holding the "user" and "application" objects Gson reads from
 * the JSON, and implements Parcelable so the object can be passed between Android components.
 */
package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LastModifiedBy implements Parcelable {
    /**
     * CREATOR rebuilds instances through the Parcel constructor, so any field written in
     * writeToParcel must be read there in the same order.
     */
    public static final Creator<LastModifiedBy> CREATOR = new Creator<LastModifiedBy>() {
        @Override
        public LastModifiedBy createFromParcel(Parcel in) {
            return new LastModifiedBy(in);
        }

        @Override
        public LastModifiedBy[] newArray(int size) {
            return new LastModifiedBy[size];
        }
    };
    /**
     * Either field is null when its key is absent from the JSON.
     */
    @SerializedName("user")
    private UserDetails user;
    @SerializedName("application")
    private ApplicationDetails application;

    protected LastModifiedBy(Parcel in) {
    }

    public ApplicationDetails getApplication() {
        return application;
    }

    public void setApplication(ApplicationDetails application) {
        this.application = application;
    }

    public UserDetails getUser() {
        return user;
    }

    public void setUser(UserDetails user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
    }
}
