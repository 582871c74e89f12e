/*
 * Takes a file handed to the activity, resolves it to a readable local path, and then either
 * previews it in a WebView or passes it to the DirectorySearch activity. A file can arrive in two
 * ways: an in-app intent with a local path extra, or an external VIEW, SEND or SEND_MULTIPLE
 * intent. For an external content URI, the code first reads its `_data` column; when that gives no
 * usable file, it copies the stream into a cache file. Images are resampled on a background task
 * before display. Tapping the bottom bar wraps the current path in a PrintableData and hands it to
 * DirectorySearch. mContentPath and mTempFile carry the chosen file through these steps and across
 * saved instance state.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class FilePreviewActivity extends BaseActivity {

    /**
     * Extra key that parseInternalIntent reads for the in-app path, and also the bundle key under
     * which onSaveInstanceState stores mContentPath.
     */
    public static final String LOCAL_FILE_PATH = "local_file_path";
    /**
     * Bundle key for the absolute path of mTempFile; only the two state methods write and read it.
     */
    public static final String TEMP_FILE_PATH = "temp_file_path";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mBottomBar;

    /**
     * Path of the content being handled, set by onValidContent; the bottom-bar click builds its
     * PrintableData from it, and a null or empty value makes that click show the invalid-data
     * toast.
     */
    private String mContentPath;

    /**
     * File currently shown: first the original file, then the resampled image once ResampleTask
     * completes.
     */
    private File mTempFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        // When the activity is already finishing at this point, the rest of setup is skipped, so
        // no views are wired and no intent is parsed.
        if(isFinishing()){
            return;
        }

        Log.d(Constants.LOG_TAG, "Preview::onCreate");

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.LOG_TAG, "AbstractDashboard::onCreate() - Package name not found", e);
        }
        Log.d(Constants.LOG_TAG, "AbstractDashboard::onCreate() ");
        Log.d(Constants.LOG_TAG, "AbstractDashboard::onCreate() Trying to retrieve ApplicationSettings");

        mProgressBar = (ProgressBar) findViewById(R.id.preview_progressbar);
        mWebView = (WebView) findViewById(R.id.preview_webview);
        mBottomBar = (TextView) findViewById(R.id.preview_bottombar);

        // Initialise the View
        mBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();
                // Only a single non-directory path is forwarded; a missing path or a directory
                // shows a toast instead, and setDeleteAfterPrint(false) marks the file to be kept
                // after printing.
                if (!TextUtils.isEmpty(mContentPath)) {
                    File file = new File(mContentPath);
                    if (!file.isDirectory()) {
                        PrintableData printableData = new PrintableData(file);
                        printableData.setDeleteAfterPrint(false);
                        printableDataList.add(printableData);
                        startDirectorySearch(printableDataList);
                    } else {
                        Toast.makeText(FilePreviewActivity.this, getString(R.string.directorysearch_invalid_printabledata), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(FilePreviewActivity.this, getString(R.string.directorysearch_invalid_printabledata), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The WebView is configured before parseIntent because onValidContent may load a URL right
        // away.
        initWebView();

        // On recreation the intent is not parsed again; onRestoreInstanceState brings back the
        // WebView state and the paths instead.
        if (savedInstanceState == null){
            parseIntent();
        }
    }

    private void initWebView() {
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress){
                // Progress 100 hides the bar, and any lower value shows it at that value, so a
                // report of 40 shows a bar at 40.
                if(progress == 100){
                    mProgressBar.setVisibility(View.GONE);
                }else{
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                }
            }
        });

        // Overview mode with a wide viewport fits the page to the screen width; zoom is enabled
        // with the built-in controls.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
    }

    private void parseIntent() {

        Log.d(Constants.LOG_TAG, "Preview::parseIntent");

        // An intent with no action but with extras is handled as in-app. Anything else takes the
        // external route, which reports invalid content when the action is null.
        if(getIntent().getAction() == null && getIntent().getExtras() != null) parseInternalIntent();
        else parseExternalIntent();
    }

    private void parseInternalIntent() {

        Log.d(Constants.LOG_TAG, "Preview::parseInternalIntent");

        if(getIntent().getExtras() == null) {
            onInvalidContent();
        } else {
            // The bottom bar is hidden for in-app files, so this path offers no tap to forward the
            // file.
            mBottomBar.setVisibility(View.GONE);
            if(getIntent().getExtras().getString(LOCAL_FILE_PATH) != null) onValidContent(getIntent().getExtras().getString(LOCAL_FILE_PATH));
            else onInvalidContent();
        }
    }

    private void parseExternalIntent() {

        Log.d(Constants.LOG_TAG, "Preview::parseExternalIntent");

        Intent intent = getIntent();

        ApplicationData applicationData = ApplicationData.getInstance();

        // Returns silently if the shared ApplicationData or its settings are missing; otherwise it
        // marks the print source as OPENIN before dispatching on the action.
        if(applicationData == null) {
            Log.e(Constants.LOG_TAG, "Preview::parseExternalIntent no ApplicationData");
            return;
        }

        ApplicationSettings applicationSettings = applicationData.getApplicationSettings();
        if(applicationSettings != null) {
            applicationSettings.setPrintSource("OPENIN");
        } else {
            Log.e(Constants.LOG_TAG, "Preview::parseExternalIntent no ApplicationSettings");
            return;
        }

        // Actions are compared case-insensitively. VIEW and SEND share the single-item path,
        // SEND_MULTIPLE goes straight to DirectorySearch, and any other action is reported as
        // invalid.
        if(intent == null || intent.getAction() == null) onInvalidContent();
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.VIEW")) parseViewIntent();
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.SEND")) parseSendIntent();
        else if(intent.getAction().equalsIgnoreCase("android.intent.action.SEND_MULTIPLE")) parseSendMultipleIntent();
        else onInvalidContent();
    }

    private void parseViewIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseViewIntent");
        parseShareIntent();
    }

    private void parseSendIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseSendIntent");
        parseShareIntent();
    }

    private void parseSendMultipleIntent() {
        Log.d(Constants.LOG_TAG, "Preview::parseSendMultipleIntent");
        // Each stream URI is mapped to a path; URIs with no path or a protected path are skipped.
        // The rest go to DirectorySearch without any file check or preview, even when the list
        // ends up empty.
        if(getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null){
            ArrayList<Parcelable> list = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();
            for(Parcelable parcelable : list) {
                String filePath = getProjectedPath((Uri)parcelable);
                if(filePath == null) continue;
                File file = new File(filePath);
                PrintableData printableData = new PrintableData(file);
                printableData.setDeleteAfterPrint(false);
                printableDataList.add(printableData);
            }
            startDirectorySearch(printableDataList);
        } else {
            onInvalidContent();
        }
    }

    private void parseShareIntent() {

        Log.d(Constants.LOG_TAG, "Preview::parseShareIntent");

        // Reports invalid content when no URI is found or the URI maps to no local path.
        Uri uri = parseContentUri();
        if(uri == null) {
            onInvalidContent();
            return;
        }

        String contentPath = parseContentPath(uri);
        if(contentPath == null) onInvalidContent();
        else onValidContent(contentPath);
    }

    private Uri parseContentUri() {

        Log.d(Constants.LOG_TAG, "Preview::parseContentUri");

        Uri uri = null;

        // URI sources are tried in order: intent data, then EXTRA_STREAM, then EXTRA_TEXT parsed
        // as a URI. The first one present wins, and null is returned when none is.
        if(getIntent().getData() != null) {
            Log.d(Constants.LOG_TAG, "Preview::parseContentUri from Data");

            uri = getIntent().getData();
        } else if(getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            Log.d(Constants.LOG_TAG, "Preview::parseContentUri from Stream");

            uri = (Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
        } else if(getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            Log.d(Constants.LOG_TAG, "Preview::parseContentUri from Text");

            uri = Uri.parse(String.valueOf(getIntent().getStringExtra(Intent.EXTRA_TEXT)));
        } else {
            Log.e(Constants.LOG_TAG, "Preview::parseContentUri no Uri!");
        }

        return uri;
    }

    private String parseContentPath(Uri uri) {

        Log.d(Constants.LOG_TAG, "Preview::parseContentPath");

        String contentPath = null;

        // A URI without a scheme cannot be resolved. content URIs are queried and copied if
        // needed, file URIs are only queried, and http, https or any other scheme returns null.
        if(uri == null || uri.getScheme() == null) {
            return null;
        }

        if(uri.getScheme().equalsIgnoreCase("content")) {
            Log.d(Constants.LOG_TAG, "Preview::parseContentPath scheme Content");

            contentPath = getProjectedPath(uri);
            // The queried path is used as is when it names a readable, non-empty file; otherwise
            // the content stream is copied into the cache.
            if(isInvalidPath(contentPath)) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(uri);

                    // The intent's declared MIME type takes precedence over the resolver's. The
                    // extension derived from it names the copy, so later extension checks can
                    // classify the file; when MimeTypeMap gives none, getExoticExtension still
                    // maps text/csv to csv.
                    String type = null;
                    if (getIntent().getType() != null)
                        type = getIntent().getType();
                    else
                        type = getContentResolver().getType(uri);
                    Log.d(Constants.LOG_TAG, "Preview::parseContentPath type: " + type);

                    String extension = null;
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    extension = mimeTypeMap.getExtensionFromMimeType(type);
                    Log.d(Constants.LOG_TAG, "Preview::parseContentPath entension: " + extension);

                    if (extension == null) {
                        extension = getExoticExtension(type);
                        Log.d(Constants.LOG_TAG, "Preview::parseContentPath exotic entension: " + extension);
                    }

                    // Every copy uses the same name in the cache dir, tempFile plus the extension,
                    // so a later copy with the same extension overwrites an earlier one. With no
                    // extension the name is just tempFile; deleteOnExit schedules removal when the
                    // VM exits.
                    File file = new File(ApplicationData.getInstance().getCacheDir(), "tempFile" + (extension != null ? ("." + extension) : ""));
                    file.getParentFile().mkdirs();
                    file.deleteOnExit();
                    fileOutputStream = new FileOutputStream(file);
                    IOUtils.copy(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    contentPath = file.getPath();

                } catch (Exception e) {
                    // Any failure while opening, typing or copying yields null, which
                    // parseShareIntent reports as invalid content. The finally block closes both
                    // streams quietly, even after the explicit closes.
                    contentPath = null;
                } finally {
                    IOUtils.closeQuietly(fileOutputStream);
                    IOUtils.closeQuietly(inputStream);
                }
            }
        } else if(uri.getScheme().equalsIgnoreCase("file")) {
            Log.d(Constants.LOG_TAG, "Preview::parseContentPath scheme File");
            contentPath = getProjectedPath(uri);
        } else if(uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https")) {
            Log.d(Constants.LOG_TAG, "Preview::parseContentPath scheme HTTP/HTTPS");
        }

        return contentPath;
    }

    private void onValidContent(String contentPath) {

        Log.d(Constants.LOG_TAG, "Preview::onValidContent " + contentPath);

        // The path is stored before validation, so mContentPath stays set even when the file
        // proves invalid.
        mContentPath = contentPath;
        mTempFile = new File(contentPath);
        if(isInvalidFile(mTempFile)){
            onInvalidContent();
        } else {

            // Files the WebView can show are previewed: images after a background resample, other
            // files directly. Anything else skips the preview and goes straight to
            // DirectorySearch.
            if(Util.isWebviewPreviewableFile(Util.getFileName(mContentPath))) {

                // Check if the file is an Image
                String extension = Util.getExtension(contentPath);
                if(Util.isImageExtension(extension)) {
                    ResampleTask resampleTask = new ResampleTask();
                    resampleTask.execute(mContentPath);
                } else {
                    refreshWebView(mContentPath);
                }

            } else {
                ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();
                File file = new File(mContentPath);
                PrintableData printableData = new PrintableData(file);
                printableData.setDeleteAfterPrint(false);
                printableDataList.add(printableData);
                startDirectorySearch(printableDataList);
            }
        }
    }

    private void onInvalidContent() {
        // Reports through showMessage with an empty title.
        showMessage("", getString(R.string.preview_invalidcontent));
    }

    private void startDirectorySearch(ArrayList<PrintableData> printableDataList) {
        Log.d(Constants.LOG_TAG, "Preview::startDirectorySearch");
        // The list is registered in a new PrintableDataContext and only that context's id travels
        // in the intent; this activity finishes right after starting DirectorySearch.
        PrintableDataContext printableDataContext = ApplicationData.getInstance().createPrintableDataContext();
        printableDataContext.setPrintableDataList(printableDataList);

        Intent nextIntent = new Intent();
        nextIntent.setClass(getApplicationContext(), DirectorySearch.class);
        nextIntent.putExtra("ePrint_PrintableDataContextId", printableDataContext.getId());
        startActivity(nextIntent);
        finish();
    }

    /**
     * Resamples an image off the UI thread and then loads the result, showing an indeterminate
     * loading dialog in the meantime.
     */
    private class ResampleTask extends AsyncTask<String, Void, File> {

        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(FilePreviewActivity.this);
            mProgressDialog.setMessage(FilePreviewActivity.this.getText(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            // With setCancelable(false) a back press does not cancel the dialog. If the dialog is
            // cancelled anyway, the listener cancels the task without interrupting it and finishes
            // the activity.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ResampleTask.this.cancel(false);
                    finish();
                }
            });
            // Show Loading Dialog
            mProgressDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            // Runs on a worker thread; onPostExecute treats a null or unreadable result as invalid
            // content.
            return FileSystemTools.resampleAndCreateFile(params[0]);
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            // mTempFile now refers to the resampled file, so a later state save records it rather
            // than the original.
            mTempFile = result;
            if(isInvalidFile(mTempFile)){
                onInvalidContent();
            } else {
                refreshWebView(mTempFile.getPath());
            }
        }
    }

    private boolean isInvalidPath(String contentPath) {
        // A path counts as valid only if it names an existing, readable regular file of at least
        // one byte; an empty file of length 0 is invalid.
        return(contentPath == null || isInvalidFile(new File(contentPath)));
    }

    private boolean isInvalidFile(File file) {
        return(file == null || !file.exists() || !file.isFile() || !file.canRead() || file.length() <= 0);
    }

    private void refreshWebView(String path) {
        mWebView.loadUrl("file://" + path);
    }

    private String getProjectedPath(Uri uri) {

        if(uri == null) return null;

        String path = null;
        Uri queryUri = null;
        // Reads the `_data` column of the first row. If the query returns no cursor, the URI's own
        // path is used when readable; a cursor without that column or without rows leaves the path
        // null.
        String[] projection = {"_data"};
        Cursor cursor = null;
        queryUri = Uri.parse(uri.toString());

        Log.d(Constants.LOG_TAG, "Preview::getProjectedPath - uri: " + uri.toString() + "\n\tqueryUri: " + queryUri.toString());

        cursor = managedQuery(queryUri, projection, null, null, null);
        if(cursor != null) {
            int columnIndex = cursor.getColumnIndex("_data");
            if(columnIndex >= 0 && cursor.moveToFirst()) path = cursor.getString(columnIndex);
        } else {
            File file = new  File(uri.getPath());
            if(file.canRead()) path = uri.getPath();
            else path = null;
        }

        // Paths inside the app's own data tree are dropped, so callers treat them like
        // unresolvable URIs.
        if(isProtectedPath(path)) return null;
        else return path;
    }

    // Method to ensure that the Path does not match any of the App's Private Data
    private boolean isProtectedPath(String contentPath) {

        // Null is not protected. Both the path as given and its canonical form, which resolves ..
        // segments and symlinks, are matched by substring against the parent of the app's files
        // directory. A match counts only when that file exists and is readable, so a path using ..
        // to reach that directory is caught by the second check.
        if(contentPath == null) return false;

        File contentFile = new File(contentPath);

        File contentFileCanonical = null;
        try {
            contentFileCanonical = contentFile.getCanonicalFile();
        } catch (IOException e) {
            contentFileCanonical = null;
        }

        ApplicationData applicationData = ApplicationData.getInstance();

        if(contentFile != null && contentFile.exists() && contentFile.canRead() && contentFile.getPath() != null && contentFile.getPath().contains(applicationData.getFilesDir().getParentFile().getPath())) return true;
        if(contentFileCanonical != null && contentFileCanonical.exists() && contentFileCanonical.canRead() && contentFileCanonical.getPath() != null && contentFileCanonical.getPath().contains(applicationData.getFilesDir().getParentFile().getPath())) return true;

        return false;
    }

    private String getExoticExtension(String type) {
        // Maps only text/csv, case-insensitively; every other type gives null, which leaves the
        // copy without an extension.
        if("text/csv".equalsIgnoreCase(type)) return "csv";

        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the WebView state plus the content and temp file paths; an empty content path or a
        // temp file that no longer exists is left out.
        mWebView.saveState(outState);
        if(mContentPath != null && mContentPath.length() != 0)
            outState.putString(LOCAL_FILE_PATH, mContentPath);
        if(mTempFile != null && mTempFile.exists())
            outState.putString(TEMP_FILE_PATH, mTempFile.getAbsolutePath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads back what onSaveInstanceState wrote; a missing temp path leaves mTempFile null.
        mWebView.restoreState(savedInstanceState);
        mContentPath = savedInstanceState.getString(LOCAL_FILE_PATH);
        mTempFile = savedInstanceState.getString(TEMP_FILE_PATH) != null ? new File(savedInstanceState.getString(TEMP_FILE_PATH)) : null;
    }
}
