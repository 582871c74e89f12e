/*
 * Describes a document account: display fields, ids, paths, activity and authorization flags, and
 * storage quota and usage, all layered over AccountProvider. It is built from JSON or a Parcel,
 * and writeToParcel must emit fields in the same order the Parcel constructor reads them, after
 * the superclass fields. sizeToString turns a byte count such as the quota or usage into readable
 * text.
 */
package core.primadesk.com.provider;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class DocumentAccount extends AccountProvider implements Parcelable {
	private static final long serialVersionUID = 6968784005048580750L;
	private String mText = "";
	private String mNurl = "";
	private String mCls = "";
	private String mImage = "";
	private String mStringType = "";
	private boolean allowDrag = false;
	private String mCssProviderName = "";
	private String mStringId = "";
	private String mPath = "";
	private String mFullPath = "";

	/**
	 * Active and authorized default to true and the numeric fields to -1; the JSON constructor
	 * keeps these defaults when keys are missing.
	 */
	private boolean isActive = true;
	private int mProviderId = -1;
	private long mSpaceQuota = -1;
	private long mSpaceUsed = -1;
	private boolean isAuthorized = true;

	public DocumentAccount() {
	}

	public DocumentAccount(Parcel in) {
		super(in);
		mText = in.readString();
		mNurl = in.readString();
		mCls = in.readString();
		mImage = in.readString();
		mStringType = in.readString();
		// Booleans here travel as ints, unlike the byte used by AccountProvider, so both sides
		// must keep the int form.
		allowDrag = in.readInt() == 1 ? true : false;
		mCssProviderName = in.readString();
		mStringId = in.readString();
		mPath = in.readString();
		mFullPath = in.readString();
		isActive = in.readInt() == 1 ? true : false;
		mProviderId = in.readInt();
		mSpaceQuota = in.readLong();
		mSpaceUsed = in.readLong();
		isAuthorized = in.readInt() == 1 ? true : false;
	}

	public DocumentAccount(JSONObject jsonobj) {
		super(jsonobj);
		this.mText = jsonobj.optString("text");
		this.mNurl = jsonobj.optString("nurl");
		this.mCls = jsonobj.optString("cls");
		this.mImage = jsonobj.optString("image");
		this.mStringType = jsonobj.optString("type");
		this.allowDrag = jsonobj.optBoolean("allowDrag");
		mUrl = jsonobj.optString("url");
		this.mCssProviderName = jsonobj.optString("cssProviderName");
		this.mStringId = jsonobj.optString("id");
		// Keeps only the text after the last slash, e.g. "root/folder/42" becomes "42"; a trailing
		// slash, as in "abc/", fails the length check and leaves the id unchanged.
		int index = mStringId.lastIndexOf("/");
		if (index >= 0 && index + 1 < mStringId.length())
			mStringId = mStringId.substring(index + 1);
		this.mFullPath = jsonobj.optString("path");
		// Drops the first two characters of the path, e.g. "//docs/a" gives "docs/a"; a path of
		// two characters or fewer leaves mPath as the empty string.
		if (mFullPath.length() > 2)
			this.mPath = mFullPath.substring(2);
		this.isActive = jsonobj.optBoolean("active", true);
		this.mProviderId = jsonobj.optInt("providerId", -1);
		this.mSpaceUsed = jsonobj.optLong("spaceUsed", -1);
		this.mSpaceQuota = jsonobj.optLong("spaceQuota", -1);
		this.isAuthorized = jsonobj.optBoolean("authorized", true);
	}

	public String getFullPath() {
		return mFullPath;
	}

	public void setFullPath(String mFullPath) {
		this.mFullPath = mFullPath;
	}

	public String getText() {
		return mText;
	}

	public void setText(String mText) {
		this.mText = mText;
	}

	public String getnUrl() {
		return mNurl;
	}

	public void setnUrl(String mNurl) {
		this.mNurl = mNurl;
	}

	public String getCls() {
		return mCls;
	}

	public void setCls(String mCls) {
		this.mCls = mCls;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String mImage) {
		this.mImage = mImage;
	}

	public String getStringType() {
		return mStringType;
	}

	public void setStringType(String mStringType) {
		this.mStringType = mStringType;
	}

	public boolean isAllowDrag() {
		return allowDrag;
	}

	public void setAllowDrag(boolean allowDrag) {
		this.allowDrag = allowDrag;
	}

	public String getCssProviderName() {
		return mCssProviderName;
	}

	public void setCssProviderName(String mCssProviderName) {
		this.mCssProviderName = mCssProviderName;
	}

	public String getStringId() {
		return mStringId;
	}

	public void setStringId(String mStringId) {
		this.mStringId = mStringId;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	@Override
	public String getUserName() {
		return mUserName;
	}

	@Override
	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getProviderId() {
		return mProviderId;
	}

	public void setProviderId(int mProviderId) {
		this.mProviderId = mProviderId;
	}

	public long getSpaseQuota() {
		return mSpaceQuota;
	}

	public void setSpaseQuota(long mSpaseQuota) {
		this.mSpaceQuota = mSpaseQuota;
	}

	public long getSpaceUsed() {
		return mSpaceUsed;
	}

	public void setSpaceUsed(long mSpaceUsed) {
		this.mSpaceUsed = mSpaceUsed;
	}

	public boolean isAuthorized() {
		return isAuthorized;
	}

	public void setAuthorized(boolean isAuthorized) {
		this.isAuthorized = isAuthorized;
	}

	/**
	 * Picks a unit by thresholds of powers of 1024, with more decimals for larger units: 500 gives
	 * "500bytes", 1536 gives 1.5 so "1.5KB", 2048 gives "2KB" because # drops trailing zeros,
	 * 3221225472 gives "3GB", and any negative value such as the -1 default gives an empty string.
	 */
	public static String sizeToString(long val) {
		double ld = val;
		DecimalFormat ld3 = new DecimalFormat("#.###");
		DecimalFormat ld2 = new DecimalFormat("#.##");
		DecimalFormat ld1 = new DecimalFormat("#.#");

		return val < 0 ? "" : val < 1024 ? String.format("%sbytes",
				ld1.format(ld)) : val < 1024 * 1024 ? String.format("%sKB",
				ld1.format(ld / 1024)) : val < 1024 * 1024 * 1024 ? String
				.format("%sMB", ld2.format(ld / (1024 * 1024))) : String.format(
				"%sGB", ld3.format(ld / (1024 * 1024 * 1024)));
	}

	/**
	 * Superclass fields are written first, then these fifteen in the exact order the Parcel
	 * constructor reads them; adding a field means adding it at the same position in both places.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mText);
		dest.writeString(mNurl);
		dest.writeString(mCls);
		dest.writeString(mImage);
		dest.writeString(mStringType);
		dest.writeInt(allowDrag ? 1 : 0);
		dest.writeString(mCssProviderName);
		dest.writeString(mStringId);
		dest.writeString(mPath);
		dest.writeString(mFullPath);
		dest.writeInt(isActive ? 1 : 0);
		dest.writeInt(mProviderId);
		dest.writeLong(mSpaceQuota);
		dest.writeLong(mSpaceUsed);
		dest.writeInt(isAuthorized ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Lets Android rebuild a DocumentAccount from a Parcel by calling the Parcel constructor.
	 */
	public static final Parcelable.Creator<DocumentAccount> CREATOR = new Parcelable.Creator<DocumentAccount>() {
		public DocumentAccount createFromParcel(Parcel in) {
			return new DocumentAccount(in);
		}

		public DocumentAccount[] newArray(int size) {
			return new DocumentAccount[size];
		}
	};
}
