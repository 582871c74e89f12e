/*
 * Parcelable model of the paging block in a paged response: start index, page size, page number,
 * total records and total pages. Gson fills it, and it is parceled along with its parent response.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Paging implements Parcelable {
    @SerializedName("startIndex")
    private int startIndex;

    @SerializedName("pageSize")
    private int pageSize;

    @SerializedName("pageNum")
    private int pageNum;

    @SerializedName("totalRecords")
    private int totalRecords;

    @SerializedName("totalPages")
    private int totalPages;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.startIndex);
        dest.writeInt(this.pageSize);
        dest.writeInt(this.pageNum);
        dest.writeInt(this.totalRecords);
        dest.writeInt(this.totalPages);
    }


    /**
     * The constructor is private, so instances come only from Gson or CREATOR. Without a
     * no-argument constructor, Gson allocates the object without running any constructor. The five
     * int reads must keep the order of writeToParcel.
     */
    private Paging(Parcel in) {
        this.startIndex = in.readInt();
        this.pageSize = in.readInt();
        this.pageNum = in.readInt();
        this.totalRecords = in.readInt();
        this.totalPages = in.readInt();
    }

    public static final Parcelable.Creator<Paging> CREATOR = new Parcelable.Creator<Paging>() {
        @Override
        public Paging createFromParcel(Parcel source) {
            return new Paging(source);
        }

        @Override
        public Paging[] newArray(int size) {
            return new Paging[size];
        }
    };
}
