/*
 * Plain mutable holder of the signed-in user's profile, balance and organization data, filled
 * field by field through setters. Android rebuilds a parcelled copy through CREATOR, which hands
 * the Parcel to the private constructor. The public no-argument constructor starts from empty
 * fields.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user. UserDeserializer fills it from the portal's JSON, and StorageImpl keeps it as
 * plain Gson JSON of these fields. It can be parcelled, and writeToParcel must write the fields in
 * the order the Parcel constructor reads them.
 */
public class User implements Parcelable {
    /**
     * Stored as a double, so amounts carry binary floating-point rounding: for example, 0.1 + 0.2
     * gives 0.30000000000000004.
     */
    private double balance;
    private String email;
    private String firstName;
    private String lastName;
    private String username;
    private int userId;
    private int organizationId;
    private String organizationName;
    private String organizationLongName;
    private String subOrganizationName;
    private int subOrganizationId;
    private String roleName;

    /**
     * Leaves every number at 0 and every string null until the setters run.
     */
    public User() {
    }

    /**
     * Reads the twelve fields back in writeToParcel's order: one double, then strings and ints
     * interleaved. Swapping two reads of the same type would silently swap their values, and a
     * type mismatch would misread everything after it.
     */
    private User(Parcel in) {
        this.balance = in.readDouble();
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.username = in.readString();
        this.userId = in.readInt();
        this.organizationId = in.readInt();
        this.organizationName = in.readString();
        this.organizationLongName = in.readString();
        this.subOrganizationName = in.readString();
        this.subOrganizationId = in.readInt();
        this.roleName = in.readString();
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setOrganizationId(int organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setOrganizationLongName(String organizationLongName) {
        this.organizationLongName = organizationLongName;
    }

    public String getSubOrganizationName() {
        return subOrganizationName;
    }

    public void setSubOrganizationName(String subOrganizationName) {
        this.subOrganizationName = subOrganizationName;
    }

    public void setSubOrganizationId(int subOrganizationId) {
        this.subOrganizationId = subOrganizationId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * Returns 0 because the user holds no file descriptors, only primitives and strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null strings survive the round trip, since Parcel.writeString and readString both carry
     * null; the flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.balance);
        dest.writeString(this.email);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.username);
        dest.writeInt(this.userId);
        dest.writeInt(this.organizationId);
        dest.writeString(this.organizationName);
        dest.writeString(this.organizationLongName);
        dest.writeString(this.subOrganizationName);
        dest.writeInt(this.subOrganizationId);
        dest.writeString(this.roleName);
    }

    /**
     * Android looks up this static field by the name CREATOR to unmarshal a User; newArray only
     * allocates an array of nulls.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
