/*
 * Gson model for one uploaded job with a release code, status, black-and-white cost and expiry,
 * also passed as a Parcelable. Helpers split the file name, format the upload date and turn the
 * expiry into a day, hour and minute string. The Parcel constructor and writeToParcel share one
 * order for all nine fields.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PendingJob implements Parcelable {
    @SerializedName("jobId")
    private long jobId;

    @SerializedName("uploadedTimestamp")
    private Date uploadedTimestamp;

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("fileSize")
    private long fileSize;

    @SerializedName("numPages")
    private int numPages;

    @SerializedName("releaseCode")
    private String releaseCode;

    @SerializedName("expiry")
    private long expiry;

    @SerializedName("costBW")
    private double costBW;

    @SerializedName("status")
    private String status;

    public static final Parcelable.Creator<PendingJob> CREATOR = new Parcelable.Creator<PendingJob>() {
        @Override
        public PendingJob createFromParcel(Parcel source) {
            return new PendingJob(source);
        }

        @Override
        public PendingJob[] newArray(int size) {
            return new PendingJob[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these nine values in this same order. A new field must go
        // into both methods at the same position.
        dest.writeLong(this.jobId);
        dest.writeString(this.fileName);
        dest.writeLong(this.fileSize);
        // A null Date is written and read back as null through Java serialization.
        dest.writeSerializable(this.uploadedTimestamp);
        dest.writeInt(this.numPages);
        dest.writeString(this.releaseCode);
        dest.writeLong(this.expiry);
        dest.writeDouble(this.costBW);
        dest.writeString(this.status);
    }

    private PendingJob(Parcel in) {
        this.jobId = in.readLong();
        this.fileName = in.readString();
        this.fileSize = in.readLong();
        this.uploadedTimestamp = (Date) in.readSerializable();
        this.numPages = in.readInt();
        this.releaseCode = in.readString();
        this.expiry = in.readLong();
        this.costBW = in.readDouble();
        this.status = in.readString();
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Private: callers get the upload date only as text through getPrettyDate.
     */
    private Date getUploadedTimestamp() {
        return uploadedTimestamp;
    }

    public void setUploadedTimestamp(Date uploadedTimestamp) {
        this.uploadedTimestamp = uploadedTimestamp;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public String getReleaseCode() {
        return releaseCode;
    }

    public void setReleaseCode(String releaseCode) {
        this.releaseCode = releaseCode;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public double getCostBW() {
        return costBW;
    }

    public void setCostBW(double costBW) {
        this.costBW = costBW;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSimpleFileName(){
        int i = fileName.lastIndexOf(".");
        // Because i must be above 0, a name whose only dot is its first character, such as ".pdf",
        // is returned whole. "a.b.pdf" gives "a.b".
        if (i > 0 && i < fileName.length()) {
            return fileName.substring(0,i);
        } else {
            return fileName;
        }
    }
    public String getTypeOfFile(){
        int i = fileName.lastIndexOf(".");
        // Returns an empty string when there is no dot or only a leading one. "doc." also gives an
        // empty string, since i + 1 equals the length.
        if (i > 0 && i < fileName.length()) {
            return fileName.substring(i + 1);
        } else {
            return "";
        }
    }

    public String getPrettyDate(){
        // The formatter uses the default time zone, so the printed day follows the device's zone.
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Calendar dateCreated = Calendar.getInstance();
        dateCreated.setTimeInMillis(getUploadedTimestamp().getTime());
        return sdf.format(dateCreated.getTime());
    }

    /**
     * Treats expiry as milliseconds. For 90,061,000 it gets 90,061 seconds: 1 day with 3,661
     * seconds left, then 1 hour with 61 seconds left, then 1 minute, giving "1d1h1m". Leftover
     * seconds are dropped and no zero padding is added.
     */
    public String getRemainTime() {
        long dayInt = expiry / 1000 / 86400;
        long secondBufPerDay = expiry / 1000 - 86400 * dayInt;

        long hoursInt = secondBufPerDay / 3600;
        long secondBufPerHour = secondBufPerDay - hoursInt * 3600;

        long minutesInt = secondBufPerHour / 60;

        String dayString = String.valueOf(dayInt);
        String hoursString = String.valueOf(hoursInt);
        String minutesString = String.valueOf(minutesInt);
        return dayString.concat("d").concat(hoursString).concat("h").concat(minutesString).concat("m");
    }
}
