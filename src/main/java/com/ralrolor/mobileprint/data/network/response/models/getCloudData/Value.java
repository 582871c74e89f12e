/*
 * Gson fills a drive item from Graph JSON, and a Parcel carries it between components.
 * writeToParcel writes nine fields, and the protected constructor reads them back in that order.
 * The five nested objects go through their own Parcelable code, so each nested type must itself be
 * Parcelable.
 */
package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Microsoft Graph drive item. Only files carry a download URL; folders carry "folder" instead.
 * The Parcel constructor reads the fields in the order writeToParcel writes them.
 */
public class Value implements Parcelable {
    /**
     * Android finds this static field by the name CREATOR when unmarshalling a Value.
     */
    public static final Creator<Value> CREATOR = new Creator<Value>() {
        @Override
        public Value createFromParcel(Parcel in) {
            return new Value(in);
        }

        @Override
        public Value[] newArray(int size) {
            return new Value[size];
        }
    };
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Size in bytes, as Graph reports it; a folder's size is the total of its contents, and a
     * missing key leaves 0.
     */
    @SerializedName("size")
    @Expose
    private long size;
    /**
     * Graph's short-lived, pre-authenticated download link; it is null for folders and whenever
     * the key is absent.
     */
    @SerializedName("@microsoft.graph.downloadUrl")
    @Expose
    private String microsoftGraphDownloadUrl;
    @SerializedName("parentReference")
    @Expose
    private ParentReference parentReference;
    @SerializedName("fileSystemInfo")
    @Expose
    private FileSystemInfo fileSystemInfo;
    @SerializedName("folder")
    @Expose
    private FolderPath folder;
    @SerializedName("lastModifiedBy")
    @Expose
    private LastModifiedBy lastModifiedBy;
    @SerializedName("reactions")
    @Expose
    private Reactions reactions;

    /**
     * Each nested readParcelable needs its class's loader to find the concrete type; a null
     * written by writeParcelable comes back as null.
     */
    protected Value(Parcel in) {
        id = in.readString();
        name = in.readString();
        size = in.readLong();
        microsoftGraphDownloadUrl = in.readString();
        parentReference = in.readParcelable(ParentReference.class.getClassLoader());
        fileSystemInfo = in.readParcelable(FileSystemInfo.class.getClassLoader());
        folder = in.readParcelable(FolderPath.class.getClassLoader());
        lastModifiedBy = in.readParcelable(LastModifiedBy.class.getClassLoader());
        reactions = in.readParcelable(Reactions.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getMicrosoftGraphDownloadUrl() {
        return microsoftGraphDownloadUrl;
    }

    public ParentReference getParentReference() {
        return parentReference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument i is passed down to each nested writeParcelable, so the nested objects
     * see the same write context.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeLong(size);
        parcel.writeString(microsoftGraphDownloadUrl);
        parcel.writeParcelable(parentReference, i);
        parcel.writeParcelable(fileSystemInfo, i);
        parcel.writeParcelable(folder, i);
        parcel.writeParcelable(lastModifiedBy, i);
        parcel.writeParcelable(reactions, i);
    }
}
