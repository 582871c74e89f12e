/*
 * Preview takes a file handed to it either from inside the app (extras carrying a local path and
 * no action) or from other apps through VIEW, SEND and SEND_MULTIPLE intents. It resolves that
 * file to a readable local path, copying content-URI streams into the cache directory when no
 * usable path exists. It then shows the file in the WebView or passes it to the directory search
 * screen for printing. onCreate first brings the shared application settings up to date and
 * persists them, then parses the intent only on a fresh start. mContentPath and mTempFile are
 * carried across recreation through the saved instance state, not by parsing the intent again.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class Preview extends ActivityBase {
    /*********************************************************************************************
     * STATIC DECLARATIONS
     *********************************************************************************************/

    public static final String LOCAL_FILE_PATH = "local_file_path";
    /**
     * Saved-state key for the path of the file actually shown, which for images is the resampled
     * copy. LOCAL_FILE_PATH above is used both as the intent extra read by parseInternalIntent and
     * as the saved-state key for mContentPath.
     */
    public static final String TEMP_FILE_PATH = "temp_file_path";

    /*********************************************************************************************
     * MEMBER DECLARATIONS
     *********************************************************************************************/

    private WebView mWebView = null;
    /**
     * Tapping this bar sends the current content to printing; parseInternalIntent hides it, so it
     * is only usable for content that came from another app.
     */
    private TextView mBottomBar = null;
    /**
     * Local path of the accepted content, set in onValidContent or restored from saved state; the
     * bottom bar click reads it.
     */
    private String mContentPath = null;
    /**
     * File currently shown: first the content file itself, then the resampled file once
     * ResampleTask finishes for an image.
     */
    private File mTempFile = null;
    /**
     * Mirrors the WebView's load progress; see initWebView.
     */
    private ProgressBar mProgressBar;
    
    /*********************************************************************************************
     * INHERITED METHODS
     *********************************************************************************************/

    /**
     * The Constructor
     */
    public Preview() {
        super(R.layout.preview, false);
    }

    /**
     * ActivityBase method; entry point/initialization
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class already decided to finish during its own onCreate, none of the view
        // and settings setup below runs.
        if (isFinishing()) return;

        Log.d(Constants.LOG_TAG, "Preview::onCreate");
        // get the VERSION_NAME
        String versionName = "1.0.0";
        // When the package lookup fails, versionName keeps the "1.0.0" default and that value is
        // written into the settings below.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(Constants.LOG_TAG, "AbstractDashboard::onCreate() - Package name not found", nnfe);
        }

        // setup the applicationSettings for use
        Log.d(Constants.LOG_TAG, "AbstractDashboard::onCreate() ");
        Log.d(Constants.LOG_TAG, "AbstractDashboard::onCreate() Trying to retrieve ApplicationSettings");
        // Settings are created on first use with the current version, then version and OS version
        // are overwritten whenever they differ from the installed app and the running OS, and the
        // result is persisted so later screens see the updated values.
        if (ApplicationData.getInstance().getApplicationSettings() == null) {
            ApplicationData.getInstance().setApplicationSettings(
                ApplicationData.getInstance().createBaseAppSettings(versionName));
        }
        if (!ApplicationData.getInstance().getApplicationSettings().getApplicationVersion().equals(versionName)) {
            ApplicationData.getInstance().getApplicationSettings().replaceApplicationVersion(versionName);
        }
        if (!ApplicationData.getInstance().getApplicationSettings().getUserAgentOSVersion().equals(
                ApplicationData.getInstance().getOSVersion())) {
            ApplicationData.getInstance().getApplicationSettings().replaceUserAgentOSVersion(
                ApplicationData.getInstance().getOSVersion());
        }
        ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);

        mProgressBar = (ProgressBar) findViewById(R.id.preview_progressbar);

        mWebView = (WebView) findViewById(R.id.preview_webview);
        mBottomBar = (TextView) findViewById(R.id.preview_bottombar);
        // Wraps mContentPath in a single PrintableData that must not be deleted after printing;
        // startDirectorySearch then finishes this activity.
        mBottomBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<PrintableData> list = new ArrayList<>();
                File file = new File(mContentPath);
                PrintableData printableData = new PrintableData(file);
                printableData.setDeleteAfterPrint(false);
                list.add(printableData);
                startDirectorySearch(list);
            }
        });

        initWebView();

        // Only on a fresh start: after recreation, onRestoreInstanceState restores the WebView and
        // both paths instead, so the intent is not parsed again and no second temp copy is made.
        if (savedInstanceState == null) {
            ApplicationData applicationData = ApplicationData.getInstance();
            // Print settings are requested only when an enterprise directory exists; the returned
            // value is not used here.
            Directory ralrolorDir = applicationData.getDirectoryList().getEnterpriseDirectory();
            if (ralrolorDir != null) {
                applicationData.getPrintSettings(ralrolorDir);
            }

            parseIntent();
        }
    }


    /**
     * Sets up the progress handling and display settings of the WebView.
     */
    private void initWebView() {
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress 100 hides the bar; any other value shows it at that level, e.g. 40
                // shows the bar at 40.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                }
            }
        });

        // Overview mode with a wide viewport scales the loaded file to the screen width, and the
        // zoom settings let the user enlarge it again.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
    }

    /*********************************************************************************************
     * LOCAL METHODS
     *********************************************************************************************/

    /**
     * Parse the Intent and take appropriate actions.
     */
    private void parseIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseIntent");

        // if there's a getExtras() with no action, its been called internally so show the file and hide the bar
        if (getIntent().getAction() == null && getIntent().getExtras() != null) {
            parseInternalIntent();
        } else {
            parseExternalIntent();
        }
    }

    /**
     * Parse the Intent and take appropriate actions.
     */
    private void parseInternalIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseInternalIntent");
        // Missing extras means there is nothing to show, so the error dialog appears and closes
        // the activity.
        if (getIntent().getExtras() == null) {
            onInvalidContent();
            return;
        }

        // didn't come from external so hide the bottom bar
        mBottomBar.setVisibility(View.GONE);

        // An internal path skips URI resolution and goes straight to validation in onValidContent.
        if (getIntent().getExtras().getString(LOCAL_FILE_PATH) != null) {
            onValidContent(getIntent().getExtras().getString(LOCAL_FILE_PATH));
        } else {
            onInvalidContent();
        }
    }

    /**
     * Parse the Intent and take appropriate actions.
     */
    private void parseExternalIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseExternalIntent");
        Intent intent = getIntent();
        ApplicationData appData = ApplicationData.getInstance();
        if (appData == null) {
            Log.e(Constants.LOG_TAG, "Preview::parseExternalIntent no ApplicationData");
            return;
        }
        ApplicationSettings settings = appData.getApplicationSettings();
        if (settings == null) {
            Log.e(Constants.LOG_TAG, "Preview::parseExternalIntent no ApplicationSettings");
            return;
        }

        // Marks this print job as coming from another app before the action is dispatched.
        settings.setPrintSource("OPENIN");

        // Actions are matched case-insensitively; VIEW and SEND both end in parseShareIntent, and
        // a missing or unknown action shows the error dialog.
        if (intent == null || intent.getAction() == null) {
            onInvalidContent();
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
            parseViewIntent();
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND)) {
            parseSendIntent();
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
            parseSendMultipleIntent();
        } else {
            onInvalidContent();
        }
    }

    /**
     * Parse the Intent and take appropriate actions.
     */
    private void parseViewIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseViewIntent");
        parseShareIntent();
    }

    /**
     * Parse the Intent and take appropriate actions.
     */
    private void parseSendIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseSendIntent");
        parseShareIntent();
    }

    /**
     * Parse the Intent and take appropriate actions.
     */
    @SuppressWarnings("unchecked")
    private void parseSendMultipleIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseSendMultipleIntent");
        // handle Intent.ACTION_SEND_MULTIPLE

        if (getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            ArrayList <Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);


            // add each shared file to the list
            String path;
            ArrayList<PrintableData> list = new ArrayList<>();
            for (Uri uri : uriList) {
                path = getProjectedPath(uri);
                if (path == null) continue;
                File file = new File(path);
                PrintableData printableData = new PrintableData(file);
                printableData.setDeleteAfterPrint(false);
                list.add(printableData);
            }

            startDirectorySearch(list);
        }
        else {
            onInvalidContent();
        }
    }

    /**
     * Parse the Intent and take appropriate actions.
     */
    private void parseShareIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseShareIntent");
        // Two stages, URI then local path; a null at either stage shows the error dialog instead
        // of calling onValidContent.
        Uri uri = parseContentUri();
        // handle Intent.ACTION_VIEW and Intent.ACTION_SEND
        if (uri == null) {
            // there is no content
            onInvalidContent();
            return;
        }
        // get content path
        String contentPath = parseContentPath(uri);
        if (contentPath == null) {
            // there is no content
            onInvalidContent();
            return;
        }
        onValidContent(contentPath);
    }

    /**
     * Get the Content Uri to the file.
     *
     * @return file Uri
     */
    private Uri parseContentUri() {
        Log.d(Constants.LOG_TAG, "Preview::parseContentUri");
        // Sources are tried in order: the intent data (VIEW), then the EXTRA_STREAM parcelable
        // (SEND), then EXTRA_TEXT parsed as a URI for shared links; null results when none is
        // present.
        Uri uri = null;
        // Check the data field first
        if (getIntent().getData() != null) {
            uri = getIntent().getData();
            Log.d(Constants.LOG_TAG, "Preview::parseContentUri from Data");
        } else if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uri = (Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
            Log.d(Constants.LOG_TAG, "Preview::parseContentUri from Stream");
        } else if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            // might be a link that has been shared out.
            uri = Uri.parse(String.valueOf(getIntent().getStringExtra(Intent.EXTRA_TEXT)));
            Log.d(Constants.LOG_TAG, "Preview::parseContentUri from Text");
        } else {
            Log.e(Constants.LOG_TAG, "Preview::parseContentUri no Uri!");
        }
        return uri;
    }

    /**
     * Given a URI figure out what kind of URI it is, if we have a file path handle it specially if not we build a tmp
     * file
     *
     * @param uri
     *
     * @return file location
     */
    private String parseContentPath(Uri uri) {
        Log.d(Constants.LOG_TAG, "Preview::parseContentPath");
        String contentPath = null;
        // A null URI or one without a scheme yields null. http and https URIs are only logged and
        // also yield null, as does any other scheme, so parseShareIntent shows the error dialog
        // for them.
        if ((uri != null) && (uri.getScheme() != null)) {
            if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
                Log.d(Constants.LOG_TAG, "Preview::parseContentPath scheme Content");
                contentPath = getProjectedPath(uri);
                // The content provider gave no readable, unprotected file path, so the content is
                // read from its stream into a local copy instead.
                if (isInvalidPath(contentPath)) {
                    // no readable device path so create local copy
                    InputStream inputStream = null;
                    FileOutputStream outStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(uri);
                        String type = null;
                        // The MIME type declared in the intent takes precedence over the one
                        // reported by the content resolver.
                        if (getIntent().getType() != null) {
                            type = getIntent().getType();
                        } else {
                            type = getContentResolver().getType(uri);
                        }
                        Log.d(Constants.LOG_TAG, "Preview::parseContentPath type: " + type);
                        // The extension matters because onValidContent decides preview and
                        // resampling by file name; e.g. "application/pdf" maps to "pdf", and
                        // "text/csv" falls back to getExoticExtension when the map has no entry.
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                        Log.d(Constants.LOG_TAG, "Preview::parseContentPath entension: " + ext);

                        // fall back to known exotic types when the mime type map has no extension
                        if (ext == null) {
                            ext = getExoticExtension(type);
                            Log.d(Constants.LOG_TAG, "Preview::parseContentPath exotic entension: " + ext);
                        }
                        // temp name in <APP>/cache directory
                        File tempFile =
                                new File(ApplicationData.getInstance().getCacheDir(),
                                        "tempFile" + (ext != null ? "." + ext : ""));
                        // The fixed name "tempFile" plus extension (e.g. tempFile.pdf, or plain
                        // tempFile when no extension is known) means each new copy overwrites the
                        // previous one; the cache directory is created if missing.
                        tempFile.getParentFile().mkdirs();
                        tempFile.deleteOnExit();

                        outStream = new FileOutputStream(tempFile);

                        IOUtils.copy(inputStream, outStream);

                        // Closed explicitly so all bytes are written before the path is handed on;
                        // the finally block still closes both streams when copying fails part way.
                        outStream.close();

                        contentPath = tempFile.getPath();
                    } catch (Exception e) {
                        // Any failure, such as the stream not opening or the copy breaking off,
                        // yields null and thus the error dialog.
                        contentPath = null;
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(outStream);
                    }
                }
            } else if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                Log.d(Constants.LOG_TAG, "Preview::parseContentPath scheme File");
                // For file URIs the query normally returns no cursor, so getProjectedPath falls
                // back to the URI's own path when that file is readable.
                contentPath = getProjectedPath(uri);
            } else if ((uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https"))) {
                Log.d(Constants.LOG_TAG, "Preview::parseContentPath scheme HTTP/HTTPS");
            }
        }
        return contentPath;
    }

    /**
     * Hook called to handle valid content.
     *
     * @param path local file path
     */
    private void onValidContent(String path) {
        Log.d(Constants.LOG_TAG, "Preview::onValidContent " + path);
        // Content that is missing, a directory, unreadable or empty is rejected. Previewable files
        // are shown, images after background resampling and others by direct load, and anything
        // else goes straight to directory search, which finishes this activity.
        mContentPath = path;
        mTempFile = new File(path);
        if (isInvalidFile(mTempFile)) {
            // can't read from this file.
            onInvalidContent();
        } else if (Util.isWebviewPreviewableFile(Util.getFileName(mContentPath))) {
            if (Util.isImageExtension(Util.getExtension(path))) {
                new ResampleTask().execute(mContentPath);
            } else {
                refreshWebView(mContentPath);
            }
        } else {
            ArrayList<PrintableData> list = new ArrayList<>();
            File file = new File(mContentPath);
            PrintableData printableData = new PrintableData(file);
            printableData.setDeleteAfterPrint(false);
            list.add(printableData);
            startDirectorySearch(list);
        }
    }

    /**
     * Hook called to handle invalid content.
     */
    private void onInvalidContent() {
        // Confirming or cancelling the message both finish the activity, so invalid content never
        // leaves an empty preview open.
        new UserMessage(getString(R.string.preview_invalidcontent), this, UserMessage.MessageCodePriorityLevel.ERROR) {

            public void onClickOK() {
                Preview.this.finish();
            }

            public void onCancel() {
                Preview.this.finish();
            }
        };
    }

    /**
     * Given a array of printable data take this to the directory search activity so the context can be printed.
     *
     * @param list
     */
    private void startDirectorySearch(ArrayList <PrintableData> list) {
        Log.d(Constants.LOG_TAG, "Preview::startDirectorySearch");

        // setup the PrintableDataContexts then take them to the directory search screen.
        PrintableDataContext printableDataContext = ApplicationData.getInstance().createPrintableDataContext();
        printableDataContext.setPrintableDataList(list);
        Intent directoryIntent = new Intent();
        directoryIntent.setClass(getApplicationContext(), DirectorySearch.class);
        directoryIntent.putExtra("ePrint_PrintableDataContextId",
                printableDataContext.getId());
        startActivity(directoryIntent);
        // Finishing here removes Preview from the back stack, so returning from directory search
        // does not show it again.
        finish();
    }

    /**
     * Given a path.
     *
     * @param path
     *
     * @return is path invalid
     */
    private boolean isInvalidPath(String path) {
        // A null path counts as invalid; otherwise the file checks decide.
        if (path == null) return true;
        return isInvalidFile(new File(path));
    }

    /**
     * Given a File.
     *
     * @param file
     *
     * @return is file invalid
     */
    private boolean isInvalidFile(File file) {
        if (file == null) return true;
        // Invalid when missing, not a regular file, unreadable or zero bytes long, so for example
        // an existing but empty file is rejected.
        return !file.exists() || !file.isFile() || !file.canRead() || (file.length() <= 0);
    }

    /**
     * Refresh the WebView with file contents
     */
    private void refreshWebView(String address) {
        mWebView.loadUrl("file://" + address);
    }


    /**
     * Resolve the file system path behind the given Uri.
     *
     * @param uri
     *
     * @return File path, or null if none or protected
     */
    private String getProjectedPath(Uri uri) {
        String path = null;
        if (uri == null) return null;
        // Asks the provider for the DATA column, which holds a file system path where the provider
        // supplies one.
        String[] proj = {MediaStore.MediaColumns.DATA};
        Uri queryUri = Uri.parse(uri.toString());
        Log.d(Constants.LOG_TAG, "Preview::getProjectedPath - uri: " + uri.toString() + "\n\tqueryUri: " + queryUri.toString());
        Cursor cursor = managedQuery(queryUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // A provider without a DATA column gives index -1, and an empty cursor fails
            // moveToFirst; both leave path null.
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        } else if (new File(uri.getPath()).canRead()) {
            path = uri.getPath();
        }
        // Paths inside this app's own data directory are dropped, which sends content URIs down
        // the copy route in parseContentPath, skips them in SEND_MULTIPLE, and makes a single file
        // URI share fail.
        if (isProtectedPath(path)) {
            path = null;
        }
        return path;
    }

    /**
     * Is the file located in the package install directory
     *
     * @param path
     *
     * @return true if in /data/<PACKAGE> else false.
     */
    private boolean isProtectedPath(String path) {
        // A null path is reported as not protected; callers treat null separately.
        if (path == null) return false;
        File file = new File(path);
        File canonicalFile = null;
        // get the canonical path, so that differently written paths to the same file compare equal
        try {
            // If canonicalisation throws, canonicalFile stays null and only the path as written is
            // checked.
            canonicalFile = file.getCanonicalFile();
        } catch (IOException e) {
        }
        ApplicationData appData = ApplicationData.getInstance();
        // Both the written and the canonical path are tested against the parent of the app's files
        // directory, so a path with "../" segments or a symlink that resolves inside it still
        // counts; only existing, readable files can match.
        if ((file.exists() && file.canRead() && (file.getPath() != null) && (file
                .getPath().contains(appData.getFilesDir().getParentFile().getPath())))) {
            return true;
        } else if ((canonicalFile != null && canonicalFile.exists() && canonicalFile.canRead()
                && (canonicalFile.getPath() != null) && (canonicalFile.getPath()
                .contains(appData.getFilesDir().getParentFile().getPath())))) {
            return true;
        }

        return false;
    }

    /**
     * Given a exotic mime type return the correct extension
     *
     * @param mimetype
     *
     * @return extension default, null
     */
    private String getExoticExtension(String mimetype) {
        // mime type not found right now just text/csv
        if ("text/csv".equalsIgnoreCase(mimetype)) {
            // Only text/csv is known here, matched case-insensitively; every other type gives null
            // and the temp file gets no extension.
            return "csv";
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the state of the WebView
        super.onSaveInstanceState(outState);

        // The content path is saved only when non-empty, and the temp path only while that file
        // still exists, so a deleted file is restored as null.
        mWebView.saveState(outState);
        if ((mContentPath != null) && (mContentPath.length() != 0)) {
            outState.putString(LOCAL_FILE_PATH, mContentPath);
        }
        if ((mTempFile != null) && (mTempFile.exists())) {
            outState.putString(TEMP_FILE_PATH, mTempFile.getAbsolutePath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the state of the WebView
        super.onRestoreInstanceState(savedInstanceState);

        // Keys absent from the bundle restore as null; after recreation these are the only values
        // the fields receive, because onCreate skips parseIntent.
        mWebView.restoreState(savedInstanceState);
        mContentPath = savedInstanceState.getString(LOCAL_FILE_PATH);
        mTempFile =
                savedInstanceState.getString(TEMP_FILE_PATH) != null ? new File(savedInstanceState
                        .getString(TEMP_FILE_PATH)) : null;
    }

    /**
     * Class Resample
     * <p>
     * Resample images to fit WebView in the background.
     */
    private class ResampleTask extends AsyncTask<String, Void, File> {
        /**
         * Indeterminate dialog shown while the image is resampled off the UI thread.
         */
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(Preview.this);
            mProgressDialog.setMessage(getText(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            // If the dialog is cancelled, the task is cancelled without interrupting its thread
            // and the activity closes.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    cancel(false);
                    finish();
                }
            });

            mProgressDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            // Only the first parameter, the content path, is resampled.
            return FileSystemTools.resampleAndCreateFile(params[0]);
        }

        @Override
        protected void onPostExecute(File tmpFile) {
            super.onPostExecute(tmpFile);
            // The resampled file replaces mTempFile so saved state points at what is shown; a null
            // or unusable result shows the error dialog instead.
            mProgressDialog.dismiss();
            mTempFile = tmpFile;
            if (isInvalidFile(mTempFile)) {
                onInvalidContent();
            } else {
                refreshWebView(mTempFile.getPath());
            }
        }
    }

}
