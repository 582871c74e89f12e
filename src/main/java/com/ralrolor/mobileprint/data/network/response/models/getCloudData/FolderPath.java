/*
 * Describes a folder from the cloud listing through its "view" object and "childCount", and lets
 * it cross Android components as a Parcelable. Each nullable field is written behind a one-byte
 * flag, so the reading constructor knows whether a value follows.
 */
package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FolderPath implements Parcelable {
    public static final Creator<FolderPath> CREATOR = new Creator<FolderPath>() {
        @Override
        public FolderPath createFromParcel(Parcel in) {
            return new FolderPath(in);
        }

        @Override
        public FolderPath[] newArray(int size) {
            return new FolderPath[size];
        }
    };
    @SerializedName("view")
    private ViewDetails view;
    /**
     * Integer rather than int, so a missing "childCount" stays null instead of becoming 0.
     */
    @SerializedName("childCount")
    private Integer childCount;

    protected FolderPath(Parcel in) {
        // ViewDetails holds no fields, so only whether it was set travels.
        view = in.readByte() == 0 ? null : new ViewDetails();
        if (in.readByte() == 0) {
            childCount = null;
        } else {
            childCount = in.readInt();
        }
    }

    public Integer getChildCount() {
        return childCount;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public ViewDetails getView() {
        return view;
    }

    public void setView(ViewDetails view) {
        this.view = view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        // The order must match the constructor: first the view flag, then the childCount flag and,
        // only when the count is set, the int. For a set view and childCount 5, the parcel holds
        // 1, 1, 5; a null count writes only its 0 flag.
        parcel.writeByte((byte) (view == null ? 0 : 1));
        if (childCount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(childCount);
        }
    }
}
