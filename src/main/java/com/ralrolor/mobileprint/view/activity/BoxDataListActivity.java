/*
 * Lists the Box entries of an account, either its top level or one folder, and turns a choice into
 * local files. Tapping a folder opens another instance of this screen for that folder. Tapping a
 * file fetches its download URL, then downloads and opens it. Checking files fetches their URLs
 * into a selection that the submit view downloads and uploads for printing. launchStatus decides
 * which pair of entry and selection lists is used, and clickStatus decides whether
 * storetoPdfandOpen opens one file or collects files for upload; downloads go through
 * BaseActivity.enqueueDownload, which calls storetoPdfandOpen again once all are done.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxDownloadURLResponse;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxEntry;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxResponse;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.BoxAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class BoxDataListActivity extends BaseActivity implements BoxAdapter.BoxClickListener {
    private RecyclerView dataListView;
    private LinearLayout noFiles;
    private BoxAdapter boxAdapter;
    /**
     * Entries and selection for the top-level listing; the two meta-data lists below play the same
     * parts for a folder listing.
     */
    private ArrayList<BoxEntry> boxEntries = new ArrayList<>();
    private ArrayList<BoxEntry> selectedBoxEntries = new ArrayList<>();
    private ArrayList<BoxEntry> boxMetaDataEntries = new ArrayList<>();
    private ArrayList<BoxEntry> selectedBoxMetaDataEntries = new ArrayList<>();
    /**
     * This screen's own dialog, separate from the one that BaseActivity's showProgressDialog uses.
     */
    private ProgressDialog progressDialog;
    /**
     * True for the top-level listing, false for the folder named by id.
     */
    private boolean launchStatus;
    private String accountID;
    private String id;
    /**
     * Last file handled by storetoPdfandOpen, which is the one opened in click mode; null when its
     * name led outside the download folder.
     */
    private File imgFile;
    /**
     * True while a single tapped file is to be opened; false when checked files are to be
     * submitted for printing.
     */
    private boolean clickStatus = false;
    /**
     * Files already present locally that moveOn will upload.
     */
    private Vector<File> files = new Vector<>();

    /**
     * accountID is used for every repository call of the new screen; id is read only when
     * launchStatus is false.
     */
    public static Intent getLaunchIntent(final Context context, String accountID, boolean launchStatus, String id) {
        final Intent result = new Intent(context, BoxDataListActivity.class);
        result.putExtra("accountID", accountID);
        result.putExtra("id", id);
        result.putExtra("launchStatus", launchStatus);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity's contentViewId is left at 0, so the layout is set here.
        setContentView(R.layout.activity_box_data_list);
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        dataListView = (RecyclerView) findViewById(R.id.box_data_recycler_view);
        noFiles = findViewById(R.id.no_files);
        // A missing extra counts as a top-level listing.
        launchStatus = getIntent().getBooleanExtra("launchStatus", true);
        accountID = getIntent().getStringExtra("accountID");
        id = getIntent().getStringExtra("id");
        // Request code 1 is not BaseActivity's location code, so the answer changes no state here.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        // Submit switches to upload mode before collecting the checked files.
        getSubmitButton().setOnClickListener(view -> {
            clickStatus = false;
            storetoPdfandOpen();
        });
        setHomeButtonEnabled(true);
        if (launchStatus) {
            getAllBoxData(accountID);
        } else {
            getAllBoxMetaData(accountID, id);
        }
    }

    private void getAllBoxData(String accountID) {
        showProgressBar(getString(R.string.wait));
        RepositoryImpl.getInstance(this).getAllBoxData(accountID, new RepositoryCallback<BoxResponse>() {
            @Override
            public void onSuccess(BoxResponse response) {
                // Appended to the list the adapter is built on, so the adapter shows these
                // entries.
                boxEntries.addAll(response.getEntries());
                boxAdapter = new BoxAdapter(BoxDataListActivity.this, boxEntries, BoxDataListActivity.this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BoxDataListActivity.this);
                dataListView.setLayoutManager(linearLayoutManager);
                dataListView.setItemAnimator(new DefaultItemAnimator());
                dataListView.setFocusable(false);
                dataListView.setAdapter(boxAdapter);
                boxAdapter.notifyDataSetChanged();
                hideProgressBar();
                // An empty account or folder shows the no-files view instead of the list; the
                // error handler below does the same.
                if (boxEntries.size() == 0) {
                    noFiles.setVisibility(View.VISIBLE);
                    dataListView.setVisibility(View.GONE);
                } else {
                    noFiles.setVisibility(View.GONE);
                    dataListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ErrorResult result) {
                noFiles.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
                hideProgressBar();
            }
        });
    }

    /**
     * Same flow as getAllBoxData, for the folder named by id and into the meta-data list.
     */
    private void getAllBoxMetaData(String accountID, String id) {
        showProgressBar(getString(R.string.wait));
        RepositoryImpl.getInstance(this).getAllBoxMetaData(accountID, id, new RepositoryCallback<BoxResponse>() {
            @Override
            public void onSuccess(BoxResponse response) {
                boxMetaDataEntries.addAll(response.getEntries());
                boxAdapter = new BoxAdapter(BoxDataListActivity.this, boxMetaDataEntries, BoxDataListActivity.this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BoxDataListActivity.this);
                dataListView.setLayoutManager(linearLayoutManager);
                dataListView.setItemAnimator(new DefaultItemAnimator());
                dataListView.setFocusable(false);
                dataListView.setAdapter(boxAdapter);
                boxAdapter.notifyDataSetChanged();
                hideProgressBar();
                if (boxMetaDataEntries.size() == 0) {
                    noFiles.setVisibility(View.VISIBLE);
                    dataListView.setVisibility(View.GONE);
                } else {
                    noFiles.setVisibility(View.GONE);
                    dataListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ErrorResult result) {
                noFiles.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
                hideProgressBar();
            }
        });
    }


    @Override
    public void onClick(int position, BoxEntry boxEntry) {
        // A folder opens a nested instance in folder mode; any other type is treated as a file.
        if (boxEntry.getType().equals("folder")) {
            startActivity(getLaunchIntent(this, accountID, false, boxEntry.getId()));
        } else {
            if (launchStatus) {
                // Clears the selection so the tapped file is the one the open pass handles.
                selectedBoxEntries.clear();
            } else {
                selectedBoxMetaDataEntries.clear();
            }
            showProgressBar(getString(R.string.wait));
            // Set before the URL request, so its success handler opens the file straight away.
            clickStatus = true;
            getDowlnoadURL(boxEntry);
        }
    }

    @Override
    public void checkBoxClick(BoxEntry boxEntry, boolean checked) {
        clickStatus = false;
        // The entry joins the selection only when its URL arrives; if the request fails, it stays
        // out.
        if (checked) {
            showProgressBar(getString(R.string.wait));
            getDowlnoadURL(boxEntry);
        } else {
            if (launchStatus) {
                selectedBoxEntries.remove(boxEntry);
            } else {
                selectedBoxMetaDataEntries.remove(boxEntry);
            }
        }
    }

    private void getDowlnoadURL(BoxEntry boxEntry) {
        RepositoryImpl.getInstance(this).getAllBoxDownloadData(accountID, boxEntry.getId(), new RepositoryCallback<BoxDownloadURLResponse>() {
            @Override
            public void onSuccess(BoxDownloadURLResponse response) {
                // The URL is stored on the entry object itself, which the adapter's list shares.
                boxEntry.setDownloadURL(response.getRedirectUri());
                if (launchStatus) {
                    selectedBoxEntries.add(boxEntry);
                } else {
                    selectedBoxMetaDataEntries.add(boxEntry);
                }
                // In click mode the file is downloaded or opened now; in upload mode it waits for
                // submit.
                if (clickStatus) {
                    storetoPdfandOpen();
                }
                hideProgressBar();
            }

            @Override
            public void onError(ErrorResult result) {
                hideProgressBar();
            }
        });
    }

    /**
     * Downloads the selected entries; a single clicked file is opened, checked files are sent for printing.
     */
    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();
        String fileName = "";
        ArrayList<BoxEntry> entries = new ArrayList<>();
        if (launchStatus) {
            entries.addAll(selectedBoxEntries);
        } else {
            entries.addAll(selectedBoxMetaDataEntries);
        }
        // With a.pdf already on disk and b.pdf not, a.pdf goes into files, b.pdf is enqueued, and
        // the pass returns below. When b.pdf finishes, the receiver runs this pass again and both
        // go into files. If b.pdf failed, enqueueDownload does nothing in that rerun and only
        // a.pdf is uploaded.
        for (BoxEntry entity : entries) {
            // Files go to Documents/ralrolor in public storage; the folder is created on first
            // use.
            String baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            String appDir = "ralrolor";
            File mydir = new File(baseDir, appDir);
            if (!mydir.exists()) {
                mydir.mkdirs();
            }
            // The entry's name becomes the local file name, so two entries with the same name
            // share one file, and a file already present is not downloaded again.
            fileName = entity.getName();
            File file = new File(mydir, fileName);
            // A name that resolves outside the folder, such as one containing "..", is skipped and
            // leaves nothing to open.
            if (!isInsideDir(mydir, file)) {
                imgFile = null;
                continue;
            }
            try {
                // Only missing files are downloaded; a file already present is used as it is.
                if (!file.exists()) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri Download_Uri = Uri.parse(entity.getDownloadURL());
                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                    request.setTitle("ralrolor");
                    request.setDescription("Downloading");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(false);
                    request.setDestinationUri(Uri.fromFile(file));
                    // This same pass is the callback, so it reruns once every enqueued download
                    // has finished.
                    enqueueDownload(downloadManager, request, this::storetoPdfandOpen);
                }
            } catch (Exception e) {
                // Any failure while building or enqueuing a request drops the collected files,
                // shows an error and ends the pass.
                e.printStackTrace();
                files.clear();
                Toast.makeText(getBaseContext(), getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                return;
            }
            // Same path as file; a file just enqueued does not exist yet, so it is neither
            // collected nor opened in this pass.
            imgFile = new File(mydir, fileName);
            if (imgFile.exists()) {
                // In click mode the file is only remembered in imgFile for opening.
                if (!clickStatus) {
                    files.add(file);
                }
            }
        }
        // Files still on their way are handled when their downloads are done, with the others.
        if (isWaitingForDownloads()) {
            files.clear();
            return;
        }

        // moveOn does nothing when no file was collected.
        if (!clickStatus) {
            moveOn();
        } else {
            // In click mode the last entry's file is opened, and then the selection is cleared.
            if (imgFile != null) {
                AppDataUtils.openDoc(this, imgFile);
            }
            if (launchStatus) {
                selectedBoxEntries.clear();
            } else {
                selectedBoxMetaDataEntries.clear();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
     * "ralrolor2" from matching the prefix. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            // With base /sdcard/Documents/ralrolor/, the name "../x" resolves to
            // /sdcard/Documents/x and fails the check.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void moveOn() {
        // With no files, nothing is sent and no message is shown.
        if (files.size() > 0) {
            showProgressBar("Please wait");
            RepositoryImpl.getInstance(this).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
                @Override
                public void onSuccess(PrintingFileResponse printingFileResponse) {
                    hideProgressBar();
                    Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                    // Success reports RESULT_OK to the caller and closes the screen.
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ErrorResult result) {
                    hideProgressBar();
                    // On failure the screen and its selection stay, so submit can be pressed
                    // again.
                    Toast.makeText(getBaseContext(), result.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with a non-empty selection for the current mode asks for confirmation first.
        if (launchStatus) {
            performBackClick(selectedBoxEntries);
        } else {
            performBackClick(selectedBoxMetaDataEntries);
        }
    }

    public void performBackClick(ArrayList<BoxEntry> entries) {
        if (entries.isEmpty()) {
            finish();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getString(R.string.exit_filebrowser_confirm));
            alertDialog.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        // Confirming drops the selection before closing.
                        if (launchStatus) {
                            selectedBoxEntries.clear();
                        } else {
                            selectedBoxMetaDataEntries.clear();
                        }
                        finish();
                    });
            alertDialog.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {

                    });
            // Not cancelable, so one of the two buttons must be chosen; cancel keeps the screen
            // and its selection.
            alertDialog.setCancelable(false);
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }


    /**
     * Uses this screen's own dialog; errors from show and dismiss are printed and swallowed.
     */
    public void showProgressBar(String message) {
        try {
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressBar() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
