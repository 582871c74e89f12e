/*
 * Gson model for one finished print job that can also be passed as a Parcelable, with helpers that
 * split the file name and format the print date. Gson fills the fields from the JSON keys. The
 * Parcel constructor and writeToParcel handle seven fields in one shared order, which differs from
 * the declaration order.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HistoryItem implements Parcelable {
    private static final String DATE_PATTERN = "MM/dd/yyyy";

    @SerializedName("printedJobId")
    private int printedJobId;

    @SerializedName("printedTimestamp")
    private Date printedTimestamp;

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("fileSize")
    private double fileSize;

    @SerializedName("numPages")
    private int numPages;

    @SerializedName("copies")
    private int copies;

    @SerializedName("cost")
    private double cost;

    /**
     * The reads here must mirror writeToParcel exactly. The timestamp comes fifth, after cost, and
     * reading in any other order would shift every later value.
     */
    private HistoryItem(Parcel in) {
        this.printedJobId = in.readInt();
        this.fileName = in.readString();
        this.numPages = in.readInt();
        this.cost = in.readDouble();
        // The Date goes through Java serialization, so a null timestamp comes back as null.
        this.printedTimestamp = (Date) in.readSerializable();
        this.fileSize = in.readDouble();
        this.copies = in.readInt();
    }

    public int getPrintedJobId() {
        return printedJobId;
    }

    public void setPrintedJobId(int printedJobId) {
        this.printedJobId = printedJobId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Private: callers see the date only as text through getPrettyDate.
     */
    private Date getPrintedTimestamp() {
        return printedTimestamp;
    }

    public void setPrintedTimestamp(Date printedTimestamp) {
        this.printedTimestamp = printedTimestamp;
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.printedJobId);
        dest.writeString(this.fileName);
        dest.writeInt(this.numPages);
        dest.writeDouble(this.cost);
        dest.writeSerializable(this.printedTimestamp);
        dest.writeDouble(this.fileSize);
        dest.writeInt(this.copies);
    }

    public String getSimpleFileName(){
        // lastIndexOf finds the last dot, so "report.final.pdf" gives "report.final".
        int i = fileName.lastIndexOf(".");
        // no extension: the whole name is the simple name
        if (i < 0) {
            return fileName;
        }
        return fileName.substring(0,i);
    }

    public String getTypeOfFile(){
        // With no dot, i is -1 and substring(0) returns the whole name. For "scan.PDF" the result
        // is "PDF", with its case kept.
        int i = fileName.lastIndexOf(".");
        return fileName.substring(i+1);
    }

    public String getPrettyDate() {
        Calendar dateCreated = Calendar.getInstance();
        dateCreated.setTimeInMillis(getPrintedTimestamp().getTime());
        // A new formatter is made on each call, and Locale.US fixes the digits. The device's
        // default time zone decides the day, so the same instant can print as different days in
        // different zones.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        return sdf.format(dateCreated.getTime());
    }

    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel source) {
            return new HistoryItem(source);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };
}
