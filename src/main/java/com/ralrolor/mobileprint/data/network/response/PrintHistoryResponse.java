/*
 * Holds one page of print history parsed by Gson from a JSON body with success, errorCode,
 * errorMessage, paging and data keys, and lets the whole result pass between Android components as
 * a Parcelable. Gson writes the fields directly. The Parcel constructor and writeToParcel must
 * handle the five fields in the same order, and the nested Paging and HistoryItem types parcel
 * themselves.
 */
package com.ralrolor.mobileprint.data.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrolor.mobileprint.data.network.response.models.HistoryItem;
import com.ralrolor.mobileprint.data.network.response.models.Paging;
import com.google.gson.annotations.SerializedName;

public class PrintHistoryResponse implements Parcelable {
    @SerializedName("success")
    private boolean success;

    @SerializedName("errorCode")
    private int errorCode;

    @SerializedName("errorMessage")
    private String errorMessage;

    @SerializedName("paging")
    private Paging paging;

    @SerializedName("data")
    private HistoryItem[] historyItems;

    private PrintHistoryResponse(Parcel in) {
        // The success flag travels as a byte: writeToParcel stores 1 or 0, and any non-zero byte
        // reads back as true.
        this.success = in.readByte() != 0;
        this.errorCode = in.readInt();
        this.errorMessage = in.readString();
        // readParcelable needs a class loader to rebuild the nested Paging, and a null paging
        // written by writeParcelable comes back as null.
        this.paging = in.readParcelable(Paging.class.getClassLoader());
        // createTypedArray builds each element with HistoryItem.CREATOR, matching the
        // writeTypedArray call in writeToParcel.
        this.historyItems = in.createTypedArray(HistoryItem.CREATOR);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Paging getPaging() {
        return paging;
    }

    public HistoryItem[] getHistoryItems() {
        return historyItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.success ? 1 : 0));
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorMessage);
        dest.writeParcelable(this.paging, flags);
        dest.writeTypedArray(this.historyItems, flags);
    }


    public static final Parcelable.Creator<PrintHistoryResponse> CREATOR = new Parcelable.Creator<PrintHistoryResponse>() {
        @Override
        public PrintHistoryResponse createFromParcel(Parcel source) {
            return new PrintHistoryResponse(source);
        }

        @Override
        public PrintHistoryResponse[] newArray(int size) {
            return new PrintHistoryResponse[size];
        }
    };
}
