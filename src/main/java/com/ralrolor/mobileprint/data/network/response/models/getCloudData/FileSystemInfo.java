/*
 * Carries a file's created and last-modified timestamps as Gson reads them, and lets them travel
 * between Android components as a Parcelable. Both values stay as the raw strings from the JSON;
 * nothing here parses them into dates.
 */
package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FileSystemInfo implements Parcelable {
    /**
     * Android uses CREATOR to rebuild instances and arrays of this type from a Parcel.
     */
    public static final Creator<FileSystemInfo> CREATOR = new Creator<FileSystemInfo>() {
        @Override
        public FileSystemInfo createFromParcel(Parcel in) {
            return new FileSystemInfo(in);
        }

        @Override
        public FileSystemInfo[] newArray(int size) {
            return new FileSystemInfo[size];
        }
    };
    @SerializedName("createdDateTime")
    private String createdDateTime;
    @SerializedName("lastModifiedDateTime")
    private String lastModifiedDateTime;

    /**
     * Reads the two strings in the same order writeToParcel writes them; swapping either side
     * would put the created time into the modified field. readString returns null for a null
     * string that was written.
     */
    protected FileSystemInfo(Parcel in) {
        createdDateTime = in.readString();
        lastModifiedDateTime = in.readString();
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        parcel.writeString(createdDateTime);
        parcel.writeString(lastModifiedDateTime);
    }
}
