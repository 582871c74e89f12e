/*
 * Client for a remote file, photo, email and account server. It builds endpoint URLs from a
 * configurable base address and folder, sends JSON, form or multipart requests through the
 * inherited NetworkManager transport, and turns JSON responses into model objects. Each
 * asynchronous operation starts a new Thread that runs a matching private handle method, which
 * issues the request and reports a NetworkResult to the caller's listener when one is given. Most
 * handlers read the current Credentials and cookie store from UserMgr, so a user must be set there
 * first; the login, registration and SAML paths are the ones that create or replace those
 * credentials. The reLogin override either repeats the stored password login or, for SAML
 * accounts, clears the session and relaunches the app.
 */
package core.primadesk.com.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.R;
import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.models.Document;
import core.primadesk.com.models.Email;
import core.primadesk.com.models.FullEmail;
import core.primadesk.com.models.Photo;
import core.primadesk.com.models.PhotoAccount;
import core.primadesk.com.models.ProductData;
import core.primadesk.com.models.SearchDocument;
import core.primadesk.com.provider.AccountProvider;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserInfo;
import core.primadesk.com.user.UserMgr;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstanceSharedManager; its constructor is private and
 * reads the server address from preferences, so every request built after that point uses the
 * stored address.
 */
public class PrimadeskNetworkManager extends NetworkManager {
	public static final String LOG_TAG = PrimadeskNetworkManager.class.getSimpleName();

	/**
	 * Local folders under the external storage root, computed once when the class loads. The tmp
	 * and favorites folders sit inside the save folder. This class does not create them itself;
	 * only the single-document download path calls mkdirs, and only on the path it is given.
	 */
	public static final String SAVE_DOCUMENT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/UnifYle documents";
	public static final String TEMP_DOCUMENT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/UnifYle documents/tmp";
	public static final String FAVORIATES_DOCUMENT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/UnifYle documents/favorities";
	/**
	 * Address used until the constructor reads a stored one or setUrl replaces it. It has no
	 * trailing slash because every endpoint helper appends a path that starts with a slash.
	 */
	private static final String DEFAULT_URL = "https://files-server.example";

	/**
	 * Path segment placed between the server address and each endpoint path, so all API URLs take
	 * the form address + folder + endpoint.
	 */
	private static final String DEFAULT_FOLDER = "/unifyle";
	private static final String TAG = "PrimadeskNetworkThread";
	/**
	 * Mutable state shared by all URL helpers. The constructor and setUrl overwrite these fields,
	 * so helpers called before the singleton exists still return the default address and folder.
	 */
	private static String FOLDERNAME = DEFAULT_FOLDER;
	private static String SERVERURL = DEFAULT_URL;
	/**
	 * Keys inside the private "PrimadeskCore" preferences file, which setUrl writes and the
	 * constructor reads. Both sides must use the same file name and keys for a chosen server to
	 * survive a restart.
	 */
	private static final String PREFS_SERVERURL = "PREFS_SERVERURL";
	private static final String PREFS_FOLDER = "PREFS_FOLDER";
	/**
	 * Unique provider ids that the document-account and provider listings drop from their results.
	 * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
	 * UnsupportedOperationException.
	 */
	private static List<Integer> mProvidersFilter = Arrays.asList(133, 136, 123, 140, 155,145);
	/**
	 * Multipart boundary declared in the Content-Type header of both upload handlers. Under
	 * multipart rules the request body has to be split with this same string.
	 */
	public static final String BOUNDARY = "aBcD0EzYfd4f";
	/**
	 * Product label inserted into the subject line of both share-notification emails.
	 */
	private static final String PRODUCTNAME = "unifYle";
	public static final String ENCODING = "UTF-8";

	private static final int kProviderIdAndId = 0;
	private static final int kProviderUniqueId = 1;
	private static final int kAccountName = 2;
	private static final int kResultType = 3;
	private static final int kDescription = 4;
	private static final int kDate = 5;
	private static final int kThumbnailUrl = 6;
	private static final int kActualImageUrl = 7;
	private static final int kAccessUrl = 8;
	private static final int kDetails = 9;
	private static final int kEmailBody = 10;
	private static final int kTag = 11;
	private static PrimadeskNetworkManager mPrimadeskNetworkManager = null;
	/**
	 * Public listener slot that callers can set and read directly.
	 */
	public ResponseListener facebookResponseListener;

	public static String SERVER_URL() {
		return SERVERURL;
	}

	public static String SERVER_BASE_URL() {
		return SERVERURL;

	}

	public static String SERVER_FOLDERNAME() {
		return FOLDERNAME;
	}

	public static String WEB_LOGIN_URL() {
		return SERVER_BASE_URL() + FOLDERNAME + "/start.action";
	}

	/**
	 * Root of every API endpoint below. Because it is rebuilt on each call, a later setUrl changes
	 * the result of every helper at once.
	 */
	public static String SERVER_API_URL() {
		return SERVER_BASE_URL() + FOLDERNAME;
	}

	/**
	 * Marker the server puts in its "msg" field when a recovery mail has gone out. Both
	 * password-recovery handlers treat its presence as success.
	 */
	private static final String PASSWORD_RECOVERY_SUCCES = "NEW_PASSWORD_WAS_SENT";

	/**
	 * Callers append the numeric provider account id, giving ".../rs/providerAccount/42" for id
	 * 42.
	 */
	private static String DELETE_PROVIDER_URI() {
		return SERVER_API_URL() + "/rs/providerAccount/";
	}

	/**
	 * Login is checked by requesting the photos listing with credential headers. A successful
	 * response on this endpoint is what counts as a valid login.
	 */
	private String LOGIN_URL() {
		return SERVER_API_URL() + "/rs/content/photos";
	}

	private String SAML_URL() {
		return SERVER_API_URL() + "/rs/content/startSaml";
	}

	private String SAML_AUTH_URL() {
		return SERVER_API_URL() + "/rs/saml/consume";
	}

	private static String REGISTER_URL() {
		return SERVER_API_URL() + "/rs/api/admin/users/createx";
	}

	/**
	 * The endpoint has its query string built in. The handler that uses it reads the
	 * "providerAccounts" array from the response.
	 */
	private static String USER_PROVIDER_ACCOUNTS_URL() {
		return SERVER_API_URL() + "/rs/providerAccount/allProviderAccounts?includeSpace=false";
	}

	private static String SEND_EMAIL_URL() {
		return SERVER_API_URL() + "/rs/content/sendPrivateComment";
	}

	private static String ALL_PROVIDER_ACCOUNTS_URL() {
		return SERVER_API_URL() + "/rs/providerAccount/allProviders?includeSpace=false";
	}

	private static String ALL_CONTENT_PLAN_PROVIDER_ACCOUNTS_URL() {
		return SERVER_API_URL() + "/rs/providerAccount/allContentPlanProviders";
	}

	private static String USER_DOCUMENTS_ACCOUNTS_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/docs";
	}

	private static String USER_PHOTOS_ACCOUNTS_URL() {
		return SERVER_API_URL() + "/rs/content/photos";
	}

	/**
	 * For id "7" the result is address + folder + "/rs/providerAccount/7/endoauth".
	 */
	private static String END_OAUTH_PROVIDER_URL(String id) {
		return String.format(SERVER_API_URL() + "/rs/providerAccount/%s/endoauth", id);
	}

	private static String USER_DOCUMENTS_CONTENT_URL() {
		return SERVER_API_URL() + "/rs/api/content";
	}

	/**
	 * Ends in '?', so the search handler appends its "type=..." parameter directly after it.
	 */
	private static String CONTENT_SEARCH_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/search?";
	}

	private static String USER_INFO_URL() {
		return SERVER_API_URL() + "/rs/api/admin/users/me/info";
	}

	private static String USER_PHOTOS_OPERATION_URL() {
		return SERVER_API_URL() + "/rs/photoTreeNode";
	}

	private static String SHARE_URI() {
		return SERVER_API_URL() + "/rs/api/share/me";
	}

	private static String FAVORITES_URI() {
		return SERVER_API_URL() + "/rs/api/favorite/me";
	}

	/**
	 * Callers append the file path as the filePath query value after the trailing '='.
	 */
	public static String DOCUMENT_PLAYONLINE_URL() {
		return SERVER_API_URL() + "/getStream.action?filePath=";
	}

	private static String USER_DOCUMENTS_DELETE_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/docs/delete";
	}

	private static String USER_PHOTOS_DELETE_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/photos/delete";
	}

	private static String USER_DOCUMENTS_COPY_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/docs/copy";
	}

	private static String PASSOWRD_RECOWERY_URL(String string) {
		return string + "/rs/api/account/forgotPassword?email=";
	}

	private static String PASSOWRD_RECOWERY_URL() {
		return SERVER_API_URL() + "/rs/api/account/forgotPassword?email=";
	}

	/**
	 * The document path is appended as given. The JSON response carries a "code" value, which is
	 * then exchanged through GET_PD_TOKEN.
	 */
	private static String GET_PD_CODE(String documentPath) {
		return SERVER_API_URL() + "/rs/api/auth/authorizeDownload?path=" + documentPath;
	}

	private static String GET_PD_TOKEN(String pdCode) {
		return SERVER_API_URL() + "/rs/api/auth/token?code=" + pdCode;
	}

	private static String UPLOAD_URL() {
		return SERVER_API_URL() + "/upload";
	}

	private static String ADD_PROVIDER_URL() {
		return SERVER_API_URL() + "/rs/addProviders";
	}

	private static String USER_PROFILE_EDIT_URL() {
		return SERVER_API_URL() + "/rs/userSettings";
	}

	private static String GET_EMAIL_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/email/";
	}

	/**
	 * The path is placed between "/rs/api/content/" and "/metadata". Passing "me/docs/a.txt" gives
	 * ".../rs/api/content/me/docs/a.txt/metadata".
	 */
	private static String GET_FILE_INFO_URL(String path) {
		return String.format(SERVER_API_URL() + "/rs/api/content/%s/metadata", path);
	}

	private static String GET_RENAME_URL() {
		return SERVER_API_URL() + "/rs/api/content/me/docs/file/rename";
	}

	/**
	 * Picks the source URL by unique provider id. For 165 and 167 the document's own URL is
	 * fetched directly. For 166 the first two characters of that URL are dropped and the rest is
	 * placed under the content endpoint; for example "xy/a/b" becomes ".../rs/api/content/a/b".
	 * All other providers use the document path under the content endpoint.
	 */
	private static String GET_DOCUMENT_DOWNLOAD_URL(Document document) {
		// providers 165 and 167 are downloaded straight from the document's own URL
		if (document.getUniqueProviderId() == 165 || document.getUniqueProviderId() == 167) {
			return document.getNdocurl();
		} else if (document.getUniqueProviderId() == 166) {
			return SERVER_API_URL() + "/rs/api/content" + document.getNdocurl().substring(2);
		}
		return SERVER_API_URL() + "/rs/api/content" + document.getPath();
	}

	/**
	 * Path sent to the server for rename and share. For provider 166 the last three characters of
	 * the full path are dropped, so a 10-character path becomes its first 7 characters. Other
	 * providers send the full path unchanged.
	 */
	private static String getDocumentUrl(Document document) {
		if (document.getUniqueProviderId() == 166) {
			return document.getFullPath().substring(0, document.getFullPath().length() - 3);
		}
		return document.getFullPath();
	}

	/**
	 * Creates the singleton on first use, and only then applies the stored ALLOW_SSL flag. A flag
	 * changed after creation only takes effect once a new instance is built, which this method
	 * never does once one exists.
	 */
	public static PrimadeskNetworkManager getInstanceSharedManager() {
		if (mPrimadeskNetworkManager == null) {
			mPrimadeskNetworkManager = new PrimadeskNetworkManager(TAG);

			SharedPreferences preferences = PrimadeskCoreApplication.getAppContext().getSharedPreferences("PrimadeskCore", Context.MODE_PRIVATE);
			boolean isSSL = preferences.getBoolean("ALLOW_SSL", false);
			if (isSSL) {
				mPrimadeskNetworkManager.allowSSL();
			}
		}
		return mPrimadeskNetworkManager;
	}

	/**
	 * Joins the content endpoint with the document path, with no provider-specific trimming,
	 * unlike GET_DOCUMENT_DOWNLOAD_URL.
	 */
	public String getFullUserFullPathToFile(Document document) {

		return USER_DOCUMENTS_CONTENT_URL() + document.getPath();
	}

	/**
	 * Starts the inherited transport with start() before loading the stored address and folder.
	 * The static URL fields are overwritten here, so values set by an earlier setUrl are replaced
	 * by what was saved to preferences.
	 */
	private PrimadeskNetworkManager(String TAG) {
		super(TAG);
		start();
		SharedPreferences preferences = PrimadeskCoreApplication.getAppContext().getSharedPreferences("PrimadeskCore",
				Context.MODE_PRIVATE);
		SERVERURL = preferences.getString(PREFS_SERVERURL, DEFAULT_URL);
		FOLDERNAME = preferences.getString(PREFS_FOLDER, DEFAULT_FOLDER);
	}

	public static void setUrl(String url) {
		if (url != null && url.length() > 0) {
			Uri uri = Uri.parse(url);
			SharedPreferences.Editor editor = PrimadeskCoreApplication.getAppContext().getSharedPreferences("PrimadeskCore", Context.MODE_PRIVATE).edit();
			editor.putString(PREFS_SERVERURL, uri.getScheme() + "://" + uri.getEncodedAuthority());
			SERVERURL = uri.getScheme() + "://" + uri.getEncodedAuthority();
			String pathString = uri.getPath();
			if (pathString != null && pathString.length() > 0) {
				FOLDERNAME = pathString;
			} else {
				pathString = "";
			}
			editor.putString(PREFS_FOLDER, pathString).apply();

		}
	}

	/**
	 * Creates the folder inside an existing folder document, always with "private" privacy. The
	 * document's path becomes the parent path in the request URL.
	 */
	public void createFolder(final String folderName, final Document currentFolder, final ResponseListener responceListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleCreateFolder(folderName, "private", currentFolder.getPath(), responceListener);
			}
		}).start();
	}

	/**
	 * For an account root, "/~" is appended to the account path before it is used as the parent in
	 * the createFolder URL.
	 */
	public void createFolder(final String folderName, final DocumentAccount documentAccount, final ResponseListener responceListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleCreateFolder(folderName, "private", documentAccount.getPath() + "/~", responceListener);
			}
		}).start();
	}

	/**
	 * Only fetches the SAML start endpoint and returns the raw result. The SAML exchange itself is
	 * finished through samlAuthn.
	 */
	public void loginSaml(final boolean hostVerification, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleSamlLogin(hostVerification, responseListener);
			}
		}).start();
	}

	/**
	 * Builds new credentials from the given values. UserMgr is updated only if the server accepts
	 * them, so a failed attempt leaves the existing session as it was.
	 */
	public void loginWithEmailPassword(final String strEmail, final String strPassword, final String strAgent, final boolean hostVerification,
									   final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleLoginWithEmailPassword(strEmail, strPassword, strAgent, hostVerification, responseListener);
			}
		}).start();
	}

	/**
	 * The cookie pairs are sent as request headers to the identity provider's response URL. The
	 * form found in that response is then posted on to the server.
	 */
	public void samlAuthn(final ArrayList<Pair<String, String>> cookie, final String responseUrl, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleSamlAuth(cookie, responseUrl, responseListener);
			}
		}).start();
	}

	public void loginWithCredentials(final Credentials credentials, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleLoginWithCredentials(credentials, responseListener);
			}
		}).start();
	}

	public void getUserAccountsProviders(final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetUserAccountsProviders(USER_PROVIDER_ACCOUNTS_URL(), responseListener, "providerAccounts");
			}
		}).start();
	}

	/**
	 * includeSpace is sent as "true" or "false" in the query string. The listener receives server
	 * accounts followed by local entries.
	 */
	public void getUserDocumentAccounts(final boolean includeSpace, final ResponseListener<ArrayList<DocumentAccount>> responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetUserDocumentAccounts(includeSpace, responseListener);
			}
		}).start();
	}

	public void endOAuthProvider(final String id, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleEndOAuthProvider(id, responseListener);
			}
		}).start();
	}

	public void registerUser(final UserInfo userInfo, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleRegisterUser(userInfo, responseListener);
			}
		}).start();
	}

	/**
	 * Expiration days and the message are sent as given. The password is included only when it is
	 * non-empty.
	 */
	public void shareDocuments(final List<Document> objectsToShare, final String to, final String expirationDays, final String password,
							   final boolean isNotify, final String message, final boolean isReadOnly, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleShareDocuments(objectsToShare, to, expirationDays, password, isNotify, message, isReadOnly, responseListener);
			}
		}).start();
	}

	public void addDocumentsTofavorites(final List<Document> objectsToShare, final String favoritesFolderPath, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleAddDocumentsToFavorites(objectsToShare, favoritesFolderPath, responseListener);
			}
		}).start();
	}

	public void passwordRecovery(final String email, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handlePasswordRecovery(email, responseListener);
			}
		}).start();
	}

	/**
	 * Sends a recovery request to a server chosen by the caller rather than the configured one,
	 * for use before any server has been set.
	 */
	public void passwordRecoveryWithURL(final String email, final String serverUrl, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handlePasswordRecoveryWithUrl(email, serverUrl, responseListener);
			}
		}).start();
	}

	public void deletePhotos(final ArrayList<Photo> objectsToDelete, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDeletePhoto(objectsToDelete, responseListener);
			}
		}).start();
	}

	/**
	 * Both delete overloads end in the same handler and differ only in where the numeric id comes
	 * from.
	 */
	public void deleteProvider(final Provider providerToDelete, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDeleteProvider(providerToDelete.getId(), responseListener);
			}
		}).start();
	}

	public void deleteProviderById(final int providerId, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDeleteProvider(providerId, responseListener);
			}
		}).start();
	}

	/**
	 * Lists photo accounts. Each returned account can then be opened with getAlbumsInPhotoAccount.
	 */
	public void getUserPhotoAccounts(final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetPhotosAccounts(responseListener);
			}
		}).start();
	}

	public void getUserInfo(final String agent, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetUserInfo(agent, responseListener);
			}
		}).start();
	}

	/**
	 * The account object and its path both go to the shared content handler, which uses only the
	 * path to build the URL.
	 */
	public void getDocumentsInDocumentAccount(final DocumentAccount documentAccount,
											  final ResponseListener<ArrayList<Document>> responceListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetDocumentsContent(documentAccount, documentAccount.getPath(), responceListener);
			}
		}).start();
	}

	/**
	 * On success the listener receives the redirect URL from the server, or a failure when the
	 * server sets "success" to false.
	 */
	public void addProvider(final AddProviderParams addProviderParams, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleAddProvider(addProviderParams, responseListener);
			}
		}).start();
	}

	/**
	 * The redirect URL is a full address given by the caller and is fetched with the current
	 * session headers and cookies.
	 */
	public void getOAuthRedirectUrl(final String redirUlr, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetOAuthRedirectUrl(redirUlr, responseListener);
			}
		}).start();
	}

	public void getOAuthCallback(final String callBackUrl, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetOAuthCallback(callBackUrl, responseListener);
			}
		}).start();
	}

	public void getDocumentsInFolder(final Document documentFolder, final ResponseListener responceListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetDocumentsContent(documentFolder, documentFolder.getPath(), responceListener);
			}
		}).start();
	}

	/**
	 * Copies to a folder document's full path. The next overload does the same for an account
	 * root.
	 */
	public void copyDocumentsToFolder(final ArrayList<Document> objectsToCopy, final Document toFolder, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleCopyDocumentsToFolder(objectsToCopy, toFolder.getFullPath(), responseListener);
			}
		}).start();
	}

	public void copyDocumentsToDocumentAccount(final ArrayList<Document> objectsToCopy, final DocumentAccount toFolder,
											   final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleCopyDocumentsToFolder(objectsToCopy, toFolder.getFullPath(), responseListener);
			}
		}).start();
	}

	/**
	 * saveTo may be a folder or a file path. The handler creates the folder if it is missing and
	 * then writes the document under its own name.
	 */
	public void downloadDocument(final Document documentToDownload, final String toPath, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDownloadDocument(documentToDownload, toPath, responseListener);
			}
		}).start();
	}

	public void downloadFavoriteDocument(final Document documentToDownload, final String toPath, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDownloadFavriteDocument(documentToDownload, toPath, responseListener);
			}
		}).start();
	}

	/**
	 * Progress is reported through a ProgressListener instead of a ResponseListener, and that
	 * listener also receives the final combined result.
	 */
	public void downloadDocuments(final ArrayList<Document> documentsToDownload, final String toPath, final ProgressListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDownloadDocuments(documentsToDownload, toPath, responseListener);
			}
		}).start();
	}

	public void downloadDocumentsToSDcard(final ArrayList<Document> documentsToDownload, final String toPath, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDownloadDocumentsToSDcard(documentsToDownload, toPath, responseListener);
			}
		}).start();
	}

	public void uploadPhotoToAlbum(final Photo photo, final Photo photoAccount, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleUploadPhotoToAlbum(photo, photoAccount, responseListener);
			}
		}).start();
	}

	/**
	 * Builds the destination path from the target document. Provider 166 uses its document URL
	 * instead of the full path, and folders get a trailing '/'. For a folder "/a/b" the
	 * destination becomes "/a/b/".
	 */
	public void uploadDocument(final Document documentToUpload, final Document whereToUpload, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String documentPath;
				if (whereToUpload.getUniqueProviderId() == 166) {
					documentPath = whereToUpload.getNdocurl();
				} else {
					documentPath = whereToUpload.getFullPath();
				}
				if (whereToUpload.isFolder()) {
					documentPath = documentPath + "/";
				}

				handleUploadDocument(documentToUpload.getFullPath(), documentPath, responseListener);
			}
		}).start();
	}

	/**
	 * Sends the destination string exactly as given, with no provider handling and no trailing
	 * slash added.
	 */
	public void uploadDocument(final Document documentToUpload, final String whereToUpload, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleUploadDocument(documentToUpload.getFullPath(), whereToUpload, responseListener);
			}
		}).start();
	}

	/**
	 * Same destination rules as the Document-to-Document overload, but the source is a local File
	 * whose absolute path is read when it is uploaded.
	 */
	public void uploadDocument(final File file, final Document documentFolder, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String documentPath;
				if (documentFolder.getUniqueProviderId() == 166) {
					documentPath = documentFolder.getNdocurl();
				} else {
					documentPath = documentFolder.getFullPath();
				}
				if (documentFolder.isFolder()) {
					documentPath = documentPath + "/";
				}
				handleUploadDocument(file.getAbsolutePath(), documentPath, responseListener);
			}
		}).start();
	}

	/**
	 * Uploads a cached local file. The given name is used directly as the server destination path.
	 */
	public void uploadFavoriteDocument(final String cachedFile, final String nofiticationName, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String documentPath;
				documentPath = nofiticationName;
				handleUploadDocument(cachedFile, documentPath, responseListener);
			}
		}).start();
	}

	/**
	 * Account roots always get a trailing '/', so the file is placed inside the account rather
	 * than treated as a file name.
	 */
	public void uploadDocument(final Document documentFromUpload, final DocumentAccount documentAccountWhere,
							   final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String documentPath;
				documentPath = documentAccountWhere.getFullPath() + "/";
				handleUploadDocument(documentFromUpload.getFullPath(), documentPath, responseListener);
			}
		}).start();
	}

	public void copyPhotosToAlbum(final ArrayList<Photo> objectsToCopy, final Photo toAlbum, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleCopyPhotosToAlbum(objectsToCopy, toAlbum, responseListener);
			}
		}).start();
	}

	/**
	 * Free-text search with rows fixed at 0 and recent off. Only the recent variant sends the rows
	 * value.
	 */
	public void searchContent(final String query, final int searchType,
							  final ResponseListener<ArrayList<SearchDocument>> responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int rows = 0;
				boolean recent = false;
				handleSearchContent(query, searchType, rows, recent, mProvidersFilter, responseListener);
			}
		}).start();
	}

	/**
	 * Recent-content query with an empty text. The handler swaps the text search for a one-month
	 * date window plus a row limit.
	 */
	public void getRecentContent(final int searchType, final int rows, final ResponseListener<ArrayList<SearchDocument>> recentDocumetnResponce) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean recent = true;
				handleSearchContent("", searchType, rows, recent, mProvidersFilter, recentDocumetnResponce);
			}
		}).start();
	}

	/**
	 * Album listing for an account uses "/" + account id as the path, for example "/12" for id 12.
	 */
	public void getAlbumsInPhotoAccount(final PhotoAccount photoAccount,
										final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetPhotosContent(photoAccount,
						"/" + String.valueOf(photoAccount.getId()), responseListener);
			}
		}).start();
	}

	public void deleteDocuments(final ArrayList<Document> objectsToDelete,
								final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleDeleteDocuments(objectsToDelete, responseListener);
			}
		}).start();
	}

	public void getPhotosInAlbum(final Photo photoAlbum, final ResponseListener responceListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetPhotosContent(photoAlbum, photoAlbum.getPath(),
						responceListener);
			}
		}).start();
	}

	/**
	 * A null type lists all providers. Otherwise only providers of the given type are returned,
	 * after the same exclusions.
	 */
	public void getAllProviders(final Provider.ProvirerType type, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (type == null) {
					handleGetAllProviders(responseListener);
				} else {
					handleGetAllTypeProviders(type, responseListener);
				}
			}
		}).start();
	}

	public void getAllContentPlanProviders(final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetAllContentPlanProviders(responseListener);
			}
		}).start();
	}

	public void getFullEmail(final Email object, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetFullEmail(object, responseListener);
			}
		}).start();
	}

	public void getFileInfo(final String path, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleGetFileInfo(path, responseListener);
			}
		}).start();
	}

	public void renameFile(final String newName, final Document document, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleRenameFile(newName, document, responseListener);
			}
		}).start();
	}

	/**
	 * Posts the server path from getDocumentUrl together with the new name as JSON. The raw server
	 * result is passed on unparsed.
	 */
	private void handleRenameFile(String newName, Document document, ResponseListener responseListener) {
		String url = GET_RENAME_URL();
		NetworkResult<String> netInfo = new NetworkResult<String>();

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));

		JSONObject json = new JSONObject();
		try {
			json.put("path", getDocumentUrl(document));
			json.put("newName", newName);
			byte[] data = json.toString().getBytes();
			netInfo = sendRequest(url, "POST", headers, data, true, null, UserMgr.getInstance()
					.getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Expects a JSON object whose "data" member describes one document. An empty body still counts
	 * as success, with a null result. A parse failure turns the result into code -100.
	 */
	private void handleGetFileInfo(String path, ResponseListener responseListener) {
		String url = GET_FILE_INFO_URL(path);
		NetworkResult<Document> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			if (netInfo.getResponseString().length() != 0) {
				try {
					JSONObject jsonDocument = new JSONObject(netInfo.getResponseString()).optJSONObject("data");
					Document document = new Document(jsonDocument);
					netInfo.setResultObj(document);
				} catch (JSONException e) {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
					netInfo.setErrorMessage(e.getLocalizedMessage());
					e.printStackTrace();
				}
			} else {
				netInfo.setResultObj(null);
			}
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Worked example: parent "/me/docs/x" gives ".../rs/api/content/me/docs/x/createFolder", with
	 * body {"folderName":...,"privacy":"private"}.
	 */
	private void handleCreateFolder(String folderName, String privacy, String currentFolderPath, ResponseListener responseListener) {
		String url = USER_DOCUMENTS_CONTENT_URL() + currentFolderPath + "/createFolder";

		NetworkResult<String> netInfo = new NetworkResult<String>();
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));
		JSONObject json = new JSONObject();
		try {
			json.put("folderName", folderName);
			json.put("privacy", privacy);

			byte[] data = json.toString().getBytes();
			netInfo = sendRequest(url, "POST", headers, data, true, null, UserMgr.getInstance()
					.getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Each document becomes a node with type, path, name and upload path. A node that fails to
	 * build is left out and the rest are still sent. The destination is the full path given by the
	 * caller.
	 */
	private void handleCopyDocumentsToFolder(ArrayList<Document> objectsToCopy, String toFolder, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));

		JSONArray nodes = new JSONArray();
		for (Document document : objectsToCopy) {
			JSONObject node = new JSONObject();
			try {
				node.put("type", document.isFolder() ? "folder" : "file");
				node.put("path", document.getFullPath());
				node.put("name", document.getName());
				node.put("pathToUpload", document.getPathToUpload());
				nodes.put(node);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("nodes", nodes);
			json.put("destination", toFolder);

			byte[] data = json.toString().getBytes();
			netInfo = sendRequest(USER_DOCUMENTS_COPY_URL(), "POST", headers, data, true, null, UserMgr.getInstance()
					.getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Every node carries the target album's account, id, name and path along with the source
	 * photo's id, URL and name, so one request can copy photos into a single album.
	 */
	private void handleCopyPhotosToAlbum(ArrayList<Photo> objectsToCopy, Photo toAlbum, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));

		JSONArray nodes = new JSONArray();
		for (Photo document : objectsToCopy) {
			JSONObject node = new JSONObject();
			try {
				node.put("accountId", toAlbum.getAccount());
				node.put("albumId", toAlbum.getId());
				node.put("albumName", toAlbum.getAlbumName());
				node.put("path", toAlbum.getFullPath());
				node.put("id", document.getFullPath());
				node.put("sourceUrl", document.getPhotoURL());
				node.put("name", document.getPhotoName());
				node.put("type", "photo");
				nodes.put(node);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("nodes", nodes);

			byte[] data = json.toString().getBytes();
			netInfo = sendRequest(USER_PHOTOS_OPERATION_URL(), "POST", headers, data, true, null, UserMgr.getInstance()
					.getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Decodes the image behind the photo's content URI into a Bitmap and uploads it as JPEG under
	 * the name id_time.jpg; for example, id 42 at time 123456 ms gives "42_123456.jpg". Any
	 * exception, including a failed decode, is reported as code -400.
	 */
	@SuppressWarnings("deprecation")
	private void handleUploadPhotoToAlbum(Photo photo, Photo toAlbum, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));

		ContentResolver cr = PrimadeskCoreApplication.getAppContext().getContentResolver();
		Uri uri = Uri.parse(photo.getPhotoURL());

		try {
			Bitmap photoFromUri = MediaStore.Images.Media.getBitmap(cr, uri);
			Date date = new Date();
			String fileName = photo.getId() + "_" + String.valueOf(date.getTime()) + ".jpg";

			byte[] data = NetworkUtils.generatePostBodyForImageUpload(fileName, toAlbum.getFullPath(), photoFromUri);
			netInfo = sendRequest(UPLOAD_URL(), "POST", headers, data, true, null, UserMgr.getInstance()
					.getCredentials().getCookieManager());

		} catch (Exception e) {
			netInfo.setResponseCode(-400);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * The whole upload body is built in memory from the file before sending. Any Throwable,
	 * including Errors raised while building that body, is reported as code -400 with the
	 * large-file message, whatever the actual cause.
	 */
	private void handleUploadDocument(String filePath, String whereToUpload, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));

		File file = new File(filePath);

		try {
			byte[] data = NetworkUtils.generatePostBodyForUpload(file.getName(), whereToUpload, file);
			netInfo = sendRequest(UPLOAD_URL(), "POST", headers, data, true, null, UserMgr.getInstance()
					.getCredentials().getCookieManager());
		} catch (Throwable e) {
			netInfo.setResponseCode(-400);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			Context context = PrimadeskCoreApplication.getAppContext();
			netInfo.setErrorMessage(context.getResources().getString(
					R.string.error_big_file_to_upload));
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Registers a new user without using the re-login path or any cookie store. On success it
	 * saves and activates the new credentials, marks the user logged in, and loads the profile
	 * before the listener is called.
	 */
	private void handleRegisterUser(UserInfo userInfo, ResponseListener responseListener) {
		NetworkResult<Object> netInfo = new NetworkResult<Object>();

		GregorianCalendar calendar = new GregorianCalendar();
		// ZONE_OFFSET is in milliseconds and integer division keeps whole hours only. So -5h gives
		// "(GMT-5)", +2h gives "(GMT+2)", 0 gives "GMT", and +5:30 becomes "(GMT+5)". Daylight
		// saving time is not included.
		int offsetHours = calendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
		String timezone = "";
		if (offsetHours == 0) {
			timezone = "GMT";
		} else if (offsetHours < 0) {
			timezone = String.format(Locale.getDefault(), "(GMT%d)", offsetHours);
		} else if (offsetHours > 0) {
			timezone = String.format(Locale.getDefault(), "(GMT+%d)", offsetHours);
		} else {
			timezone = "";
		}

		JSONObject json = new JSONObject();
		try {
			json.put("firstName", userInfo.getFirstName());
			json.put("lastName", userInfo.getLastName());
			json.put("password", userInfo.getPassword());
			json.put("confirmPassword", userInfo.getPassword());
			json.put("email", userInfo.getEmail());
			json.put("primaryHintQuestion", userInfo.getHintQuestion());
			json.put("primaryHintQuestionAnswer", userInfo.getHintQuestionAnswer());
			json.put("timeZone", timezone);
		} catch (JSONException e) {
			e.printStackTrace();
			netInfo.setResponseCode(-100);
			// If the JSON body cannot be built, no request is sent and the listener only receives
			// code -100.
			if (responseListener != null)
				responseListener.deliverResult(netInfo);
			return;
		}
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));
		netInfo = sendRequestWithoutRelogin(REGISTER_URL(), "POST", headers, json.toString().getBytes(), true, null, null);
		if (netInfo.isSucces()) {
			Credentials credentials = Credentials.makeUserCredentials(userInfo.getEmail(), userInfo.getPassword(), userInfo.getUserAgent());
			credentials.store(PrimadeskCoreApplication.getAppContext());
			// Credentials have to be set on UserMgr before handleGetUserInfo, because that call
			// builds its headers from UserMgr's current credentials.
			UserMgr.getInstance().setCredentials(credentials);
			UserMgr.getInstance().setLogged(true);
			handleGetUserInfo(userInfo.getUserAgent(), null);
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);

	}

	private void handleLoginWithEmailPassword(String strEmail, String strPassword, String strAgent,
											  boolean hostVerification, ResponseListener responseListener) {
		Credentials credentials = Credentials.makeUserCredentials(strEmail, strPassword, strAgent);
		// Uses the new credentials' own cookie manager and headers, so the attempt does not use or
		// change the current user's session.
		NetworkResult<ArrayList<Document>> netInfo = sendRequestWithoutRelogin(LOGIN_URL(), "GET",
				credentials.generateCredentialsHeaders(), null, true, null, credentials.getCookieManager());

		// Credentials are stored and set before the profile fetch, which reads them from UserMgr.
		// Only after that does the listener receive the login result.
		if (netInfo.isSucces()) {
			credentials.store(PrimadeskCoreApplication.getAppContext());
			UserMgr.getInstance().setCredentials(credentials);
			handleGetUserInfo(strAgent, null);
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	private void handleSamlLogin(boolean hostVerification, ResponseListener responseListener) {
		// This is the only request in this class that passes the caller's hostVerification flag to
		// the transport. Every other request passes true.
		NetworkResult<String> netInfo = sendRequestWithoutRelogin(SAML_URL(), "GET", null, null, hostVerification, null, null);
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Second half of the SAML flow: fetches the identity provider's response page with the
	 * supplied cookie headers, pulls out the SAMLResponse form value, and posts it to the server's
	 * consume endpoint.
	 */
	private void handleSamlAuth(ArrayList<Pair<String, String>> cookie, String samlResponseUrl, ResponseListener responseListener) {
		Log.e("URL", samlResponseUrl);
		NetworkResult<String> netInfo = sendRequestWithoutRelogin(samlResponseUrl, "GET", cookie, null, true, null, null);
		if (netInfo.isSucces()) {
			// extract the SAMLResponse value from the returned HTML form
			String SAMLResponse = netInfo.getResponseString();
			// Takes the text after the 27-character marker name="SAMLResponse" value=" up to the
			// next quote-bracket. For ...value="ABC">... this yields "ABC".
			SAMLResponse = SAMLResponse.substring(SAMLResponse.indexOf("name=\"SAMLResponse\" value=\"") + 27, SAMLResponse.indexOf("\">", SAMLResponse.indexOf("name=\"SAMLResponse\" value=\"")));
			// The value is form-encoded so that '+', '/' and '=' in the Base64 text survive the
			// urlencoded POST body.
			SAMLResponse = "SAMLResponse=" + URLEncoder.encode(SAMLResponse);
			byte[] data = SAMLResponse.getBytes();


			ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(new Pair<String, String>("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"));
			Log.e("LOG", "SEND BODY");
			// Posts with a new, empty CookieManager, so neither the identity provider's cookies
			// nor the current user's cookies go with the request.
			netInfo = sendRequestWithoutRelogin(SAML_AUTH_URL(), "POST", headers, data, true, null, new CookieManager(null,null));
			Log.e("LOG", "RESPONCE");
			Log.e("LOG_RES3", netInfo.getResponseString());
			Log.e("LOG_RES4", "  " + netInfo.getResponseCode());
			Log.e("LOG_RES5", "  " + netInfo.getResultObj());

		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Checks credentials that already exist, for example ones restored from storage, using the
	 * same login endpoint and the same success steps as the email/password login.
	 */
	private void handleLoginWithCredentials(Credentials credentials, ResponseListener responseListener) {
		NetworkResult<ArrayList<Document>> netInfo = sendRequestWithoutRelogin(LOGIN_URL(), "GET",
				credentials.generateCredentialsHeaders(), null, true, null, credentials.getCookieManager());
		if (netInfo.isSucces()) {
			credentials.store(PrimadeskCoreApplication.getAppContext());
			UserMgr.getInstance().setCredentials(credentials);
			handleGetUserInfo(credentials.getUserAgent(), null);
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * The path is appended to the photos endpoint, and the response must be a top-level JSON
	 * array. Each photo takes its account, provider and unique provider id from the parent. When
	 * the parent is an album Photo, the album id is also set, which later lets the photos be
	 * matched to their album.
	 */
	private void handleGetPhotosContent(Object fromAccount, String path, ResponseListener responseListener) {
		String url = USER_PHOTOS_ACCOUNTS_URL() + path;
		NetworkResult<ArrayList<Photo>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<Photo> photos = new ArrayList<Photo>();
			if (netInfo.getResponseString().length() != 0) {
				try {
					JSONArray jsonPhotos = new JSONArray(netInfo.getResponseString());
					for (int i = 0; i < jsonPhotos.length(); i++) {
						Photo photo = new Photo(jsonPhotos.getJSONObject(i));
						if (fromAccount instanceof PhotoAccount) {
							PhotoAccount fromA = (PhotoAccount) fromAccount;
							photo.setAccount(String.valueOf(fromA.getId()));
							photo.setUniqueProviderId(fromA.getUniqueProviderId());
							photo.setProvider(String.valueOf(fromA.getProviderId()));
						}
						if (fromAccount instanceof Photo) {
							Photo fromA = (Photo) fromAccount;
							photo.setAccount(fromA.getAccount());
							photo.setUniqueProviderId(fromA.getUniqueProviderId());
							photo.setProvider(fromA.getProvider());
							photo.setAlbumId(fromA.getId());
						}
						photos.add(photo);
					}
					netInfo.setResultObj(photos);
				} catch (JSONException e) {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
					netInfo.setErrorMessage(e.getLocalizedMessage());
					e.printStackTrace();
				}
			} else {
				// An empty body counts as success with an empty list, so callers can tell "no
				// photos" apart from a failure.
				netInfo.setResultObj(photos);
			}

		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * searchType is a bit mask. For example, 5 (media and documents) builds "type=MEDIA;DOC;" and
	 * the final step trims it to "type=MEDIA;DOC". The filter argument is not read here.
	 */
	private void handleSearchContent(String query, int searchType, int rows, boolean recent, List<Integer> filter,
									 ResponseListener<ArrayList<SearchDocument>> responseListener) {
		// searchType bit flags: 1 = media, 2 = email, 4 = documents
		String searchQuery;
		if ((searchType & 1) != 0) {
			searchQuery = "type=" + "MEDIA;";
		} else {
			searchQuery = "type=";
		}

		if ((searchType & 2) != 0) {
			searchQuery = searchQuery + "EMAIL;";
		}

		if ((searchType & 4) != 0) {
			searchQuery = searchQuery + "DOC;";
		}

		// With no bits set, all three types are requested. Otherwise the trailing ';' added by the
		// last matching branch is removed.
		if (searchQuery.equals("type="))
			searchQuery = "type=EMAIL;DOC;MEDIA&";
		else
			searchQuery = searchQuery.substring(0, searchQuery.length() - 1);

		String url = "";
		// The recent query uses a server-side window from one month ago to now. The offset is sent
		// in whole minutes from ZONE_OFFSET, so +2h becomes 120, along with the row limit.
		if (recent) {
			GregorianCalendar calendar = new GregorianCalendar();
			int offsetMinutes = calendar.get(Calendar.ZONE_OFFSET) / (60 * 1000);
			url = CONTENT_SEARCH_URL() + searchQuery + "&textOnly&format=json&fromDate=NOW" + "-1MONTH&toDate=NOW"
					+ "&timeZoneOffset=" + offsetMinutes + "&rows=" + rows;
		} else {
			// The query text is percent-encoded with Uri.encode, so spaces and '&' in the text
			// cannot break the URL.
			url = CONTENT_SEARCH_URL() + searchQuery + "&textOnly&format=json&" + "q=" + Uri.encode(query);
		}

		NetworkResult<ArrayList<SearchDocument>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<SearchDocument> docs = new ArrayList<SearchDocument>();
			if (netInfo.getResponseString().length() != 0) {
				try {
					JSONObject JSONresponse = new JSONObject(netInfo.getResponseString());
					// A missing "data" array is not treated as an error. It leaves the result as
					// an empty list.
					JSONArray JSONResultArray = JSONresponse.optJSONArray("data");
					SearchDocument document;
					if (JSONResultArray != null) {
						for (int i = 0; i < JSONResultArray.length(); i++) {
							document = new SearchDocument(JSONResultArray.optJSONObject(i));
							docs.add(document);
						}
					}
					netInfo.setResultObj(docs);
				} catch (JSONException e) {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
					netInfo.setErrorMessage(e.getLocalizedMessage());
					e.printStackTrace();
				}
			} else {
				netInfo.setResultObj(docs);
			}
		}

		if (responseListener != null) {
			responseListener.deliverResult(netInfo);
		}
	}

	/**
	 * Only the path is used. A '#' in a path is replaced with "%23" so it is not read as a URL
	 * fragment; "/a/#1" is requested as "/a/%231".
	 */
	private void handleGetDocumentsContent(Object DocumentAccount, String path, ResponseListener<ArrayList<Document>> responseListener) {
		String url = USER_DOCUMENTS_CONTENT_URL() + path.replace("#", "%23");

		NetworkResult<ArrayList<Document>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<Document> documents = new ArrayList<Document>();
			if (netInfo.getResponseString().length() != 0) {
				try {
					JSONObject jsonObject = new JSONObject(netInfo.getResponseString());
					// Unlike search, a missing "data" array throws here and becomes code -100.
					JSONArray jsonDocuments = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonDocuments.length(); i++) {
						Document document = new Document(jsonDocuments.getJSONObject(i));
						documents.add(document);
					}
					netInfo.setResultObj(documents);
				} catch (JSONException e) {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
					netInfo.setErrorMessage(e.getLocalizedMessage());
					e.printStackTrace();
				}
			} else {
				netInfo.setResultObj(documents);
			}
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * The array to read is named by key. Entries whose type is null are dropped. An empty body
	 * fails to parse and gives -100.
	 */
	private void handleGetUserAccountsProviders(String method, ResponseListener responseListener, String key) {
		String url = method;
		NetworkResult<ArrayList<AccountProvider>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<AccountProvider> accountsProviders = new ArrayList<AccountProvider>();
			try {
				JSONObject jsonObject = new JSONObject(netInfo.getResponseString());
				JSONArray jsonSharedAccounts = jsonObject.getJSONArray(key);
				for (int i = 0; i < jsonSharedAccounts.length(); i++) {
					AccountProvider accountProvider = new AccountProvider(jsonSharedAccounts.getJSONObject(i));
					if (accountProvider.getType() != null)
						accountsProviders.add(accountProvider);
				}
				netInfo.setResultObj(accountsProviders);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Lists server document accounts without the filtered provider ids, then adds local entries.
	 * Accounts whose string type is null are left out.
	 */
	private void handleGetUserDocumentAccounts(boolean includeSpace, ResponseListener<ArrayList<DocumentAccount>> responseListener) {
		String url = USER_DOCUMENTS_ACCOUNTS_URL() + "?includeSpace=" + String.valueOf(includeSpace);
		NetworkResult<ArrayList<DocumentAccount>> netInfo = handleGetNoParameters(url);
		Log.d(LOG_TAG, String.format("handleGetUserDocumentAccounts: response=%s/%s", netInfo.getResponseCode(), netInfo.getResponseString()));
		if (!netInfo.isSucces()) {
			Log.e(LOG_TAG, String.format("handleGetUserDocumentAccouns: Error=%s", netInfo.getErrorMessage()));
		}
		if (netInfo.isSucces()) {
			ArrayList<DocumentAccount> accountsProviders = new ArrayList<DocumentAccount>();
			try {
				JSONObject jsonObject = new JSONObject(netInfo.getResponseString());
				JSONArray jsonSharedAccounts = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonSharedAccounts.length(); i++) {
					DocumentAccount accountProvider = new DocumentAccount(jsonSharedAccounts.getJSONObject(i));
					if (accountProvider.getStringType() != null)
						if (!mProvidersFilter.contains(accountProvider.getUniqueProviderId()))
							accountsProviders.add(accountProvider);
				}
				// The SD card entry is added only when Provider returns one, and the recent-files
				// entry is always added last. Callers can therefore rely on local entries
				// following all server accounts.
				DocumentAccount sdCard = Provider.getSDCard();
				if (sdCard != null) {
					accountsProviders.add(sdCard);
				}
				DocumentAccount recentFiles = Provider.getRecentProvider();
				accountsProviders.add(recentFiles);

				netInfo.setResultObj(accountsProviders);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Reports through onResponse rather than deliverResult, and passes the raw result without
	 * parsing it.
	 */
	private void handleEndOAuthProvider(String id, ResponseListener responseListener) {
		NetworkResult<String> netInfo = handleGetNoParameters(END_OAUTH_PROVIDER_URL(id));
		Log.e("ACCOUNTS_RESULT", "" + netInfo.getResponseCode());
		Log.e("ACCOUNTS_RESULT2", "" + netInfo.getResponseString());
		Log.e("ACCOUNTS_RESULT23", "" + netInfo.getErrorMessage());
		if (responseListener != null)
			responseListener.onResponse(netInfo);
	}

	/**
	 * The photos endpoint without a path returns a top-level JSON array of accounts. Accounts
	 * whose type is null are dropped.
	 */
	private void handleGetPhotosAccounts(ResponseListener responseListener) {
		String url = USER_PHOTOS_ACCOUNTS_URL();
		NetworkResult<ArrayList<PhotoAccount>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<PhotoAccount> photoAccounts = new ArrayList<PhotoAccount>();
			try {
				JSONArray jsonPhotoAccounts = new JSONArray(netInfo.getResponseString());
				for (int i = 0; i < jsonPhotoAccounts.length(); i++) {
					PhotoAccount accountProvider = new PhotoAccount(jsonPhotoAccounts.getJSONObject(i));
					if (accountProvider.getType() != null)
						photoAccounts.add(accountProvider);
				}
				netInfo.setResultObj(photoAccounts);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}

		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Sends one node per document, holding only its full path as sourceUrl. An empty list still
	 * sends a request, with an empty nodes array.
	 */
	private void handleDeleteDocuments(ArrayList<Document> objectsToDelete, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonDocuments = new JSONArray();

		try {
			for (Document document : objectsToDelete) {
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("sourceUrl", document.getFullPath());
				jsonDocuments.put(jsonobject);
			}
			jsonObject.put("nodes", jsonDocuments);
			ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(Pair.create("Content-Type", "application/json"));
			netInfo = sendRequest(USER_DOCUMENTS_DELETE_URL(), "POST", headers, jsonObject.toString().getBytes(), true, null,
					UserMgr.getInstance().getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Sends an HTTP DELETE with no body to the provider account URL. The raw result goes to the
	 * listener.
	 */
	private void handleDeleteProvider(int objectToDelete, final ResponseListener responseListener) {

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));

		NetworkResult<String> netInfo = sendRequest(DELETE_PROVIDER_URI() + String.valueOf(objectToDelete), "DELETE", headers, null, true, null, UserMgr
				.getInstance().getCredentials().getCookieManager());

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Photo paths are sent as a plain array of strings under "photos", unlike the node objects
	 * used when deleting documents.
	 */
	private void handleDeletePhoto(ArrayList<Photo> objectsToDelete, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonPhotos = new JSONArray();
		try {
			for (Photo photo : objectsToDelete) {
				jsonPhotos.put(photo.getFullPath());
			}
			jsonObject.put("photos", jsonPhotos);

			ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(Pair.create("Content-Type", "application/json"));
			// This handler sends the credential headers as well as the session cookies. The other
			// POST handlers send cookies only.
			headers.addAll(UserMgr.getInstance().getCredentials().generateCredentialsHeaders());
			netInfo = sendRequest(USER_PHOTOS_DELETE_URL(), "POST", headers, jsonObject.toString().getBytes(), true, null, UserMgr
					.getInstance().getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * The profile endpoint returns the user under "data". Parsing it also replaces UserMgr's user
	 * info, which is why the login paths call this with a null listener.
	 */
	private void handleGetUserInfo(String agent, ResponseListener responseListener) {
		String url = USER_PROFILE_EDIT_URL();
		NetworkResult<UserInfo> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			try {
				JSONObject jsonObjectEdit = new JSONObject(netInfo.getResponseString());
				jsonObjectEdit = jsonObjectEdit.getJSONObject("data");

				UserInfo userInfo = new UserInfo(jsonObjectEdit, agent);
				UserMgr.getInstance().setUserInfo(userInfo);
				netInfo.setResultObj(userInfo);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * The server reply is JSON. When its "success" flag is true, the result is the "redirectUrl"
	 * string for finishing the provider's authorisation; otherwise the result becomes code -100.
	 */
	private void handleAddProvider(AddProviderParams addProviderParams, ResponseListener responseListener) {
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();

		headers.add(Pair.create("Content-Type", "application/json"));

		NetworkResult<String> netInfo = sendRequest(ADD_PROVIDER_URL(), "POST", headers, addProviderParams.getAddProviderJson().toString().getBytes(),
				true, null, UserMgr.getInstance().getCredentials().getCookieManager());

		if (netInfo.isSucces()) {

			try {
				JSONObject jsonResponse = new JSONObject(netInfo.getResponseString());
				if (jsonResponse.optBoolean("success")) {
					netInfo.setResultObj(jsonResponse.optString("redirectUrl"));
				} else {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
				}

			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Drops providers with a null type, those in the filter list, and unique id 165.
	 */
	private void handleGetAllProviders(ResponseListener responseListener) {
		String url = ALL_PROVIDER_ACCOUNTS_URL();
		NetworkResult<ArrayList<Provider>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<Provider> providers = new ArrayList<Provider>();
			try {
				JSONObject jsonObject = new JSONObject(netInfo.getResponseString());
				JSONArray jsonSharedAccounts = jsonObject.getJSONArray("providers");
				for (int i = 0; i < jsonSharedAccounts.length(); i++) {
					Provider accountProvider = new Provider(jsonSharedAccounts.getJSONObject(i));
					if (accountProvider.getType() != null)
						if (!mProvidersFilter.contains(accountProvider.getUniqueProviderId()))
							if (accountProvider.getUniqueProviderId() != 165)
								providers.add(accountProvider);
				}

				netInfo.setResultObj(providers);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Same filter as the document-account listing, except 165 is not excluded here and no local
	 * entries are added.
	 */
	private void handleGetAllContentPlanProviders(ResponseListener<ArrayList<DocumentAccount>> responseListener) {
		String url = ALL_CONTENT_PLAN_PROVIDER_ACCOUNTS_URL();
		NetworkResult<ArrayList<DocumentAccount>> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			ArrayList<DocumentAccount> accountsProviders = new ArrayList<DocumentAccount>();
			try {
				JSONObject jsonObject = new JSONObject(netInfo.getResponseString());
				JSONArray jsonSharedAccounts = jsonObject.getJSONArray("providers");
				for (int i = 0; i < jsonSharedAccounts.length(); i++) {
					DocumentAccount accountProvider = new DocumentAccount(jsonSharedAccounts.getJSONObject(i));
					if (accountProvider.getStringType() != null)
						if (!mProvidersFilter.contains(accountProvider.getUniqueProviderId()))
							accountsProviders.add(accountProvider);
				}

				netInfo.setResultObj(accountsProviders);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Returns the same set as handleGetAllProviders, limited to providers whose type equals the
	 * requested constant.
	 */
	private void handleGetAllTypeProviders(Provider.ProvirerType type, ResponseListener responseListener) {
		String url = ALL_PROVIDER_ACCOUNTS_URL();
		NetworkResult<ArrayList<Provider>> netInfo = handleGetNoParameters(url);

		if (netInfo.isSucces()) {
			ArrayList<Provider> allProviders = new ArrayList<Provider>();
			ArrayList<Provider> providers = new ArrayList<Provider>();
			try {
				JSONObject jsonObject = new JSONObject(netInfo.getResponseString());
				JSONArray jsonSharedAccounts = jsonObject.getJSONArray("providers");
				for (int i = 0; i < jsonSharedAccounts.length(); i++) {
					Provider accountProvider = new Provider(jsonSharedAccounts.getJSONObject(i));
					if (accountProvider.getType() != null && accountProvider.getType() == type)
						if (!mProvidersFilter.contains(accountProvider.getUniqueProviderId()))
							if (accountProvider.getUniqueProviderId() != 165) {
								providers.add(accountProvider);
								allProviders.add(accountProvider);
							}
				}

				netInfo.setResultObj(allProviders);
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}

		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Builds the share request. Each item's path comes from getDocumentUrl, so provider 166 paths
	 * are trimmed the same way as for rename. Permissions are sent as an empty array and
	 * attachments as an empty string.
	 */
	private void handleShareDocuments(List<Document> objectsToShare, String to, String expirationDays, String password,
									  boolean isNotify, String message, boolean isReadOnly, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();
		try {
			ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(Pair.create("Content-Type", "application/json"));
			JSONObject jsonData = new JSONObject();
			jsonData.put("expirationDays", expirationDays);
			// The password key is included only when the password is non-empty. A null or empty
			// password sends no password field at all.
			if (password != null && password.length() > 0 && !password.equals("")) {
				jsonData.put("password", password);
			}

			jsonData.put("readOnly", isReadOnly);
			jsonData.put("notifyDownload", isNotify);
			jsonData.put("permissions", new JSONArray());
			jsonData.put("attachments", "");
			jsonData.put("to", to);
			jsonData.put("comment", message);

			JSONArray jsonArray = new JSONArray();

			for (Document document : objectsToShare) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", document.getName());
				jsonObject.put("path", getDocumentUrl(document));
				jsonObject.put("type", document.isFolder() ? "folder" : "file");
				jsonArray.put(jsonObject);
			}

			jsonData.put("items", jsonArray);

			netInfo = sendRequest(SHARE_URI(), "POST", headers, jsonData.toString().getBytes(), true, null, UserMgr.getInstance().getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Each entry records name, full path, size, source provider as folder name, the chosen
	 * favorites folder path, parent id and the document's date string. Type is fixed to "docs" and
	 * copy to the string "false".
	 */
	private void handleAddDocumentsToFavorites(List<Document> objectsToShare, String favoritesFolderPath, ResponseListener responseListener) {
		NetworkResult<String> netInfo = new NetworkResult<String>();
		try {
			ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(Pair.create("Content-Type", "application/json"));
			JSONObject jsonData = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			for (Document document : objectsToShare) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", document.getName());
				jsonObject.put("path", document.getFullPath());
				jsonObject.put("type", "docs");
				jsonObject.put("size", document.getSize());
				jsonObject.put("folderName", document.getProvider());
				jsonObject.put("folderPath", favoritesFolderPath);
				jsonObject.put("copy", "false");
				jsonObject.put("parentId", document.getmParentId());
				jsonObject.put("update", document.getDateString());
				jsonArray.put(jsonObject);
			}

			jsonData.put("items", jsonArray);

			netInfo = sendRequest(FAVORITES_URI(), "POST", headers, jsonData.toString().getBytes(), true, null, UserMgr.getInstance().getCredentials().getCookieManager());
		} catch (JSONException e) {
			netInfo.setResponseCode(-100);
			netInfo.setSucces(false);
			netInfo.setResultObj(null);
			netInfo.setErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Works like handlePasswordRecovery, but against the caller's server base. The email is
	 * percent-encoded into the query.
	 */
	private void handlePasswordRecoveryWithUrl(String email, String urlServer, ResponseListener responseListener) {
		String url = PASSOWRD_RECOWERY_URL(urlServer) + Uri.encode(email);
		NetworkResult<String> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			try {
				JSONObject jsonObjectResponse = new JSONObject(netInfo.getResponseString());
				String msg = jsonObjectResponse.optString("msg");
				// A 2xx reply alone is not enough. Success requires the marker in "msg", and any
				// other message becomes code -300 with that message as the error text.
				if (msg.contains(PASSWORD_RECOVERY_SUCCES)) {
					netInfo.setResultObj(msg);
				} else {
					netInfo.setResponseCode(-300);
					netInfo.setSucces(false);
					netInfo.setErrorMessage(msg);
				}
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	private void handlePasswordRecovery(String email, ResponseListener responseListener) {
		String url = PASSOWRD_RECOWERY_URL() + Uri.encode(email);
		NetworkResult<String> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			try {
				JSONObject jsonObjectResponse = new JSONObject(netInfo.getResponseString());
				String msg = jsonObjectResponse.optString("msg");
				if (msg.contains(PASSWORD_RECOVERY_SUCCES)) {
					netInfo.setResultObj(msg);
				} else {
					netInfo.setResponseCode(-300);
					netInfo.setSucces(false);
					netInfo.setErrorMessage(msg);
				}
			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Builds the same download URL as the regular path. The base class method receives the
	 * document itself along with the save location, and no file name check is made here.
	 */
	private void handleDownloadFavriteDocument(Document documentToDownload, String saveTo, ResponseListener responseListener) {
		String url = GET_DOCUMENT_DOWNLOAD_URL(documentToDownload);
		NetworkResult<ArrayList<Document>> netInfo = downloadFavoriteFile(url, documentToDownload, saveTo, UserMgr.getInstance().getCredentials().getCookieManager());
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Creates saveTo as a folder first. If it then is a directory, the file goes inside it under
	 * the document's name; if saveTo already exists as a regular file, mkdirs has no effect and
	 * that file itself is the target.
	 */
	private void handleDownloadDocument(Document documentToDownload, String saveTo, ResponseListener responseListener) {

		File pathFile = new File(saveTo);
		pathFile.mkdirs();
		File fileToSave = pathFile;
		if (pathFile.isDirectory()) {
			fileToSave = fileInFolder(pathFile, documentToDownload.getName());
		}
		NetworkResult<ArrayList<Document>> netInfo;
		// A null target means the name resolved outside the folder. No request is made, and the
		// listener gets the invalid-name result.
		if (fileToSave == null) {
			netInfo = invalidFileNameResult(documentToDownload.getName());
		} else {
			String url = GET_DOCUMENT_DOWNLOAD_URL(documentToDownload);
			netInfo = downloadFile(url, true, fileToSave, UserMgr.getInstance().getCredentials().getCookieManager());
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Keeps only the last segment of the name, then resolves canonical paths. It returns null when
	 * the result is not strictly inside the folder. For example, name "a/b.txt" becomes
	 * folder/b.txt, while ".." resolves to the parent folder and yields null.
	 */
	private static File fileInFolder(File folder, String name) {
		File file = new File(folder, new File(name).getName());
		try {
			String folderPath = folder.getCanonicalPath();
			// The separator is added so that a sibling folder sharing the same prefix, such as
			// "/data/docs2" against "/data/docs", does not pass the startsWith check.
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			if (file.getCanonicalPath().startsWith(folderPath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private NetworkResult<ArrayList<Document>> invalidFileNameResult(String name) {
		NetworkResult<ArrayList<Document>> result = new NetworkResult<ArrayList<Document>>();
		result.setResponseCode(-100);
		result.setSucces(false);
		result.setResultObj(null);
		result.setErrorMessage("Invalid file name: " + name);
		return result;
	}

	/**
	 * Downloads the documents in order into one folder. Each downloaded document's response string
	 * is joined with commas into the combined result, which also keeps the last response code and
	 * collects the per-document results. It stops at the first failure and delivers that error.
	 */
	private void handleDownloadDocuments(ArrayList<Document> documentsToDownload, String toPath, ProgressListener responseListener) {
		NetworkResult netInfo = new NetworkResult();
		ArrayList<NetworkResult> result = new ArrayList<NetworkResult>();
		netInfo.setSucces(true);
		for (Document documentToDownload : documentsToDownload) {
			NetworkResult documentResault = new NetworkResult();
			File pathFile = new File(toPath);
			pathFile.mkdirs();
			File fileToSave = pathFile;
			if (pathFile.isDirectory()) {
				fileToSave = fileInFolder(pathFile, documentToDownload.getName());
			}
			if (fileToSave == null) {
				documentResault = invalidFileNameResult(documentToDownload.getName());
			} else {
				String url = GET_DOCUMENT_DOWNLOAD_URL(documentToDownload);
				documentResault = downloadFile(url, true, fileToSave, UserMgr.getInstance().getCredentials().getCookieManager(), responseListener);
			}
			if (documentResault.isSucces()) {
				result.add(documentResault);
				netInfo.setResponseCode(documentResault.getResponseCode());
				// Example: responses "a" and then "b" give "a" after the first document and "a,b"
				// after the second.
				netInfo.setResponseString(netInfo.getResponseString().isEmpty() ? documentResault.getResponseString() : netInfo.getResponseString() + ","
						+ documentResault.getResponseString());
			} else {
				netInfo.setResponseCode(documentResault.getResponseCode());
				netInfo.setErrorMessage(documentResault.getErrorMessage());
				netInfo.setResultObj(null);
				netInfo.setSucces(false);
				if (responseListener != null) {
					responseListener.deliverResult(netInfo);
					return;
				}
			}
		}
		netInfo.setResultObj(result);
		if (responseListener != null) {
			responseListener.deliverResult(netInfo);
		}
	}

	/**
	 * Unlike the other download paths, the target folder is not created here. The listener gets
	 * the result of the last attempt: the first failure, or the last success. An empty list
	 * delivers a result that was never filled in.
	 */
	private void handleDownloadDocumentsToSDcard(ArrayList<Document> documentsToDownload, String saveTo, ResponseListener<ArrayList<Document>> responseListener) {
		NetworkResult<ArrayList<Document>> netInfo = new NetworkResult<ArrayList<Document>>();
		for (Document documentToDownload : documentsToDownload) {
			File fileToSave = fileInFolder(new File(saveTo), documentToDownload.getName());
			if (fileToSave == null) {
				netInfo = invalidFileNameResult(documentToDownload.getName());
				break;
			}
			String url = GET_DOCUMENT_DOWNLOAD_URL(documentToDownload);
			netInfo = downloadFile(url, true, fileToSave, UserMgr.getInstance().getCredentials().getCookieManager());
			if (!netInfo.isSucces())
				break;
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Needs the email's date, because its millisecond value is part of the URL. A null date fails
	 * at once with "Email date error" and sends no request.
	 */
	private void handleGetFullEmail(Email email, ResponseListener responseListener) {
		NetworkResult<ArrayList<FullEmail>> netInfo = new NetworkResult<ArrayList<FullEmail>>();

		Date date = email.getDate();
		if (date != null) {
			// Worked example: provider "p", id "9" and date 1000 ms give
			// ".../rs/api/content/me/email/p/9/1000".
			netInfo = handleGetNoParameters(GET_EMAIL_URL() + email.getProvider() + "/" + email.getId() + "/" + date.getTime());
			if (netInfo.isSucces()) {

				try {
					ArrayList<FullEmail> emailsArray = new ArrayList<FullEmail>();
					// An empty body leaves the result object unset while the success flag stays
					// true.
					if (netInfo.getResponseString().length() != 0) {
						JSONArray jsonArray = new JSONArray(netInfo.getResponseString());
						for (int i = 0; i < jsonArray.length(); i++) {
							FullEmail fullEmail = new FullEmail(jsonArray.getJSONObject(i));
							emailsArray.add(fullEmail);
						}
						netInfo.setResultObj(emailsArray);
					}
				} catch (JSONException e) {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
					netInfo.setErrorMessage(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		} else {
			netInfo.setSucces(false);
			netInfo.setErrorMessage("Email date error");
		}

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Fetches a full callback URL with the current session and passes the raw result on unchanged.
	 */
	private void handleGetOAuthCallback(String url, ResponseListener responseListener) {
		NetworkResult<String> netInfo = handleGetNoParameters(url);
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Same reply format as handleAddProvider: the result is "redirectUrl" when "success" is true,
	 * and otherwise code -100.
	 */
	private void handleGetOAuthRedirectUrl(String url, ResponseListener responseListener) {
		NetworkResult<String> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			try {
				JSONObject jsonResponse = new JSONObject(netInfo.getResponseString());
				if (jsonResponse.optBoolean("success")) {
					netInfo.setResultObj(jsonResponse.optString("redirectUrl"));
				} else {
					netInfo.setResponseCode(-100);
					netInfo.setSucces(false);
					netInfo.setResultObj(null);
				}

			} catch (JSONException e) {
				netInfo.setResponseCode(-100);
				netInfo.setSucces(false);
				netInfo.setResultObj(null);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Shared GET used by most read handlers. Headers come from campus credentials rebuilt from
	 * UserMgr's current user name, password, host and organisation, and cookies come from that
	 * user's cookie manager. UserMgr must already hold credentials.
	 */
	private NetworkResult handleGetNoParameters(String url) {
		ArrayList<Pair<String, String>> headers = Credentials.makeCampusUserCredentials(UserMgr.getInstance().getCredentials().getUserName(),
				UserMgr.getInstance().getCredentials().getPassword(),
				UserMgr.getInstance().getCredentials().getmHost(),
				UserMgr.getInstance().getCredentials().getmOrganization()).generateCampusCredentialsHeaders();

		return sendRequest(url, "GET", headers, null, true, null, UserMgr.getInstance().getCredentials().getCookieManager());
	}

	/**
	 * synchronized on the singleton, so worker threads that reach this hook at the same time run
	 * it one after another.
	 */
	@Override
	protected synchronized boolean reLogin() {
		// SAML sessions cannot be renewed from stored data. The user is logged out, the local file
		// table and cookies are cleared, the SSL and auto-sync flags are reset, the launcher
		// activity is restarted, and false is returned.
		if (UserMgr.getInstance().getCredentials().isSaml()) {
			UserMgr.getInstance().logoutUser();
			PDFileDao.getInstance().deleteTable();
			UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().removeAll();
			SharedPreferences preferences = PrimadeskCoreApplication.getAppContext().getSharedPreferences("PrimadeskCore",
					Context.MODE_PRIVATE);
			// Resetting ALLOW_SSL here means the flag is off the next time the singleton is built.
			preferences.edit().putBoolean("ALLOW_SSL", false).apply();
			preferences.edit().putBoolean("AUTOSYNC", false).apply();
			Intent intent = PrimadeskCoreApplication.getAppContext().getPackageManager().
					getLaunchIntentForPackage(PrimadeskCoreApplication.getAppContext().getPackageName() );
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PrimadeskCoreApplication.getAppContext().startActivity(intent);
			return false;
		} else if (UserMgr.getInstance().isLogged()) {
			Credentials credentials = Credentials.makeUserCredentials(UserMgr.getInstance().getCredentials().getUserName(), UserMgr.getInstance()
					.getCredentials().getPassword(), UserMgr.getInstance().getCredentials().getUserAgent());
			// Uses sendRequestWithoutRelogin, the same call the login handlers use.
			NetworkResult<ArrayList<Document>> netInfo = sendRequestWithoutRelogin(LOGIN_URL(), "GET", credentials.generateCredentialsHeaders(), null, true,
					null, credentials.getCookieManager());
			if (netInfo.isSucces()) {
				credentials.store(PrimadeskCoreApplication.getAppContext());
				UserMgr.getInstance().setCredentials(credentials);
				handleGetUserInfo(UserMgr.getInstance().getCredentials().getUserAgent(), null);
			}
			return netInfo.isSucces();
		}
		return false;
	}

	/**
	 * Ignores the cookie manager passed in and always returns the one held by UserMgr's current
	 * credentials, so requests pick up the session that is current at the time they run.
	 */
	@Override
	protected CookieManager updateCookieManager(CookieManager cookieManager) {
		return UserMgr.getInstance().getCredentials().getCookieManager();
	}

	/**
	 * For each file, in order, requests a download code and then exchanges it for an access token,
	 * collecting one ProductData per file. The first failed code request is delivered to the
	 * listener and stops the loop. If all codes succeed, a result with code 200 carrying the list
	 * is delivered.
	 */
	public void getProductDownloadCode(final ArrayList<Document> currentFilesAtSelectedList, final ResponseListener responseListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ProductData> productDataArray = new ArrayList<>();
				int i = 0;
				while (i < currentFilesAtSelectedList.size()) {
					String url = PrimadeskNetworkManager.GET_PD_CODE(currentFilesAtSelectedList.get(i).getFullPath());
					NetworkResult<String> netInfo = handleGetProductDownloadCode(url);
					if (netInfo.isSucces()) {
						url = PrimadeskNetworkManager.GET_PD_TOKEN(netInfo.getResultObj().toString());
						NetworkResult<ProductData> netInfoToken = handleGetProductDownloadToken(currentFilesAtSelectedList.get(i), url);
						productDataArray.add(netInfoToken.getResultObj());
					} else {
						if (responseListener != null)
							responseListener.deliverResult(netInfo);
						return;
					}
					i++;
				}
				if (responseListener != null) {
					NetworkResult netInfo = new NetworkResult();
					netInfo.setResponseCode(200);
					netInfo.setSucces(true);
					netInfo.setResultObj(productDataArray);
					responseListener.deliverResult(netInfo);
				}
			}
		}).start();
	}

	/**
	 * Reads the "code" string from the JSON reply. A missing field or a body that is not JSON
	 * becomes a failure with code 500.
	 */
	private NetworkResult handleGetProductDownloadCode(String url) {
		NetworkResult<String> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			try {
				JSONObject jsonObjectEdit = new JSONObject(netInfo.getResponseString());
				String code = jsonObjectEdit.getString("code");
				netInfo.setResultObj(code);

			} catch (JSONException e) {
				e.printStackTrace();
				netInfo.setSucces(false);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				netInfo.setResponseCode(500);
			}
		}
		return netInfo;
	}

	/**
	 * Reads "access_token" and pairs it with the file as ProductData. Parse errors become code
	 * 500, as for the code request.
	 */
	private NetworkResult handleGetProductDownloadToken(Document currentFile, String url) {
		NetworkResult<ProductData> netInfo = handleGetNoParameters(url);
		if (netInfo.isSucces()) {
			try {
				JSONObject jsonObjectEdit = new JSONObject(netInfo.getResponseString());
				String token = jsonObjectEdit.getString("access_token");
				netInfo.setResultObj(new ProductData(currentFile, token));

			} catch (JSONException e) {
				e.printStackTrace();
				netInfo.setSucces(false);
				netInfo.setErrorMessage(e.getLocalizedMessage());
				netInfo.setResponseCode(500);
			}
		}
		return netInfo;
	}


	public void sendEmailToSender(final ResponseListener responseListener, final String senderEmail, final String senderName, final String files, final String uuid, final String message, final String user, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleSendEmailToSender(responseListener, senderEmail, senderName, files, uuid, message, user, password);
			}
		}).start();
	}

	/**
	 * Sends a share email to the recipient. The HTML body comes from formatBodyToSender, and the
	 * subject names the sharing user. A JSON build error is only printed, and the request is still
	 * sent with whatever fields were set.
	 */
	private void handleSendEmailToSender(ResponseListener responseListener, String senderEmail, String senderName, String files, String uuid, String message, String user, String password) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("to", senderEmail);
			jo.put("body", formatBodyToSender(user, message, files, uuid, password));
			jo.put("fromName", user);
			jo.put("replyto", senderName);
			jo.put("subject", user + " shared some documents through " + PRODUCTNAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));
		NetworkResult<String> netInfo = sendRequest(SEND_EMAIL_URL(), "POST", headers, jo.toString().getBytes(), true, null, UserMgr.getInstance().getCredentials().getCookieManager());

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	public void sendEmailToMe(final ResponseListener responseListener, final String sentTo, final String replyTo, final String docsNodeIds, final String uuid, final String message, final String user, final boolean notify, final String password) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				handleSendEmailToMe(responseListener, sentTo, replyTo, docsNodeIds, uuid, message, user, notify, password);

			}
		}).start();
	}

	/**
	 * Sends the confirmation email to the sharing user. The replyTo argument fills the "Sent To"
	 * row of the body, and the mail's reply-to is set to sentTo.
	 */
	private void handleSendEmailToMe(ResponseListener responseListener, String sentTo, String replyTo, String docsNodeIds, String uuid, String message, String user, boolean notify, String password) {

		JSONObject jo = new JSONObject();
		try {
			jo.put("to", sentTo);
			jo.put("body", formatBodyToMe(user, replyTo, docsNodeIds, message, uuid, notify, password));
			jo.put("fromName", user);
			jo.put("replyto", sentTo);
			jo.put("subject", user + " shared some documents through " + PRODUCTNAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));
		NetworkResult<String> netInfo = sendRequest(SEND_EMAIL_URL(), "POST", headers, jo.toString().getBytes(), true, null, UserMgr.getInstance().getCredentials().getCookieManager());

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}

	/**
	 * Builds an HTML fragment of table rows: the sender's message, the file list, and an orange
	 * "View Files" button that links to viewshare.action with the share uuid. A password notice is
	 * added only when password is non-empty.
	 */
	public String formatBodyToSender(String user, String message, String files, String uuid, String password) {
		StringBuilder sb = new StringBuilder();
		String previewTableStart = "<tr><td align=\"center\" colspan=2><table width=\"140\"" + "bgcolor=\"#ff8b00\"><tbody><tr><td align=\"center\" style=\"font-family:"
				+ "Arial,Helvetica; font-size: 14px; color: white; padding: 5px;\"><strong><a ";
		String previewFirstLink = previewTableStart + "style=\"text-decoration: none; color: rgb(255, 255, 255);\"" + "onClick=\"addAnalyticsEvent('share','View-Share');\"";
		previewFirstLink = previewFirstLink + "href=\"";
		previewFirstLink += PrimadeskNetworkManager.SERVER_API_URL() + "/viewshare.action?ref=";
		String previewBlock = previewFirstLink + uuid;
		previewBlock += "\"><span style=\"font-family: Arial,Helvetica; font-size: 14pt; text-transform: normal;";
		previewBlock += "color: white;\">View Files</span></a></strong></td></tr></tbody></table></td><tr>" +
				"<td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 11pt; color:#808080;\">";


		sb.append("<tr><span style=\"font-family: Arial,Helvetica; font-size: 12pt;font-weight:bold;color:black;\">" + "Message from " + user + " : " + "</I></span></tr>");

		sb.append("<tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 11pt;color:#808080;\">" + message + "</span></td></tr>");
		sb.append(" <p><tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Files: &nbsp;&nbsp;&nbsp;&nbsp;</span><span style=\"font-size: 11pt;color:#808080;\">" + files + "</span></td></tr></p>");

		sb.append(previewBlock);

		// Only the fact that a password was set goes into the recipient's mail; its value does
		// not.
		if (!password.isEmpty()) {
			sb.append("<p>" + user + " has set a password to protect the files. You need the password to view/download files.</p>");
		}

		return sb.toString();
	}

	/**
	 * Builds the sharer's confirmation HTML with sections for recipients, files, settings and the
	 * link, separated by horizontal rules, followed by the same View Files button. Comma-separated
	 * lists become one entry per line.
	 */
	public String formatBodyToMe(String user, String sentTo, String docsNodeIds, String message, String uuid, boolean notify, String password) {

		// Example: "a.txt,b.txt" becomes "a.txt<br>b.txt", so each file appears on its own line.
		docsNodeIds = docsNodeIds.replaceAll(",", "<br>");
		StringBuilder sb = new StringBuilder();
		sentTo = sentTo.replaceAll(",", "<br>");
		String fLink = "<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Link:</span></td><td style=\"vertical-align:top;\"><span";
		fLink = fLink + "style=\"font-size: 11pt;color:#808080;\">";
		fLink = fLink + PrimadeskNetworkManager.SERVER_API_URL() + "/viewshare.action?ref=";
		fLink = fLink + uuid + "</span></td></tr></table></td></tr>";
		String notification = "None";
		// When notify is set, the Notifications line reads Enabled with a note on downloads;
		// otherwise it reads None.
		if (notify) {
			notification = "Enabled<br><i>You will be notified when someone downloads a file.</i>";
		}

		sb.append("<tr><span style=\"font-family: Arial,Helvetica; font-size: 12pt;font-weight:bold;color:black;\">" + user + " file share confirmation." + "</I></span></tr>");
		sb.append("<tr><td colspan=2><hr></td></tr>");
		sb.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Sent To:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\">" + sentTo + "</span></td></tr></table></td></tr>");
		sb.append("<tr><td colspan=2><hr></td></tr>");
		sb.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Files:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\">" + docsNodeIds + "</span></td></tr></table></td></tr>");
		sb.append("<tr><td colspan=2><hr></td></tr>");
		sb.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Settings:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\">" +
				"<b>Password:</b>&nbsp;&nbsp;" + password + "<br>" +
				"<b>Notifications:</b>&nbsp;&nbsp;" + notification + "<br>" +
				"<b>Message:</b>&nbsp;&nbsp;" + message + "<br></span></td></tr></table></td></tr>");
		sb.append("<tr><td colspan=2><hr></td></tr>");
		sb.append(fLink);
		sb.append("<tr><td colspan=2><hr></td></tr>");


		String previewTableStart = "<tr><td align=\"center\">" +
				"<span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:#808080;\">Click here to view what the recipients will see:</span>" +
				"</td></tr><tr><td align=\"center\" colspan=2><table width=\"140\" bgcolor=\"#ff8b00\">";
		String previewFirstLink = previewTableStart + "<tbody><tr><td align=\"center\" style=\"font-family: Arial,Helvetica; font-size: 14px; color: white;";

		previewFirstLink = previewFirstLink + " padding: 5px;\"><strong><a style=\"text-decoration: none; color: rgb(255, 255, 255);\" href=\"";
		previewFirstLink += PrimadeskNetworkManager.SERVER_API_URL() + "/viewshare.action?ref=" + uuid;
		previewFirstLink += "\"><span style=\"font-family: Arial,Helvetica; font-size: 14pt; text-transform: normal; color: white;\">";
		previewFirstLink += "View Files</span></a></strong></td></tr></tbody></table></td></tr>";

		previewFirstLink += "</tbody>";
		sb.append(previewFirstLink);
		sb.append("<tr><td colspan=2><hr></td></tr>");

		return sb.toString();
	}


	public void sendUserInfoToServer(final ResponseListener responseListener, final UserInfo userInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleSendUserInfoToServer(responseListener, userInfo);
			}
		}).start();
	}

	/**
	 * Posts profile changes wrapped in "userSettingsInfoData" to the same URL that
	 * handleGetUserInfo reads from. The time zone uses the same whole-hour format as registration,
	 * but is formatted with the default locale of String.format.
	 */
	private void handleSendUserInfoToServer(ResponseListener responseListener, UserInfo userInfo) {
		JSONObject jo = new JSONObject();

		GregorianCalendar calendar = new GregorianCalendar();
		int offsetHours = calendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
		String timezone = "";
		if (offsetHours == 0) {
			timezone = "GMT";
		} else if (offsetHours < 0) {
			timezone = String.format("(GMT%d)", offsetHours);
		} else if (offsetHours > 0) {
			timezone = String.format("(GMT+%d)", offsetHours);
		} else {
			timezone = "";
		}

		JSONObject json = new JSONObject();

		try {
			json.put("firstName", userInfo.getFirstName());
			json.put("lastName", userInfo.getLastName());

			// An empty new password means the stored unchanged value is sent in both password
			// fields. The hint answer follows the same rule, while the hint question is always
			// sent as is.
			if (!"".equals(userInfo.getPassword())) {
				json.put("password", userInfo.getPassword());
				json.put("confirmPassword", userInfo.getPassword());
			} else {
				json.put("password", userInfo.getPasswordNotChange());
				json.put("confirmPassword", userInfo.getPasswordNotChange());
			}

			if (!"".equals(userInfo.getHintQuestionAnswer())) {
				json.put("primaryHintQuestion", userInfo.getHintQuestion());
				json.put("primaryHintQuestionAnswer", userInfo.getHintQuestionAnswer());
			} else {
				json.put("primaryHintQuestion", userInfo.getHintQuestion());
				json.put("primaryHintQuestionAnswer", userInfo.getHintQuestionAnswerNotChange());
			}


			json.put("email", userInfo.getEmail());
			json.put("timeZone", timezone);
			jo.put("userSettingsInfoData", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("Content-Type", "application/json"));


		NetworkResult<String> netInfo = sendRequest(USER_PROFILE_EDIT_URL(), "POST", headers, jo.toString().getBytes(), true, null, UserMgr.getInstance().getCredentials().getCookieManager());

		if (responseListener != null)
			responseListener.deliverResult(netInfo);
	}


	/**
	 * Inner, non-static class: an instance needs an enclosing manager, for example manager.new
	 * AddProviderParams(...). It holds form values for adding a provider account and serialises
	 * them for handleAddProvider.
	 */
	public class AddProviderParams {
		String displayName;
		String userName;
		String password;
		String confirmPassword;
		String providerId;
		String authType;
		String privateKey;
		String domain;
		String WebdavUrl;
		String SharepointUrl;
		String FtpUrl;
		String pop_imapUrl;
		String pop_imapPort;
		String smtpUrl;
		String smtpPort;
		String providerName;

		public AddProviderParams(String displayName, String userName, String password, String confirmPassword, String providerId, String authType,
				String privateKey, String domain, String webdavUrl, String sharepointUrl, String ftpUrl, String pop_imapUrl, String pop_imapPort,
				String smtpUrl, String smtpPort, String providerName) {
			super();
			this.displayName = displayName;
			this.userName = userName;
			this.password = password;
			this.confirmPassword = confirmPassword;
			this.providerId = providerId;
			this.authType = authType;
			this.privateKey = privateKey;
			this.domain = domain;
			WebdavUrl = webdavUrl;
			SharepointUrl = sharepointUrl;
			FtpUrl = ftpUrl;
			this.pop_imapUrl = pop_imapUrl;
			this.pop_imapPort = pop_imapPort;
			this.smtpUrl = smtpUrl;
			this.smtpPort = smtpPort;
			this.providerName = providerName;
		}

		/**
		 * Wraps the account fields in "providerAccountInfoData". Optional fields are written only
		 * when non-null, and "mobile" is always true. A JSONException is printed and the partly
		 * filled object is still returned.
		 */
		public JSONObject getAddProviderJson() {
			JSONObject json = new JSONObject();
			JSONObject jsonParams = new JSONObject();
			try {
				json.put("displayName", displayName);
				json.put("userName", userName);
				json.put("password", password);
				json.put("confirmPassword", confirmPassword);
				json.put("providerID", providerId);
				json.put("authType", authType);
				json.put("mobile", true);
				if (privateKey != null) {
					json.put("pvtKey", privateKey);
				}
				// All four URL-like fields write the same "url" key, so the last non-null one wins
				// in the order domain, WebDAV, SharePoint, FTP. With both domain and ftpUrl set,
				// "url" holds the FTP value.
				if (domain != null) {
					json.put("url", domain);
				}
				if (WebdavUrl != null) {
					json.put("url", WebdavUrl);
				}
				if (SharepointUrl != null) {
					json.put("url", SharepointUrl);
				}
				if (FtpUrl != null) {
					json.put("url", FtpUrl);
				}
				if (pop_imapUrl != null) {
					json.put("serverName", pop_imapUrl);
				}
				if (pop_imapPort != null) {
					json.put("serverPort", pop_imapPort);
				}
				if (smtpUrl != null) {
					json.put("smtpServerName", smtpUrl);
				}
				if (smtpPort != null) {
					json.put("smtpServerPort", smtpPort);
				}
				if (providerName != null) {
					json.put("provider", providerName);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonParams.put("providerAccountInfoData", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonParams;
		}
	}

}
