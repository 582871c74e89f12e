/*
 * Shows the contents of one folder, found by item id and drive id, with the same tap and submit
 * flow as the top-level listing. A tap on an entry without a download URL starts another instance
 * of this screen one level deeper. Each level therefore keeps its own selection, and submit
 * uploads only the items checked on that level. bodyClickFunctionality handles taps on an item,
 * and onClick handles its checkbox. storetoPdfandOpen places items under Documents/ralrolor,
 * passes itself as the download callback, and ends by opening the tapped file or calling moveOn.
 * moveOn uploads the files and closes the level with RESULT_OK.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData.OfficeMetaDataResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData.ValueMetaData;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.OfficeMetaDataAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class OfficeMetaDataListActivity extends BaseActivity implements OfficeMetaDataAdapter.MetaDataClickListener {

    private RecyclerView metaDataListView;
    private LinearLayout noFiles;

    private OfficeMetaDataAdapter officeMetaDataAdapter;
    private ArrayList<ValueMetaData> officeDataList = new ArrayList<>();
    private ArrayList<ValueMetaData> selectedDataList = new ArrayList<>();
    private ArrayList<ValueMetaData> tappedDataList = new ArrayList<>();
    /**
     * Folder id, user id and drive id from the launch extras; all three go to the repository on
     * load.
     */
    private String id, userId, mDriveID;

    /**
     * True after a tap, false after submit; the next pass, including one started from a download
     * callback, follows the latest value.
     */
    private boolean clickStatus = false;
    /**
     * Rebuilt from empty on each pass; holds only files already on disk during a submit pass.
     */
    private Vector<File> files = new Vector<>();
    private File imgFile;

    public static Intent getLaunchIntent(Context callingActivity, String id, String userId,String driveID) {
        Intent launchIntent = new Intent(callingActivity, OfficeMetaDataListActivity.class);
        launchIntent.putExtra("id", id);
        launchIntent.putExtra("userId", userId);
        launchIntent.putExtra("driveID",driveID);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_meta_data_list);

        metaDataListView = findViewById(R.id.cloud_meta_data_recycler_view);
        noFiles = findViewById(R.id.no_files);

        id = getIntent().getStringExtra("id");
        userId = getIntent().getStringExtra("userId");
        mDriveID = getIntent().getStringExtra("driveID");
        // The dialog is shown before the request starts and hidden in both callbacks.
        showProgressDialog(getString(R.string.wait));
        getAllMetaData(id, userId, mDriveID);
        getSubmitButton().setOnClickListener(v -> {
            clickStatus = false;
            storetoPdfandOpen();
        });
        setHomeButtonEnabled(true);
    }

    private void getAllMetaData(String id, String userId, String driveID) {
        RepositoryImpl.getInstance(this).getAllMetaData(id, userId, driveID, new RepositoryCallback<OfficeMetaDataResponse>() {
            @Override
            public void onSuccess(OfficeMetaDataResponse data) {
                // The list is not cleared first; it is filled once, from onCreate.
                officeDataList.addAll(data.getValue());
                officeMetaDataAdapter = new OfficeMetaDataAdapter(OfficeMetaDataListActivity.this, OfficeMetaDataListActivity.this.officeDataList, OfficeMetaDataListActivity.this);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(OfficeMetaDataListActivity.this);
                metaDataListView.setLayoutManager(mLayoutManager);
                metaDataListView.setItemAnimator(new DefaultItemAnimator());
                metaDataListView.setFocusable(false);
                metaDataListView.setAdapter(officeMetaDataAdapter);
                officeMetaDataAdapter.notifyDataSetChanged();
                hideProgressDialog();
                // An empty folder and a failed load both end with the no-files view.
                if (officeDataList.size() == 0) {
                    noFiles.setVisibility(View.VISIBLE);
                    metaDataListView.setVisibility(View.GONE);
                } else {
                    noFiles.setVisibility(View.GONE);
                    metaDataListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                noFiles.setVisibility(View.VISIBLE);
                metaDataListView.setVisibility(View.GONE);
                hideProgressDialog();
            }
        });
    }

    @Override
    public void bodyClickFunctionality(int pos, ValueMetaData data) {
        if (data.getMicrosoftGraphDownloadUrl() == null)
            startActivity(getLaunchIntent(this, data.getId(), userId, data.getParentReference().getDriveId()));
        else {
            // A tap pass works on a one-item list and leaves the checkbox selection untouched.
            clickStatus = true;
            tappedDataList.clear();
            tappedDataList.add(data);
            storetoPdfandOpen();
        }
    }

    @Override
    public void onClick(ValueMetaData data, boolean isSelected) {
        // Unchecking removes the first entry equal to data.
        if (isSelected) selectedDataList.add(data);
        else selectedDataList.remove(data);
    }

    /**
     * Files go to Documents/ralrolor. A file that already exists there under the same name is not
     * downloaded again.
     */
    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();
        // A tap pass walks the one tapped item; a submit pass walks every checked item.
        for (ValueMetaData model : clickStatus ? tappedDataList : selectedDataList) {
            String pdfname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File direct = new File(pdfname, "ralrolor");
            if (!direct.exists()) direct.mkdirs();
            String name = model.getName();
            File alldwnfiles = new File(direct, name);
            // Example: a name of ../a.pdf resolves outside Documents/ralrolor/ and is skipped,
            // neither downloaded nor uploaded.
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
                    // Passing this method as the callback means a later pass starts again from
                    // files.clear() and collects the file once it is on disk.
                    enqueueDownload(dManager, request, this::storetoPdfandOpen);
                }
            } catch (Exception e) {
                e.printStackTrace();
                files.clear();
                Toast.makeText(getBaseContext(), getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                return;
            }
            imgFile = new File(direct, name);
            // imgFile ends as the last item's file; in a tap pass that is the tapped one, and no
            // file is collected.
            if (imgFile.exists() && !clickStatus) files.add(alldwnfiles);
        }
        // Files still on their way are handled when their downloads are done, with the others.
        if (isWaitingForDownloads()) {
            files.clear();
            return;
        }
        if (!clickStatus) moveOn();
        else {
            AppDataUtils.openDoc(this, imgFile);
            tappedDataList.clear();
        }
    }

    /**
     * The trailing separator prevents a prefix match with a sibling folder such as ralrolor2. An
     * unresolvable path counts as outside.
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
        // With no collected files, submit does nothing and shows no message.
        if (files.size() > 0) {
            showProgressDialog("Please wait");
            RepositoryImpl.getInstance(this).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
                @Override
                public void onSuccess(PrintingFileResponse data) {
                    hideProgressDialog();
                    Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                    // Success closes this level with RESULT_OK; an error keeps it open with the
                    // selection, so submit can be retried.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    hideProgressDialog();
                    Toast.makeText(getBaseContext(), errorResult.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        performBackClick(selectedDataList);
    }

    public void performBackClick(ArrayList<ValueMetaData> list) {
        // Leaving without checked items needs no confirmation; otherwise OK clears the selection
        // and finishes.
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
            // Not cancelable, so the user must pick OK or Cancel; Cancel changes nothing.
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
