/*
 * Row of the favorites table holding a remote document's id, name, paths, dates, size and deleted
 * flag, also passable between Android components as a Parcelable. The Document constructor copies
 * values in, the no-argument one serves ORMLite, and the parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Equality compares only the id.
 */
package core.primadesk.com.datebase.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import core.primadesk.com.datebase.IDbEntity;
import core.primadesk.com.models.Document;

@DatabaseTable(tableName = "favorites")
public class PDFile implements IDbEntity, Parcelable {

    /**
     * The primary key is supplied from the document's favorite id, not generated by the database,
     * so saving another record with the same id updates the existing row.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String localPath = "", createDate, updatedDate, updatedLocalDate, path, name;

    @DatabaseField
    private long size = 0;

    @DatabaseField
    private boolean wasDeleted;

    public long getId() {
        return this.id;
    }

    public PDFile() {

    }

    /**
     * wasDeleted travels as one byte, 1 for true; id is read last because writeToParcel writes it
     * last.
     */
    protected PDFile(Parcel in) {
        localPath = in.readString();
        createDate = in.readString();
        updatedDate = in.readString();
        size = in.readLong();
        updatedLocalDate = in.readString();
        path = in.readString();
        name = in.readString();
        wasDeleted = in.readByte() == 1;
        id = in.readLong();
    }

    public static final Creator<PDFile> CREATOR = new Creator<PDFile>() {
        @Override
        public PDFile createFromParcel(Parcel in) {
            return new PDFile(in);
        }

        @Override
        public PDFile[] newArray(int size) {
            return new PDFile[size];
        }
    };

    public PDFile(Document parDocument, String parPath) {
        this.id = parDocument.getFavoriteId();
        this.localPath = parPath;
        this.createDate = parDocument.getCreate();
        this.size = parDocument.getSize();
        this.updatedDate = parDocument.getDateString();
        // Both updated dates start equal, taken from the same document date string.
        this.updatedLocalDate = parDocument.getDateString();
        this.path = parDocument.getFullPath();
        this.name = parDocument.getName();
    }

    public String getName() {
        return this.name;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getCreateDate() {
        return this.createDate;
    }

    public void setCreateDate(String createdDate) {
        this.createDate = createdDate;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getSize() {
        return this.size;
    }

    public void setSize(long fileSize) {
        this.size = fileSize;
    }

    public String getUpdatedDate() {
        return this.updatedDate;
    }

    public void setUpdatedDate(String lastModifiedDate) {
        this.updatedDate = lastModifiedDate;
    }

    public String getUpdatedLocalDate() {
        return this.updatedLocalDate;
    }

    public void setUpdatedLocalDate(String lastModifiedLocalDate) {
        this.updatedLocalDate = lastModifiedLocalDate;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean wasDeleted() {
        return this.wasDeleted;
    }

    public void setWasDeleted(Boolean wasDeleted) {
        // Unboxes the argument, so passing null throws NullPointerException.
        this.wasDeleted = wasDeleted.booleanValue();
    }

    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localPath);
        dest.writeString(createDate);
        dest.writeString(updatedDate);
        dest.writeLong(size);
        dest.writeString(updatedLocalDate);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeByte(wasDeleted ? (byte) 1 : 0);
        dest.writeLong(id);
    }

    public boolean equals(Object object) {
        // Two records with the same id are equal whatever their other fields; null or any other
        // type is unequal.
        return (object instanceof PDFile) && ((PDFile) object).id == this.id;
    }
}
