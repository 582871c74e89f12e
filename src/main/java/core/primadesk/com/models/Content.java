/*
 * Holds the shared fields of an item from a content provider (ids, account, provider name, a type
 * flag and a date kept as text) and carries them between Android components through a Parcel.
 * Items can be built empty, from a JSON object or from a parcel. The date text is parsed on demand
 * with one of three patterns, and each returns null when the text does not match.
 */
package core.primadesk.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Model representing the data on any of our content providers
 *
 */
public class Content implements Parcelable {

  /**
   * The type constants are single bits so they can be combined; TYPE_ALL is 1 | 2 | 4 = 7.
   */
  public static final int TYPE_PHOTO = 1;
  public static final int TYPE_EMAIL = 1 << 1;
  public static final int TYPE_DOCUMENT = 1 << 2;
  public static final int TYPE_ALL = TYPE_PHOTO | TYPE_EMAIL | TYPE_DOCUMENT;

  public static final String DOCUMENT_RESULT = "7";
  public static final String EMAIL_RESULT = "6";
  public static final String PHOTO_RESULT = "1";

  protected String mId;
  protected String mDate;
  protected String mAccount;
  protected int mUniqueProviderId;
  protected int mParentId;
  protected String mProvider;
  protected int mType;

  /**
   * Strings default to empty and the numeric fields and type to -1, so unset values read as -1.
   */
  public Content() {
    mId = "";
    mDate = "";
    mAccount = "";
    mUniqueProviderId = -1;
    mParentId = -1;
    mType = -1;
    mProvider = "";
  }

  /**
   * A missing string key becomes an empty string via optString, and a missing int becomes -1. The
   * type is always TYPE_DOCUMENT, whatever the JSON holds.
   */
  public Content(JSONObject json) {
    mId = json.optString("id");
    mDate = json.optString("update");
    mAccount = json.optString("account");
    mUniqueProviderId = json.optInt("uniqueProviderId", -1);
    mParentId = json.optInt("parentId", -1);
    mType = TYPE_DOCUMENT;
    mProvider = json.optString("provider");
  }

  public int getType() {
    return mType;
  }

  /**
   * A 12-hour pattern with seconds and an AM/PM marker, in the default locale. It returns null,
   * after printing the stack trace, when mDate does not match.
   */
  public Date getFullDate() {
    // parse the date
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
    Date date;
    try {
      date = sdf.parse(mDate);
    } catch (ParseException e) {
      e.printStackTrace();
      date = null;
    }
    return date;
  }

  /**
   * Like getFullDate, but with a two-digit year and no seconds.
   */
  public Date getDate() {
    // parse the date
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm aa");
    Date date;
    try {
      date = sdf.parse(mDate);
    } catch (ParseException e) {
      e.printStackTrace();
      date = null;
    }
    return date;
  }

  /**
   * Parses a month-name date like the text SDFileService stores for local files, which matches
   * only where the default locale's date format fits this pattern.
   */
  public Date getSDDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
    Date date;
    try {
      date = sdf.parse(mDate);
    } catch (ParseException e) {
      e.printStackTrace();
      date = null;
    }
    return date;
  }

  public void setType(int type) {
    mType = type;
  }

  public String getId() {
    return mId;
  }
  public void setId(String id) {
    mId = id;
  }

  public String getAccount() {
    return mAccount;
  }
  public void setAccount(String account) {
    mAccount = account;
  }

  public int getUniqueProviderId() {
    return mUniqueProviderId;
  }
  public void setUniqueProviderId(int providerId) {
    mUniqueProviderId = providerId;
  }

  public String getDateString() {
    return mDate;
  }
  public void setDateString(String date) {
    mDate = date;
  }

  public String getProvider() {
    return mProvider;
  }
  public void setProvider(String provider) {
    mProvider = provider;
  }

  public int getmParentId() {
    return mParentId;
  }

  /* parcelable implementation */

  protected Content(Parcel in) {
    // Fields are read in exactly the order writeToParcel writes them; changing one order without
    // the other shifts every later field.
    mId = in.readString();
    mDate = in.readString();
    mAccount = in.readString();
    mUniqueProviderId = in.readInt();
    mParentId = in.readInt();
    mType = in.readInt();
    mProvider = in.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mId);
    dest.writeString(mDate);
    dest.writeString(mAccount);
    dest.writeInt(mUniqueProviderId);
    dest.writeInt(mParentId);
    dest.writeInt(mType);
    dest.writeString(mProvider);
  }

  /**
   * Parcelable requires this static CREATOR so the framework can rebuild Content objects and
   * arrays from a parcel.
   */
  public static final Parcelable.Creator<Content> CREATOR = new Creator<Content>() {
    @Override public Content createFromParcel(Parcel in) {
      return new Content(in);
    }

    @Override public Content[] newArray(int size) {
      return new Content[size];
    }
  };
}
