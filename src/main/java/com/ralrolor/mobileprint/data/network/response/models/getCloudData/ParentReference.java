/*
 * Carries a drive id that Gson reads from JSON and that a Parcel moves between components; CREATOR
 * and writeToParcel both deal with the single driveId string.
 */
package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Where a drive item lives: the drive its children are listed in.
 */
public class ParentReference implements Parcelable {
    public static final Creator<ParentReference> CREATOR = new Creator<ParentReference>() {
        @Override
        public ParentReference createFromParcel(Parcel in) {
            return new ParentReference(in);
        }

        @Override
        public ParentReference[] newArray(int size) {
            return new ParentReference[size];
        }
    };
    @SerializedName("driveId")
    private String driveId;

    /**
     * Reads only driveId, matching the one string writeToParcel writes; a field added later must
     * be written and read in the same order.
     */
    protected ParentReference(Parcel in) {
        driveId = in.readString();
    }

    public String getDriveId() {
        return driveId;
    }

    /**
     * Returns 0 because no file descriptors are held.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        parcel.writeString(driveId);
    }
}
