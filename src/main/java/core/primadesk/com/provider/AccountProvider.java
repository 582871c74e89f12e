/*
 * Holds an account's user name, search flag, URL and SSO URL on top of the fields kept by
 * Provider, and fills them from a JSON object or from a Parcel. The superclass state always comes
 * first: each constructor and writeToParcel call super before touching these four fields, so
 * subclasses can append their own fields after them in the same stream.
 */
package core.primadesk.com.provider;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AccountProvider extends Provider implements Parcelable {
	private static final long serialVersionUID = -6030218880797645804L;

	protected String mUserName = "";

	private boolean enableSearch = false;

	protected String mUrl = "";

	private String mSsoUrl = "";

	public AccountProvider() {
		super();
	}

	/**
	 * Reads back in exactly the order writeToParcel wrote: user name, search byte, URL, SSO URL;
	 * any reordering misaligns every later field.
	 */
	public AccountProvider(Parcel in) {
		super(in);
		mUserName = in.readString();
		enableSearch = (in.readByte() != 0);
		mUrl = in.readString();
		mSsoUrl = in.readString();
	}

	public AccountProvider(JSONObject obj) {
		super(obj);
		// optString yields an empty string and optBoolean yields false when a key is absent, so no
		// field ends up null from JSON.
		this.mUserName = obj.optString("username");
		this.enableSearch = obj.optBoolean("enableSearch");
		this.mUrl = obj.optString("url");
		this.mSsoUrl = obj.optString("ssoUrl");
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public boolean isEnableSearch() {
		return enableSearch;
	}

	public void setEnableSearch(boolean enableSearch) {
		this.enableSearch = enableSearch;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getSsoUrl() {
		return mSsoUrl;
	}

	public void setSsoUrl(String mSsoUrl) {
		this.mSsoUrl = mSsoUrl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mUserName);
		// Stored as one byte, 1 or 0; the Parcel constructor treats any nonzero byte as true.
		dest.writeByte((byte) (enableSearch ? 1 : 0));
		dest.writeString(mUrl);
		dest.writeString(mSsoUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AccountProvider> CREATOR = new Parcelable.Creator<AccountProvider>() {
		public AccountProvider createFromParcel(Parcel in) {
			return new AccountProvider(in);
		}

		public AccountProvider[] newArray(int size) {
			return new AccountProvider[size];
		}
	};

}
