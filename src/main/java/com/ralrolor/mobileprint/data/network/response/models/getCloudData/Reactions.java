/*
 * Holds an item's "commentCount" from the JSON and makes it Parcelable, writing a presence byte
 * before the number so that a null count survives the round trip.
 */
package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Reactions implements Parcelable {
    public static final Creator<Reactions> CREATOR = new Creator<Reactions>() {
        @Override
        public Reactions createFromParcel(Parcel in) {
            return new Reactions(in);
        }

        @Override
        public Reactions[] newArray(int size) {
            return new Reactions[size];
        }
    };
    /**
     * Integer, so a missing key stays null rather than reading as 0 comments.
     */
    @SerializedName("commentCount")
    private Integer commentCount;

    /**
     * A 0 flag means no count was written. For a count of 4, the parcel holds byte 1 and then int
     * 4, and this constructor reads them in that order.
     */
    protected Reactions(Parcel in) {
        if (in.readByte() == 0) {
            commentCount = null;
        } else {
            commentCount = in.readInt();
        }
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        if (commentCount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(commentCount);
        }
    }
}
