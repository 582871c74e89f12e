/*
 * Models one storage, mail, photo or service provider and defines the numeric ids that identify
 * providers. A provider is built from a JSON record, from a Parcel, or through setters, and it
 * round-trips across processes through writeToParcel and CREATOR, which must keep the same field
 * order. A static table maps provider ids to an icon drawable and a selector drawable. The icon,
 * color and text-color lookups pick the id from parentId when it is positive, else from
 * mUniqueProviderId, and use fallbacks for ids not in the table. The auth type decides whether
 * registration is local or OAuth, and two static factories build DocumentAccount entries for
 * external storage and recent documents.
 */
package core.primadesk.com.provider;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseArray;

import core.primadesk.com.R;

import java.io.File;

import org.json.JSONObject;

public class Provider implements Parcelable {
        
    /**
     * Values compared against mAuthType by canRegisterProviderLocally and
     * canRegisterProviderWithOAuth; 2 satisfies only the OAuth check, not the local one.
     */
    public static final int kProviderAuthTypeNone = 0;
    public static final int kProviderAuthTypeOAuth = 1;
    public static final int kProviderAuthTypeNoneOrOAuth = 2;
    
    /**
     * Provider ids are the keys of providerEntries. Ids without an entry, such as the mail and
     * photo ids, get the fallback drawables in the icon and color lookups.
     */
    public static final int PROVIDER_SDCARD = 1;
    public static final int PROVIDER_RECENT = 42;
    public static final String PROVIDER_RECENT_NAME = "Recent\ndocuments";
    public static final int PROVIDER_YAHOO_MAIL = 101;
    public static final int PROVIDER_HOTMAIL = 102;
    public static final int PROVIDER_AOL_MAIL = 103;
    public static final int PROVIDER_COMCAST_MAIL = 104;
    public static final int PROVIDER_POP3 = 105;
    public static final int PROVIDER_IMAP = 106;
    public static final int PROVIDER_SIFY_MAIL = 107;
    public static final int PROVIDER_REDIFF_MAIL = 108;

    public static final int PROVIDER_YAHOO_FLICKR = 109;
    public static final int PROVIDER_23PHOTOS = 110;
    public static final int PROVIDER_GOOGLE_PICASA = 111;
    public static final int PROVIDER_SMUGMUG = 112;
    public static final int PROVIDER_PHOTOBUCKET = 113;
    public static final int PROVIDER_FACEBOOK = 114;
    public static final int PROVIDER_BEBO_PHOTOS = 115;
    public static final int PROVIDER_KODAK_GALLERIES = 116;
    public static final int PROVIDER_ORKUT = 119;
    public static final int PROVIDER_WEBSHOTS = 118;
    public static final int PROVIDER_SHUTTERFLY = 117;

    public static final int PROVIDER_EXPEDIA = 125;
    public static final int PROVIDER_UNITED = 126;
    public static final int PROVIDER_AMAZON = 127;
    public static final int PROVIDER_EBAY = 128;
    public static final int PROVIDER_TOYSRUS = 129;
    public static final int PROVIDER_COSTCO = 130;

    public static final int PROVIDER_GMAIL = 100;
    public static final int PROVIDER_DEFAULT = 99;

    public static final int PROVIDER_SNAPFISH = 132;

    public static final int PROVIDER_BACKUP = 133;
    /**
     * Shares the value 133 with PROVIDER_BACKUP, so any switch or table lookup treats the two ids
     * as the same provider.
     */
    public static final int PROVIDER_PRIMADESK_DOCS_BACKUP = 133;
    public static final int PROVIDER_DROPBOX = 134;
    public static final int PROVIDER_POGOPLUG = 135;
    public static final int PROVIDER_BACKUP2 = 136;
    
    public static final int PROVIDER_BACKUP3 = 137;
    public static final int PROVIDER_IDRIVE = 140;
    public static final int PROVIDER_SKYDRIVE_PHOTOS = 141;
    public static final int PROVIDER_SHAREFILE = 142;
    public static final int PROVIDER_SKYDRIVE = 143;
    
    public static final int PROVIDER_EVERNOTE = 144;
    public static final int PROVIDER_ATTACHMENTS = 145;
    public static final int PROVIDER_FTP = 146;
    public static final int PROVIDER_YOUSENDIT = 147;
    public static final int PROVIDER_WEBDAV = 149;
    public static final int PROVIDER_SHAREPOINT = 150;
    public static final int PROVIDER_4SHARE = 151;
    public static final int PROVIDER_ADRIVE = 152;
    public static final int PROVIDER_MYDRIVE = 153;
    public static final int PROVIDER_CUBBY = 154;
    public static final int PROVIDER_GOOGLE_DRIVE = 121;
    public static final int PROVIDER_BOXNET = 122;
    public static final int PROVIDER_MYSPACE = 120;
    public static final int PROVIDER_ZOHO = 123;
    public static final int PROVIDER_SUGARSYNC = 124;
    /**
     * SDCARD_NAME and PROVIDER_SDCARD_NAME become the name and display name of the account built
     * by getSDCard.
     */
    public static final String PROVIDER_SDCARD_ACCOUNT = "Local";
    public static final String SDCARD_NAME = "/storage";
    public static final String PROVIDER_SDCARD_NAME = "SDCard";
    
    public static final int PROVIDER_DROPBOX_FOR_TEAMS5 = 169;
    public static final int PROVIDER_HUDDLE = 155;
    public static final int PROVIDER_IDRIVE_SYNC = 159;
    public static final int PROVIDER_BITCASA = 160;
    public static final int PROVIDER_YANDEX = 162;
    public static final int PROVIDER_COPYCOM = 163;
    public static final int PROVIDER_NFS = 157;
    public static final int PROVIDER_SAMBA = 156;

    public static final int PROVIDER_WFS = 164;
    public static final int PROVIDER_SHAREDWITHME = 165;
    public static final int PROVIDER_FAVORITE = 166;
    public static final int PROVIDER_SHAREDBYME = 167;
    public static final int PROVIDER_OFFICE365 = 168;
    public static final int PROVIDER_ORACLE = 170;
    public static final int PROVIDER_DROPBOX_V2 = 171;
    
    private static final long serialVersionUID = 3377809273344110855L;
    

	/**
	 * -1 means unset; the JSON constructor also falls back to -1 when "providerId" is absent.
	 */
	private int mId = -1;
	protected int mUniqueProviderId = -1;
	protected String mDisplayName = "";
	protected String mName = "";
	private String mLogo = "";
	private int mAuthType = -1;
	/**
	 * A positive parentId takes priority over mUniqueProviderId in getUniqueProviderId and in the
	 * icon, color and text-color lookups.
	 */
	private int parentId = -1;
	
    private String serviceURL = "";
	
    /**
     * The ordinal of each constant is written to the Parcel and read back through values(), so
     * reordering constants changes how already written parcels decode. Appending new ones keeps
     * them valid.
     */
    public enum ProvirerType {
    	EMAIL,
    	PHOTO,
    	DOCUMENT,
		SERVICE
    }
	
	/**
	 * Stays null when the JSON type is missing or unknown; it is written to the Parcel as -1 in
	 * that case.
	 */
	private Provider.ProvirerType mType = null;
    
	public Provider(){
	}
	
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: id, display name, name, logo,
	 * auth type, unique id, parent id, type ordinal, service URL. Any change to one side must be
	 * mirrored on the other, or later fields decode shifted.
	 */
	public Provider(Parcel parc){
		mId = parc.readInt();
		mDisplayName = parc.readString();
		mName = parc.readString();
		mLogo = parc.readString();
		mAuthType = parc.readInt();
		mUniqueProviderId = parc.readInt();
		parentId = parc.readInt();
		int val = parc.readInt();
		// -1 is the marker writeToParcel uses for a null type; any other value indexes values()
		// directly.
		mType = val != -1 ? ProvirerType.values()[val] : null;
		serviceURL = parc.readString();
	}
	
	/**
	 * Accepts only records whose "type" is one of email, photos, docs or service. Otherwise it
	 * returns before reading any field, leaving every field at its default. For example,
	 * {"type":"docs","providerId":134} gives type DOCUMENT, id 134, and -1 for auth type, unique
	 * id and parent id.
	 */
	public Provider(JSONObject json){
		
		final String type = json.optString("type", "");
		if(type.length() == 0) return;

		
		switch(type){
			case "email":
				mType = ProvirerType.EMAIL;
				break;
			case "photos":
				mType = ProvirerType.PHOTO;
				break;
			case "docs":
				mType = ProvirerType.DOCUMENT;
				break;
			case "service":
				mType = ProvirerType.SERVICE;
				break;
			default:
				return;
		}
		
		mId = json.optInt("providerId", -1);
		// optString without a default returns an empty string for absent keys, so these fields
		// never become null from a missing key.
		mDisplayName = json.optString("displayName");
		mName = json.optString("providerName");
		mLogo = json.optString("logo");
		mAuthType = json.optInt("authType", -1);
		
		mUniqueProviderId = json.optInt("uniqueProviderId", -1);
		parentId = json.optInt("parentId", -1);
		serviceURL = json.optString("serviceURL");
	}
	
	

	/**
	 * Lets Android recreate a Provider from a Parcel using the Parcel constructor.
	 */
	public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>()
	{
	    public Provider createFromParcel(Parcel source)
	    {
	        return new Provider(source);
	    }

	    public Provider[] newArray(int size)
	    {
	        return new Provider[size];
	    }
	};

	public int getId() {
	    return mId;
	}

	public void setId(int _id) {
	    this.mId = _id;
	}
	public int getParentId() {
	    return parentId;
	}

	public void setParentId(int _id) {
	    this.parentId = _id;
	}
	
	public String getDisplayName() {
	    return mDisplayName;
	}

	public void setDisplayName(String _name) {
	    this.mDisplayName = _name;
	}

	public String getName() {
	    return mName;
	}

	public void setName(String _name) {
	    this.mName = _name;
	}
	
	public String getLogo() {
	    return mLogo;
	}

	public void setLogo(String _logo) {
	    this.mLogo = _logo;
	}
	
	public int getAuthType() {
	    return mAuthType;
	}

	public void setAuthType(int _authType) {
	    this.mAuthType = _authType;
	}
	
	/**
	 * The parent id wins when it is positive. For example, parentId 134 with mUniqueProviderId 500
	 * returns 134, while the default parentId of -1 returns 500.
	 */
	public int getUniqueProviderId() {
		if (parentId>0) {
			return parentId;
		}
		return mUniqueProviderId;
	}
	
	public String getServiceURL() {
	    return serviceURL;
	}
	
	public void setUniqueProviderId(int _uniqueProviderId) {
	    this.mUniqueProviderId = _uniqueProviderId;
	}

	public ProvirerType getType() {
		return mType;
	}

	public void setType(ProvirerType _type) {
		mType = _type;
	}

	@Override
	public int describeContents()
	{
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags)
	{
		dst.writeInt(mId);
		dst.writeString(mDisplayName);
		dst.writeString(mName);
		dst.writeString(mLogo);
		dst.writeInt(mAuthType);
		dst.writeInt(mUniqueProviderId);
		dst.writeInt(parentId);
		// The ordinal is stored instead of the enum itself, with -1 standing for null; the Parcel
		// constructor reverses this.
		dst.writeInt(mType == null ? -1 : mType.ordinal());
		dst.writeString(serviceURL);
	}


    /**
     * Keyed by provider id; first is the icon drawable and second is the selector drawable. It is
     * filled once when the class loads. PROVIDER_DROPBOX, PROVIDER_DROPBOX_FOR_TEAMS5 and
     * PROVIDER_DROPBOX_V2 share the same drawables.
     */
    private static SparseArray<Pair<Integer,Integer>> providerEntries = new SparseArray<>();
    static {
        providerEntries.put(PROVIDER_4SHARE, new Pair<>(R.drawable.fourshared, R.drawable.fourshared_selector));
        providerEntries.put(PROVIDER_ADRIVE, new Pair<>(R.drawable.adrive, R.drawable.adrive_selector));
        providerEntries.put(PROVIDER_BITCASA, new Pair<>(R.drawable.bitcasa, R.drawable.bitcasa_selector));
        providerEntries.put(PROVIDER_BOXNET, new Pair<>(R.drawable.box, R.drawable.boxnet_selector));
        providerEntries.put(PROVIDER_CUBBY, new Pair<>(R.drawable.cubby, R.drawable.cubby_selector));
        providerEntries.put(PROVIDER_DROPBOX, new Pair<>(R.drawable.dropbox, R.drawable.dropbox_selector));
        providerEntries.put(PROVIDER_EVERNOTE, new Pair<>(R.drawable.evernote, R.drawable.evernote_selector));
        providerEntries.put(PROVIDER_FTP, new Pair<>(R.drawable.ftp, R.drawable.ftp_selector));
        providerEntries.put(PROVIDER_GOOGLE_DRIVE, new Pair<>(R.drawable.gdrive, R.drawable.googledrive_selector));
        providerEntries.put(PROVIDER_IDRIVE_SYNC, new Pair<>(R.drawable.idrivesync, R.drawable.idrivesync_selector));
        providerEntries.put(PROVIDER_MYDRIVE, new Pair<>(R.drawable.mydrive, R.drawable.mydrive_selector));
		providerEntries.put(PROVIDER_POGOPLUG, new Pair<>(R.drawable.pogoplug, R.drawable.pogoplug_selector));
        providerEntries.put(PROVIDER_SHAREFILE, new Pair<>(R.drawable.sharefile, R.drawable.sharefile_selector));
        providerEntries.put(PROVIDER_SKYDRIVE, new Pair<>(R.drawable.skydrive, R.drawable.skydrive_selector));
        providerEntries.put(PROVIDER_SUGARSYNC, new Pair<>(R.drawable.sugarsync, R.drawable.sugarsync_selector));
        providerEntries.put(PROVIDER_WEBDAV, new Pair<>(R.drawable.webdav, R.drawable.webdav_selector));
        providerEntries.put(PROVIDER_YANDEX, new Pair<>(R.drawable.yandex, R.drawable.yandex_selector));
        providerEntries.put(PROVIDER_YOUSENDIT, new Pair<>(R.drawable.yousendit, R.drawable.yousendit_selector));
        providerEntries.put(PROVIDER_SHAREDWITHME, new Pair<>(R.drawable.shared_with_me, R.drawable.shared_with_me_selector));
        providerEntries.put(PROVIDER_SHAREDBYME, new Pair<>(R.drawable.shared_by_me, R.drawable.shared_by_me_selector));
        providerEntries.put(PROVIDER_WFS, new Pair<>(R.drawable.wfs, R.drawable.wfs_selector));
		providerEntries.put(PROVIDER_SHAREPOINT, new Pair<>(R.drawable.sharepoint, R.drawable.sharepoint_selector));
        providerEntries.put(PROVIDER_COPYCOM, new Pair<>(R.drawable.copycom, R.drawable.copycom_selector));
		providerEntries.put(PROVIDER_NFS, new Pair<>(R.drawable.nfc, R.drawable.nfc_selector));
		providerEntries.put(PROVIDER_SAMBA, new Pair<>(R.drawable.samba, R.drawable.samba_selector));
        providerEntries.put(PROVIDER_FAVORITE, new Pair<>(R.drawable.favorite, R.drawable.favorite_selector));
        providerEntries.put(PROVIDER_SDCARD, new Pair<>(R.drawable.sdcard, R.drawable.sdcard_selector));
        providerEntries.put(PROVIDER_OFFICE365, new Pair<>(R.drawable.office365, R.drawable.office365_selector));
        providerEntries.put(PROVIDER_RECENT, new Pair<>(R.drawable.recent, R.drawable.recent_selector));
        providerEntries.put(PROVIDER_DROPBOX_FOR_TEAMS5, new Pair<>(R.drawable.dropbox, R.drawable.dropbox_selector));
        providerEntries.put(PROVIDER_ORACLE, new Pair<>(R.drawable.oracle, R.drawable.oracle_selector));
		providerEntries.put(PROVIDER_DROPBOX_V2, new Pair<>(R.drawable.dropbox, R.drawable.dropbox_selector));
        // default icon
		providerEntries.put(PROVIDER_DEFAULT, new Pair<>(R.drawable.default_doc_provider, R.drawable.default_selector));
    }

    /**
     * Returns the icon for a known id. An unknown id falls back to default_doc_provider; only
     * first of the fallback pair is read here.
     */
    public static int getIcoId(int providerId) {
        return providerEntries.get(providerId, new Pair<>(R.drawable.default_doc_provider, R.color.default_doc_provider)).first;
    }

    /**
     * Unknown ids fall back to default_selector here, unlike the instance getColorId, whose
     * fallback second value is R.color.default_doc_provider.
     */
    public static int getColorId(int providerId) {
        return providerEntries.get(providerId, new Pair<>(R.drawable.default_doc_provider, R.drawable.default_selector)).second;
    }

    /**
     * Resolves the id through getUniqueProviderId, so a positive parentId selects the icon.
     */
    public int getIcoId() {
        return getIcoId(getUniqueProviderId());
    }

    public int getColorId() {
        // Repeats the parentId-first rule of getUniqueProviderId, so it matches the id used by
        // getIcoId.
        int uniqueId = parentId > 0 ? parentId : mUniqueProviderId;
        return providerEntries.get(uniqueId, new Pair<>(R.drawable.default_doc_provider, R.color.default_doc_provider)).second;
    }

	/**
	 * Returns doc_provider_text_color for any id present in providerEntries, including 99, and
	 * default_doc_provider_text_color for ids with no entry, such as the mail providers.
	 */
	public int getTextColorId() {
		int uniqueId = parentId > 0 ? parentId : mUniqueProviderId;

		Pair<Integer, Integer> providerColorRes = providerEntries.get(uniqueId);

		if (providerColorRes == null)
			return R.color.default_doc_provider_text_color;

		return R.color.doc_provider_text_color;
	}
    
    /**
     * True only for auth type 0; a provider still at the unset value -1 passes neither this check
     * nor the OAuth one.
     */
    public boolean canRegisterProviderLocally() {
    	return kProviderAuthTypeNone == mAuthType;
    }
    
    public boolean canRegisterProviderWithOAuth() {
    	return (kProviderAuthTypeOAuth == mAuthType)||(kProviderAuthTypeNoneOrOAuth == mAuthType);
    }

    /**
     * Returns null unless external storage reports MEDIA_MOUNTED, so callers must handle a missing
     * account.
     */
    public static DocumentAccount getSDCard() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            DocumentAccount obj = new DocumentAccount();

            {
                String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                // Used space is total minus free bytes of the volume holding the external storage
                // directory, for example 64 GB total and 20 GB free gives 44 GB used.
                obj.setSpaceUsed(new File(sdCardPath).getTotalSpace() - new File(sdCardPath).getFreeSpace());
                obj.setSpaseQuota(new File(sdCardPath).getTotalSpace());
                obj.setName(Provider.SDCARD_NAME);
                obj.setDisplayName(Provider.PROVIDER_SDCARD_NAME);
                // Full path and path both get the same absolute directory path.
                obj.setFullPath(sdCardPath);
                obj.setProviderId(PROVIDER_SDCARD);
                obj.setUniqueProviderId(PROVIDER_SDCARD);
                obj.setAuthType(0);
                obj.setPath(sdCardPath);
                // Parent id is set to the same value as the provider id and unique id.
                obj.setParentId(PROVIDER_SDCARD);
                return obj;
            }

        }
        return null;
    }

	/**
	 * Always returns an account, with no storage check. Name and display name are both the
	 * constant that contains a line break, and provider, unique and parent ids are all
	 * PROVIDER_RECENT, which has an entry in providerEntries.
	 */
	public static DocumentAccount getRecentProvider() {
		DocumentAccount obj = new DocumentAccount();

		{
			obj.setName(Provider.PROVIDER_RECENT_NAME);
			obj.setDisplayName(Provider.PROVIDER_RECENT_NAME);
			obj.setProviderId(PROVIDER_RECENT);
			obj.setUniqueProviderId(PROVIDER_RECENT);
			obj.setParentId(PROVIDER_RECENT);
			return obj;
		}
	}

}
