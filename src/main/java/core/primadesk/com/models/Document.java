/*
 * Models a file or folder from a remote document service, built from a JSON listing, copied
 * through clone, or passed between Android components through a Parcel. The JSON constructor
 * normalizes its input: it trims the id to its last path segment, gives folders a size of -1 and
 * derives a short path from the full path. Display helpers turn the size and name into a readable
 * size string, a MIME type, an extension and a drawable icon id. Static comparators order lists by
 * name, size or one of three dates. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package core.primadesk.com.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.R;
import core.primadesk.com.network.PrimadeskNetworkManager;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONObject;

public class Document extends Content implements Parcelable, Serializable {

    // region Member Fields
    private String mText = "";
    /**
     * Document Service owner
     */
    // mProvider defined in the CONTENT class

    private String mCls = "";

    private String mAlbumName = "";

    private boolean mLeaf = false;

    private boolean mAllowDrag = false;

    /**
     * Size in bytes. The JSON constructor sets -1 for folders and 0 when the key is absent. It is
     * boxed, so it must be non-null before getStringSize or sizeComparator unbox it.
     */
    protected Long mSize = 0L;

    private String mFolferId = "";

    private boolean mIsFolder = false;

    private String mThumbnail = "";

    protected String mName = "";

    /**
     * Holds mFullPath without its first two characters. Only the JSON constructor sets it, and
     * only when the full path is longer than two characters; otherwise it stays empty until
     * setPath is called.
     */
    protected String mPath = "";

    protected String mFullPath = "";

    /**
     * Set to -1 when the JSON has no backupFlag key.
     */
    private int mBackupFlag = -1;

    private String mNdocurl = "";

    private String mDocurl = "";
    /* create url */
    private String mCreate = "";

    private String mUrl = "";

    /* edit url, needed to create the citrix command */
    private String mXenAppLauncherURI = "";

    /* preview URL */
    private String mPreviewUrl = "";
    // endregion

    // region Constructors
    public Document() {
        super();
        // Sets the shared type code to 4; Email sets 2 for its own instances.
        mType = 4;
    }

    protected Document(Parcel in) {
        // Reads the superclass fields first, then this class's fields. Each read must match the
        // type and position of its write in writeToParcel, or every later field is read from the
        // wrong bytes.
        super(in);
        mText = in.readString();
        mCls = in.readString();
        mAlbumName = in.readString();
        mLeaf = in.readByte() != 0;
        mAllowDrag = in.readByte() != 0;
        mSize = (Long) in.readValue(Long.class.getClassLoader());
        mFolferId = in.readString();
        mIsFolder = in.readByte() != 0;
        mThumbnail = in.readString();
        mName = in.readString();
        mPath = in.readString();
        mFullPath = in.readString();
        mBackupFlag = in.readInt();
        mNdocurl = in.readString();
        mDocurl = in.readString();
        mCreate = in.readString();
        mUrl = in.readString();
        mXenAppLauncherURI = in.readString();
        mPreviewUrl = in.readString();
        isLocal = in.readByte() != 0;
        pathToUpload = in.readString();
        // The fields from mId onward are read here too, matching the tail of writeToParcel one for
        // one.
        mId = in.readString();
        mAccount = in.readString();
        mUniqueProviderId = in.readInt();
        mParentId = in.readInt();
        mType = in.readInt();
        mProvider = in.readString();
        readOnly = in.readByte() != 0;
        favoriteId = in.readLong();
    }

    public Document(String fullPath) {
        super();
        // Only the full path is set and every other field keeps its declared default; unlike the
        // no-argument constructor, mType is not set to 4 here.
        mFullPath = fullPath;
    }

    public Document(JSONObject json) {
        super(json);
        mText = json.optString("text");
        mCls = json.optString("cls");
        mAlbumName = json.optString("albumName");
        mLeaf = json.optBoolean("leaf");
        mAllowDrag = json.optBoolean("allowDrag");
        mSize = json.optLong("size", 0L);
        mFolferId = json.optString("folderId");
        // Keeps only the text after the last slash of the id set by super(json), so "a/b/c"
        // becomes "c". An id with no slash, or one ending in a slash such as "a/b/", stays whole
        // because the guard needs at least one character after the slash.
        int index = mId.lastIndexOf("/");
        if (index >= 0 && index + 1 < mId.length()) {
            mId = mId.substring(index + 1);
        }
        mIsFolder = json.optBoolean("isFolder");
        // Folders get size -1 even if the JSON carried a size, so getStringSize shows nothing for
        // them and sizeComparator puts them before every file of size 0 or more.
        if (mIsFolder) {
            mSize = -1L;
        }
        mThumbnail = json.optString("thumbnail");
        mName = json.optString("name");
        mFullPath = json.optString("path");
        // Drops the first two characters of the full path, so "ab/docs/x.txt" gives "/docs/x.txt".
        // Paths of two characters or fewer leave mPath empty.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }
        mBackupFlag = json.optInt("backupFlag", -1);
        mNdocurl = json.optString("ndocurl");
        mDocurl = json.optString("docurl");
        mCreate = json.optString("create");
        // The JSON key "editurl" supplies the launcher URI that getXenAppURI returns.
        mXenAppLauncherURI = json.optString("editurl");
        mUrl = json.optString("url");
        mPreviewUrl = json.optString("previewURL");
        readOnly = json.optBoolean("readOnly", false);
        // Set to -1 when the JSON has no favoriteId key.
        favoriteId = json.optLong("favoriteId", -1);
    }
    // endregion

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Changes each document in place and returns the same list object, not a copy.
     */
    public static ArrayList<Document> setFilesToLocal(ArrayList<Document> docs, boolean isLocal) {
        for (Document doc : docs) {
            doc.setLocal(isLocal);
        }
        return docs;
    }

    // region Class Methods
    @Override
    protected Document clone() {
        // Builds a new Document through the no-argument constructor and copies fields across one
        // by one. Fields not assigned here, such as isLocal, favoriteId, mParentId and parentTree,
        // keep that constructor's defaults. String and Long references are shared, and both types
        // are immutable.
        Document document = new Document();
        document.mText = mText;
        document.mCls = mCls;
        document.mAlbumName = mAlbumName;
        document.mProvider = mProvider;
        document.mLeaf = mLeaf;
        document.mAllowDrag = mAllowDrag;
        document.mSize = mSize;
        document.mFolferId = mFolferId;
        document.mId = mId;
        document.mIsFolder = mIsFolder;
        document.mThumbnail = mThumbnail;
        document.mName = mName;
        document.mFullPath = mFullPath;
        document.mPath = mPath;
        document.mBackupFlag = mBackupFlag;
        document.mAccount = mAccount;
        document.mUniqueProviderId = mUniqueProviderId;
        document.mNdocurl = mNdocurl;
        document.mDocurl = mDocurl;
        document.mCreate = mCreate;
        document.mUrl = mUrl;
        document.mXenAppLauncherURI = mXenAppLauncherURI;
        document.mPreviewUrl = mPreviewUrl;
        // This is copied after construction, so it overrides the 4 set by the no-argument
        // constructor.
        document.mType = mType;
        document.pathToUpload = pathToUpload;
        document.readOnly = readOnly;
        return document;
    }

    public String getText() {
        return mText;
    }

    public String getPlayOnlineUrl() {
        // Appends the full path, as it stands, to the base URL from PrimadeskNetworkManager.
        return PrimadeskNetworkManager.DOCUMENT_PLAYONLINE_URL() + getFullPath();
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getCls() {
        return mCls;
    }

    public void setCls(String cls) {
        this.mCls = cls;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        this.mAlbumName = albumName;
    }

    public boolean isLeaf() {
        return mLeaf;
    }

    public void setLeaf(boolean leaf) {
        this.mLeaf = leaf;
    }

    public boolean isAllowDrag() {
        return mAllowDrag;
    }

    public void setAllowDrag(boolean allowDrag) {
        this.mAllowDrag = allowDrag;
    }

    public Long getSize() {
        return mSize;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public long getFavoriteId() {
        return favoriteId;
    }

    public String getStringSize() {
        // The three formats allow 3, 2 or 1 fractional digits, drop trailing zeros and use the
        // default locale's decimal separator.
        DecimalFormat dfBig = new DecimalFormat("#.###");
        DecimalFormat df = new DecimalFormat("#.##");
        DecimalFormat dfShort = new DecimalFormat("#.#");
        double dSize = mSize;
        // Units step at powers of 1024. For example, 1536 gives "1.5 KB", and 5000000 bytes is
        // 4.768... MB and prints "4.77 MB". A zero or negative size, including a folder's -1,
        // gives an empty string.
        if (mSize <= 0)
            return "";
        else if (mSize < (1024))
            return String.format("%s bytes", dfShort.format(dSize));
        else if (mSize < (1024 * 1024))
            return String.format("%s KB", dfShort.format(dSize / 1024));
        else if (mSize < (1024 * 1024 * 1024))
            return String.format("%s MB", df.format(dSize / (1024 * 1024)));
        else
            return String.format("%s GB", dfBig.format(dSize / (1024 * 1024 * 1024)));
    }

    /**
     * Local file path used for uploading. The JSON constructor never sets it, so it stays empty
     * for listed documents.
     */
    private String pathToUpload = "";

    /**
     * Document File local path
     */
    public String getPathToUpload() {
        return pathToUpload;
    }

    public void setPathToUpload(String pathToUpload) {
        this.pathToUpload = pathToUpload;
    }

    /**
     * The JSON constructor does not set this; only setLocal, setFilesToLocal and the Parcel
     * constructor change it.
     */
    private boolean isLocal;
    private long favoriteId;
    private boolean readOnly;

    public String getFolferId() {
        return mFolferId;
    }

    public void setFolferId(String folferId) {
        this.mFolferId = folferId;
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    public void setIsFolder(boolean isFolder) {
        this.mIsFolder = isFolder;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public String getName() {
        return mName;
    }

    public void setName(String Name) {
        this.mName = Name;
    }

    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String path) {
        this.mFullPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public int getBackupFlag() {
        return mBackupFlag;
    }

    public void setBackupFlag(int backupFlag) {
        this.mBackupFlag = backupFlag;
    }

    public String getNdocurl() {
        return mNdocurl;
    }

    public void setNdocurl(String ndocurl) {
        this.mNdocurl = ndocurl;
    }

    public String getDocurl() {
        return mDocurl;
    }

    public void setDocurl(String docurl) {
        this.mDocurl = docurl;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getXenAppURI() {
        // A missing launcher URI is replaced by a fixed default that is stored in the field, so
        // later clone and writeToParcel calls carry the default too.
        if (mXenAppLauncherURI.equals("")) {
            mXenAppLauncherURI = "citrixreceiver://launchapp?pid=2&inname=CitrixCloud%3AUnifiedLauncher&LCmdLine=";
        }
        return mXenAppLauncherURI;
    }

    public void setXenAppURI(String uri) {
        this.mXenAppLauncherURI = uri;
    }

    public String getCreate() {
        return mCreate;
    }

    public void setCreate(String create) {
        this.mCreate = create;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.mPreviewUrl = previewUrl;
    }

    public String getMimeType() {
        String type = null;
        String extension = null;
        // lastDotIndex must be above 0, so a name with no dot, or with only a leading dot such as
        // ".profile", gives null, while a trailing dot yields an empty extension. The extension is
        // lowercased in the default locale before lookup, and MimeTypeMap returns null for unknown
        // extensions.
        final int lastDotIndex = mName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            extension = mName.substring(lastDotIndex + 1);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()));
        }
        return type;
    }

    public String getFileExtension() {
        try {
            // With no dot, lastIndexOf gives -1 and the substring starts at 0, so "README" returns
            // "readme", while "a.tar.gz" returns "gz". The catch turns a failure, such as a null
            // name, into null.
            return mName.substring(mName.lastIndexOf(".") + 1).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    public int getIconId() {
        // Starts from the generic file icon, which is replaced only by a folder icon or a matching
        // extension icon.
        int iconId = R.drawable.file;
        if (mIsFolder) {
            iconId = R.drawable.folder;
        } else {
            final int lastDotIndex = mName.lastIndexOf('.');
            // Requires a dot after the first character and at least one character after the dot,
            // so "report.pdf" yields the extension "pdf".
            if (lastDotIndex > 0 && lastDotIndex + 1 < mName.length()) {
                String extension = mName.substring(lastDotIndex + 1);
                // Looks up a drawable named after the lowercased extension. getIdentifier returns
                // 0 when no such drawable exists, which keeps the generic file icon.
                int nameId = PrimadeskCoreApplication.getAppContext().getResources().getIdentifier(extension.toLowerCase(Locale.getDefault()), "drawable",
                        PrimadeskCoreApplication.getAppContext().getPackageName());
                if (nameId > 0) {
                    iconId = nameId;
                }
            }
        }

        return iconId;
    }

    // endregion

    // region Extension methods
    private Stack<Document> parentTree = new Stack<Document>();

    public Stack<Document> getParentTree() {
        return parentTree;
    }

    public void setParentTree(Stack<Document> parentTree) {
        this.parentTree = parentTree;
    }

    public static boolean isEquel(Document left, Document right) {
        // Two documents match when both full path and name are equal, case-sensitively, and all
        // other fields are ignored. A null document, path or name throws.
        return left.getFullPath().equals(right.getFullPath()) && left.getName().equals(right.getName());
    }

    public static final Comparator<Document> nameComparator = new Comparator<Document>() {

        @Override
        public int compare(Document left, Document right) {

            // Compares names case-insensitively, so "b.txt" and "B.txt" compare equal.
            return left.getName().compareToIgnoreCase(right.getName());
        }
    };

    public static final Comparator<Document> fullDateComparator = new Comparator<Document>() {

        @Override
        public int compare(Document left, Document right) {
            Date leftDate = left.getFullDate();
            Date rightDate = right.getFullDate();
            // Sorts ascending by getFullDate. A missing date sorts before any present date, and
            // two missing dates tie.
            if (leftDate != null && rightDate != null) {
                return leftDate.compareTo(rightDate);
            } else if (leftDate == null && rightDate != null) {
                return -1;
            } else if (leftDate != null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public static final Comparator<Document> SD_DateComparator = new Comparator<Document>() {

        @Override
        public int compare(Document left, Document right) {
            Date leftDate = left.getSDDate();
            Date rightDate = right.getSDDate();
            // Uses the same null ordering as fullDateComparator, applied to getSDDate.
            if (leftDate != null && rightDate != null) {
                return leftDate.compareTo(rightDate);
            } else if (leftDate == null && rightDate != null) {
                return -1;
            } else if (leftDate != null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public static final Comparator<Document> dateComparator = new Comparator<Document>() {

        @Override
        public int compare(Document left, Document right) {
            Date leftDate = left.getDate();
            Date rightDate = right.getDate();
            // Uses the same null ordering as fullDateComparator, applied to getDate.
            if (leftDate != null && rightDate != null) {
                return leftDate.compareTo(rightDate);
            } else if (leftDate == null && rightDate != null) {
                return -1;
            } else if (leftDate != null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public static final Comparator<Document> sizeComparator = new Comparator<Document>() {

        @Override
        public int compare(Document left, Document right) {
            // Compares the boxed sizes, so folders (-1) come before files. A null size on either
            // side throws.
            return left.getSize().compareTo(right.getSize());
        }
    };
    // endregion

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            // Rebuilds a Document through the Parcel constructor, which reads in writeToParcel's
            // order.
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first, matching super(in) in the Parcel constructor. Every write
        // below has a read at the same position there, so adding or moving a field means changing
        // both.
        super.writeToParcel(dest, flags);
        dest.writeString(mText);
        dest.writeString(mCls);
        dest.writeString(mAlbumName);
        dest.writeByte((byte) (mLeaf ? 1 : 0));
        dest.writeByte((byte) (mAllowDrag ? 1 : 0));
        // writeValue tags the value with its type, so readValue restores a Long, and a null size
        // survives as null.
        dest.writeValue(mSize);
        dest.writeString(mFolferId);
        dest.writeByte((byte) (mIsFolder ? 1 : 0));
        dest.writeString(mThumbnail);
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeString(mFullPath);
        dest.writeInt(mBackupFlag);
        dest.writeString(mNdocurl);
        dest.writeString(mDocurl);
        dest.writeString(mCreate);
        dest.writeString(mUrl);
        dest.writeString(mXenAppLauncherURI);
        dest.writeString(mPreviewUrl);
        // parentTree is not written, so a parceled copy starts with an empty stack.
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeString(pathToUpload);
        dest.writeString(mId);
        dest.writeString(mAccount);
        dest.writeInt(mUniqueProviderId);
        dest.writeInt(mParentId);
        dest.writeInt(mType);
        dest.writeString(mProvider);
        dest.writeByte((byte) (readOnly ? 1 : 0));
        dest.writeLong(favoriteId);
    }
}
