/*
 * Loads one listing for a user from the repository, shows it in a RecyclerView, and lets the user
 * either tap an item or check items and submit them. A tap on a file sets clickStatus and runs
 * storetoPdfandOpen on a one-item list, while submit clears clickStatus and runs it on the checked
 * items. storetoPdfandOpen places each item under Documents/ralrolor and enqueues downloads for
 * missing ones, passing itself as the download callback. It then either opens the tapped file or
 * hands the collected files to moveOn for upload. clickStatus, the two lists, files and imgFile
 * are shared by these passes.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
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
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.OfficeResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.Value;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.OfficeAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Lists the user's office365 or onedrive items, as the "path" extra names the provider. Tapping a
 * folder opens OfficeMetaDataListActivity one level down. Tapping a file downloads it if needed and
 * opens it. Submit uploads the checked files for printing.
 */
public class OfficeDataListActivity extends BaseActivity implements OfficeAdapter.DataClickListener {

    private RecyclerView dataListView;
    private LinearLayout noFiles;

    /**
     * Checked items, kept across taps and cleared only when leaving through the confirm dialog;
     * submit works from this list.
     */
    private ArrayList<Value> selectedDataList = new ArrayList<>();
    /**
     * Holds at most the item of the latest tap, and is emptied after that item is opened.
     */
    private ArrayList<Value> tappedDataList = new ArrayList<>();
    private OfficeAdapter officeAdapter;
    private ArrayList<Value> officeDataList = new ArrayList<>();
    private String userId, path;
    private ProgressDialog progressDialog;
    /**
     * True for a tap pass, false for a submit pass; a pass started from a download callback
     * follows whichever value was set last.
     */
    private boolean clickStatus = false;

    /**
     * Files found on disk during the current pass; rebuilt from empty on each pass and handed to
     * moveOn for upload.
     */
    private Vector<File> files = new Vector<>();
    /**
     * Last file path built in the loop; in a tap pass the list has one item, so this is the tapped
     * file that gets opened.
     */
    private File imgFile;

    public static Intent getLaunchIntent(Context callingActivity, String id, String userId, ArrayList<Value> list) {
        Intent launchIntent = new Intent(callingActivity, OfficeDataListActivity.class);
        launchIntent.putExtra("path", id);
        launchIntent.putExtra("userId", userId);
        launchIntent.putParcelableArrayListExtra("list", list);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_data_list);
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);

        dataListView = findViewById(R.id.cloud_data_recycler_view);
        noFiles = findViewById(R.id.no_files);

        path = getIntent().getStringExtra("path");
        userId = getIntent().getStringExtra("userId");

        // Asks for storage write access so files can be saved in the public Documents folder; the
        // call does not wait for the answer, and loading starts right away.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        getSubmitButton().setOnClickListener(v -> {
            clickStatus = false;
            storetoPdfandOpen();
        });
        setHomeButtonEnabled(true);

        getAllData(userId);
    }

    private void getAllData(String userId) {
        showProgressBar(getString(R.string.wait));
        RepositoryImpl.getInstance(this).getAllData(path, userId, new RepositoryCallback<OfficeResponse>() {
            @Override
            public void onSuccess(OfficeResponse data) {
                // The list is cleared before refilling and a fresh adapter is set each time, so a
                // repeated load does not duplicate entries.
                officeDataList.clear();
                officeDataList.addAll(data.getValue());
                officeAdapter = new OfficeAdapter(OfficeDataListActivity.this, officeDataList, OfficeDataListActivity.this);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(OfficeDataListActivity.this);
                dataListView.setLayoutManager(mLayoutManager);
                dataListView.setItemAnimator(new DefaultItemAnimator());
                dataListView.setFocusable(false);
                dataListView.setAdapter(officeAdapter);
                officeAdapter.notifyDataSetChanged();
                hideProgressBar();
                // An empty reply shows the no-files view, just as a failed load does below.
                if (officeDataList.size() == 0) {
                    noFiles.setVisibility(View.VISIBLE);
                    dataListView.setVisibility(View.GONE);
                } else {
                    noFiles.setVisibility(View.GONE);
                    dataListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressBar();
                noFiles.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(int position, Value data) {
        // An item without a download URL is treated as a folder and opened in the next screen with
        // its own id and its parent's drive id.
        if (data.getMicrosoftGraphDownloadUrl() == null)
            startActivity(OfficeMetaDataListActivity.getLaunchIntent(this, data.getId(), userId,data.getParentReference().getDriveId()));
        else {
            // Single-tap mode fetches and opens just this item; the checkbox selection is kept.
            clickStatus = true;
            tappedDataList.clear();
            tappedDataList.add(data);
            storetoPdfandOpen();
        }
    }

    @Override
    public void checkBoxClick(Value data, boolean checked) {
        // Unchecking removes the first entry equal to data.
        if (checked) selectedDataList.add(data);
        else selectedDataList.remove(data);
    }

    /**
     * Files go to Documents/ralrolor. An item is downloaded only when no file of that name exists
     * yet, so an earlier copy is reused.
     */
    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();
        // A tap pass walks only the tapped item; a submit pass walks every checked item.
        for (Value model : clickStatus ? tappedDataList : selectedDataList) {
            String pdfname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File direct = new File(pdfname, "ralrolor");
            if (!direct.exists()) direct.mkdirs();
            String name = model.getName();
            File alldwnfiles = new File(direct, name);
            // Example: a name of ../a.pdf resolves to Documents/a.pdf, outside
            // Documents/ralrolor/, so the item is skipped and neither downloaded nor uploaded.
            if (!isInsideFolder(direct, alldwnfiles)) continue;
            try {
                if (!alldwnfiles.exists()) {
                    DownloadManager dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(model.getMicrosoftGraphDownloadUrl());
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    request.setTitle("ralrolor");
                    request.setDescription("Downloading");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(false);
                    request.setDestinationUri(Uri.fromFile(alldwnfiles));
                    // Because the callback is this method, a later pass starts over from
                    // files.clear() and collects the file once it exists on disk.
                    enqueueDownload(dManager, request, this::storetoPdfandOpen);
                }
            } catch (Exception e) {
                e.printStackTrace();
                files.clear();
                Toast.makeText(getBaseContext(), getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                return;
            }
            imgFile = new File(direct, name);
            // Only files already on disk are collected, and only in a submit pass; a tap pass
            // collects nothing.
            if (imgFile.exists() && !clickStatus)
                files.add(alldwnfiles);
        }
        // Files still on their way are handled when their downloads are done, with the others.
        if (isWaitingForDownloads()) {
            files.clear();
            return;
        }
        if (!clickStatus) moveOn();
        else {
            // After a tap pass imgFile is the tapped item's file.
            AppDataUtils.openDoc(this, imgFile);
            tappedDataList.clear();
        }
    }

    /**
     * The trailing separator stops a sibling such as /x/ralrolor2/a from matching /x/ralrolor. If
     * a path can't be resolved, the item is rejected.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void moveOn() {
        // With nothing collected, for example when no box is checked, submit does nothing and
        // shows no message.
        if (files.size() > 0) {
            showProgressBar("Please wait");
            RepositoryImpl.getInstance(this).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
                @Override
                public void onSuccess(PrintingFileResponse data) {
                    hideProgressBar();
                    Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                    // On success the screen closes with RESULT_OK; on error it stays open with the
                    // selection intact, so submit can be pressed again.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    hideProgressBar();
                    Toast.makeText(getBaseContext(), errorResult.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        performBackClick(selectedDataList);
    }

    public void performBackClick(ArrayList<Value> list) {
        // With no checked items back closes at once; otherwise the user must confirm, because
        // leaving drops the selection.
        if (list.isEmpty())
            finish();
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.exit_filebrowser_confirm));
            alertDialogBuilder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
                selectedDataList.clear();
                finish();
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            });
            // Not cancelable, so only OK or Cancel closes the dialog; Cancel leaves everything as
            // it was.
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    public void showProgressBar(String msg) {
        // Errors from the dialog are printed and swallowed, so a progress update cannot crash the
        // repository callback that calls it; hideProgressBar does the same.
        try {
            progressDialog.setMessage(msg);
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
