/*
 * Models a search hit as a Document built from a search-result JSON object, with an extra folder
 * field, and can be sent between Android components as a Parcelable. Three static comparators sort
 * hits by name, size or date. When the JSON has no path, the constructor builds one from the user
 * id, the hit's id and its tag. Writing and reading the Parcel must keep exactly the same field
 * order.
 */
package core.primadesk.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import core.primadesk.com.user.UserMgr;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class SearchDocument extends Document implements Parcelable {

    /**
     * Ignores case, so "Report" and "report" compare equal.
     */
    public static final Comparator<SearchDocument> nameComparator = new Comparator<SearchDocument>() {
        @Override
        public int compare(SearchDocument o1, SearchDocument o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    public static final Comparator<SearchDocument> sizeComparator = new Comparator<SearchDocument>() {
        @Override
        public int compare(SearchDocument o1, SearchDocument o2) {
            return o1.getSize().compareTo(o2.getSize());
        }
    };

    public static final Comparator<SearchDocument> dateComparator = new Comparator<SearchDocument>() {
        @Override
        public int compare(SearchDocument o1, SearchDocument o2) {
            // Hits with no date sort before dated ones, and two undated hits compare equal.
            Date date1 = o1.getDate();
            Date date2 = o2.getDate();
            if ((date1 != null) && (date2 != null)) {
                return date1.compareTo(date2);
            } else if ((date1 == null) && (date2 != null)) {
                return -1;
            } else if (date1 != null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    private String mFolder;

    public SearchDocument(JSONObject obj) {
        super(obj);

        // These assignments run after super(obj), so they replace whatever the base constructor
        // set. mProvider also takes the account name.
        mUniqueProviderId = obj.optInt("providerId");
        mAccount = obj.optString("accountName");
        mProvider = obj.optString("accountName");
        mSize = obj.optLong("size",0);
        mType = 4;
        mName = obj.optString("header");
        mDate = obj.optString("date");
        mFullPath = obj.optString("path");
        mFolder = obj.optString("folder");
        // Example: with mId "12.abc", tag "x;y;inbox" and user id 5, the path becomes
        // "pd/5/docs/12/inbox/abc". If the tag has fewer than three parts, "~" takes the place of
        // the folder segment.
        if (mFullPath.isEmpty()){
            String tag = obj.optString("tag");
            String[] parts = tag.split(";");
            int userId = UserMgr.getInstance().getUserInfo().getId();
            if (parts.length > 2) {
                mFullPath = "pd/" + userId + "/docs/"+ searchProviderId(mId) + "/" + parts[2]+ "/"+ searchIdtoId(mId);
            } else {
                mFullPath = "pd/" + userId + "/docs/"+ searchProviderId(mId) + "/" + "~"+ "/"+ searchIdtoId(mId);
            }
        }
        // Drops the first two characters, so "pd/5/docs/12/inbox/abc" gives mPath
        // "/5/docs/12/inbox/abc". A full path of two characters or fewer keeps the inherited
        // mPath.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }
    }

    /**
     * Returns the text before the first dot: "12.abc" gives "12". With no dot, or a dot at index
     * 0, the whole id comes back.
     */
    private String searchProviderId(String id) {
        int loc = id.indexOf('.');
        if (loc > 0) {
            return id.substring(0,loc);
        } else {
            return id;
        }
    }

    /**
     * Returns the text after the first dot, so "12.a.b" gives "a.b". The same no-dot and
     * leading-dot cases return the whole id.
     */
    private String searchIdtoId(String id) {
        int loc = id.indexOf('.');
        if (loc > 0) {
            return id.substring(loc+1);
        } else {
            return id;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // writeValue is used so that a null size survives the round trip. The constructor reads it
        // back as a Long, and the fields that follow must stay in this order to match.
        out.writeValue(mSize);
        out.writeString(mName);
        out.writeString(mPath);
        out.writeString(mFullPath);
        out.writeString(mId);
        out.writeString(mDate);
        out.writeString(mAccount);
        out.writeInt(mUniqueProviderId);
        out.writeInt(mParentId);
        out.writeInt(mType);
        out.writeString(mProvider);
        out.writeString(mFolder);
    }

    public static final Parcelable.Creator<SearchDocument> CREATOR = new Parcelable.Creator<SearchDocument>() {
        @Override
        public SearchDocument createFromParcel(Parcel in) {
            return new SearchDocument(in);
        }

        @Override
        public SearchDocument[] newArray(int size) {
            return new SearchDocument[size];
        }
    };

    /**
     * Reads the base fields first, then this class's fields, in the order writeToParcel wrote
     * them.
     */
    public SearchDocument(Parcel in) {
        super(in);
        mSize = (Long)in.readValue(Long.class.getClassLoader());
        mName = in.readString();
        mPath = in.readString();
        mFullPath = in.readString();
        mId = in.readString();
        mDate = in.readString();
        mAccount = in.readString();
        mUniqueProviderId = in.readInt();
        mParentId = in.readInt();
        mType = in.readInt();
        mProvider = in.readString();
        mFolder = in.readString();
    }

    public String getFolder() {
        return mFolder;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here includes a file descriptor.
        return 0;
    }
}
