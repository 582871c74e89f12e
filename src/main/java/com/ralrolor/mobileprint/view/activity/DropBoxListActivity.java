/*
 * Lists a user's Dropbox entries, lets the user open folders, open a single file, or tick several
 * files, and sends the ticked files to the printing repository. onCreate reads launchStatus from
 * the intent and loads either the root listing or one folder's listing. Tapping a file or ticking
 * a box asks Dropbox for a download link through getDowlnoadURL, whose callback puts linked
 * entries into the selection list for the current mode. storetoPdfandOpen then fetches missing
 * files into Documents/ralrolor and either opens the tapped file or hands the collected files to
 * moveOn for upload. The shared clickStatus flag tells the tap path from the submit path, so it
 * must be set before the link request returns.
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
import com.ralrolor.mobileprint.data.RetrofitClientInstance;
import com.ralrolor.mobileprint.data.network.ApiService;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.DropboxRequest;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxDownloadURLResponse;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxEntry;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxResponse;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.DropBoxAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DropBoxListActivity extends BaseActivity implements DropBoxAdapter.DropBoxClickListener {

    private DropBoxAdapter dropBoxAdapter;
    private RecyclerView dataListView;
    /**
     * Holds the root listing when launchStatus is true; dropBoxMetaDataEntries holds a folder's
     * listing otherwise.
     */
    private ArrayList<DropBoxEntry> dropBoxEntries = new ArrayList<>();
    /**
     * Of the two selection lists, only the one matching launchStatus is read or written:
     * selectedDropBoxEntries at the root and selectedDropBoxMetaDataEntries inside a folder.
     */
    private ArrayList<DropBoxEntry> selectedDropBoxEntries = new ArrayList<>();
    private ArrayList<DropBoxEntry> dropBoxMetaDataEntries = new ArrayList<>();
    private ArrayList<DropBoxEntry> selectedDropBoxMetaDataEntries = new ArrayList<>();
    // Entries ticked whose download link has not arrived yet.
    private ArrayList<DropBoxEntry> pendingCheckedEntries = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * True from a file tap until storetoPdfandOpen opens that file. While true, the link callback
     * adds the entry even though it was never ticked, and storetoPdfandOpen opens the file instead
     * of uploading.
     */
    private boolean clickStatus = false;
    private String accountID, path;
    private boolean launchStatus;
    /**
     * Local files to upload, rebuilt from scratch on each storetoPdfandOpen call and passed to the
     * repository by moveOn.
     */
    private Vector<File> files = new Vector<File>();
    /**
     * Set to each selected entry's path in turn, so after the loop it names the last one, which is
     * the file opened in tap mode.
     */
    private File imgFile;
    private LinearLayout noFiles;


    /**
     * The extra keys here must match the ones onCreate reads back.
     */
    public static Intent getLaunchIntent(Context context, String dropBoxAccountID, boolean launchStatus, String path) {

        Intent intent = new Intent(context, DropBoxListActivity.class);
        intent.putExtra("accountID", dropBoxAccountID);
        intent.putExtra("path", path);
        intent.putExtra("launchStatus", launchStatus);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drop_box_list);

        dataListView = findViewById(R.id.dropbox_data_recycler_view);
        noFiles = findViewById(R.id.no_files);

        // A missing extra defaults to true, so the screen then shows the root listing.
        launchStatus = getIntent().getBooleanExtra("launchStatus", true);
        accountID = getIntent().getStringExtra("accountID");
        path = getIntent().getStringExtra("path");

        progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);

        // Request for write permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        // Submit clears clickStatus first, so storetoPdfandOpen takes the upload branch and adds
        // files to the upload list.
        getSubmitButton().setOnClickListener(v -> {
            clickStatus = false;
            storetoPdfandOpen();
        });
        setHomeButtonEnabled(true);

        // Every success, error and failure branch of both listing callbacks hides this dialog
        // again.
        showProgressBar(getString(R.string.wait));
        if (launchStatus) {
            getAllDropBoxData(accountID);
        } else {
            getAllDropBoxMetaData(accountID, path);
        }
    }


    // Get All DropBox Data From API - At Launch
    private void getAllDropBoxData(String accountId) {
        // An empty path asks Dropbox for the root folder; the flags are passed through as they
        // stand.
        DropboxRequest dropboxRequest = new DropboxRequest("", false, false, false, false, true, true);
        ApiService dropbox = RetrofitClientInstance.getDropboxRetrofitInstance().create(ApiService.class);
        // The access token is read from AppDataUtils and sent on every request with a JSON content
        // type.
        Call<DropBoxResponse> call = dropbox.getDropboxDataList(dropboxRequest, "application/json", AppDataUtils.getDropBoxAccessToken(DropBoxListActivity.this));

        call.enqueue(new Callback<DropBoxResponse>() {
            @Override
            public void onResponse(Call<DropBoxResponse> call, Response<DropBoxResponse> response) {

                if (response.isSuccessful()) {
                    dropBoxEntries.addAll(response.body().getEntries());
                    // The activity is passed as the click listener, so row taps and checkbox
                    // changes come back to onClick and checkBoxClick.
                    dropBoxAdapter = new DropBoxAdapter(DropBoxListActivity.this, dropBoxEntries, DropBoxListActivity.this);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(DropBoxListActivity.this);
                    dataListView.setLayoutManager(layoutManager);
                    dataListView.setItemAnimator(new DefaultItemAnimator());
                    dataListView.setFocusable(false);
                    dataListView.setAdapter(dropBoxAdapter);
                    dropBoxAdapter.notifyDataSetChanged();
                    hideProgressBar();
                    // An empty result shows the noFiles panel, just as an error response or a
                    // network failure does.
                    if (dropBoxEntries.size() == 0) {
                        noFiles.setVisibility(View.VISIBLE);
                        dataListView.setVisibility(View.GONE);
                    } else {
                        noFiles.setVisibility(View.GONE);
                        dataListView.setVisibility(View.VISIBLE);
                    }
                } else {
                    noFiles.setVisibility(View.VISIBLE);
                    dataListView.setVisibility(View.GONE);
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<DropBoxResponse> call, Throwable t) {
                noFiles.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
                hideProgressBar();
            }
        });
    }


    // Get All DropBox Internal Folder Data From API
    private void getAllDropBoxMetaData(String accountId, String dropboxPath) {
        // Same request as the root listing, but scoped to the folder path passed in from the
        // intent.
        DropboxRequest dropboxRequest = new DropboxRequest(dropboxPath, false, false, false, false, true, true);
        ApiService dropbox = RetrofitClientInstance.getDropboxRetrofitInstance().create(ApiService.class);
        Call<DropBoxResponse> call = dropbox.getDropboxDataList(dropboxRequest, "application/json", AppDataUtils.getDropBoxAccessToken(DropBoxListActivity.this));

        call.enqueue(new Callback<DropBoxResponse>() {
            @Override
            public void onResponse(Call<DropBoxResponse> call, Response<DropBoxResponse> response) {

                if (response.isSuccessful()) {
                    dropBoxMetaDataEntries.addAll(response.body().getEntries());
                    dropBoxAdapter = new DropBoxAdapter(DropBoxListActivity.this, dropBoxMetaDataEntries, DropBoxListActivity.this);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(DropBoxListActivity.this);
                    dataListView.setLayoutManager(layoutManager);
                    dataListView.setItemAnimator(new DefaultItemAnimator());
                    dataListView.setFocusable(false);
                    dataListView.setAdapter(dropBoxAdapter);
                    dropBoxAdapter.notifyDataSetChanged();
                    hideProgressBar();
                    if (dropBoxMetaDataEntries.size() == 0) {
                        noFiles.setVisibility(View.VISIBLE);
                        dataListView.setVisibility(View.GONE);
                    } else {
                        noFiles.setVisibility(View.GONE);
                        dataListView.setVisibility(View.VISIBLE);
                    }
                } else {
                    noFiles.setVisibility(View.VISIBLE);
                    dataListView.setVisibility(View.GONE);
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<DropBoxResponse> call, Throwable t) {
                noFiles.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
                hideProgressBar();
            }
        });
    }


    @Override
    public void onClick(int position, DropBoxEntry dropBoxDataValue) {

        // A folder opens a new instance of this screen with launchStatus false. Each level keeps
        // its own selection, so pressing back returns to the parent level.
        if (dropBoxDataValue.getTag().equals("folder")) {
            startActivity(getLaunchIntent(DropBoxListActivity.this, accountID, false, dropBoxDataValue.getPathLower()));

        } else {

            // A tap first clears the current selection, so the only entry the link callback adds
            // is the tapped one. Example: with A and B ticked, tapping C clears them, C's link
            // arrives, and C is added, opened and cleared.
            if (launchStatus) {
                selectedDropBoxEntries.clear();
            } else {
                selectedDropBoxMetaDataEntries.clear();
            }
            showProgressBar(getString(R.string.wait));
            clickStatus = true;
            getDowlnoadURL(dropBoxDataValue);
        }

    }


    @Override
    public void checkBoxClick(DropBoxEntry dropBoxDataValue, boolean checkStatus) {
        // A ticked entry goes into pending before its request starts, so the callback can check
        // for it. Unticking removes it from pending, so a late link is ignored, and also from the
        // selection in case the link has already arrived.
        if (checkStatus) {
            pendingCheckedEntries.add(dropBoxDataValue);
            getDowlnoadURL(dropBoxDataValue);

        } else {
            pendingCheckedEntries.remove(dropBoxDataValue);
            if (launchStatus) {
                selectedDropBoxEntries.remove(dropBoxDataValue);
            } else {
                selectedDropBoxMetaDataEntries.remove(dropBoxDataValue);
            }
        }

    }


    private void getDowlnoadURL(final DropBoxEntry dataValue) {

        // The single-argument request carries only the entry's lower-case path.
        DropboxRequest dropboxRequest = new DropboxRequest(dataValue.getPathLower());
        ApiService dropbox = RetrofitClientInstance.getDropboxRetrofitInstance().create(ApiService.class);
        Call<DropBoxDownloadURLResponse> call = dropbox.getDropboxDocLink(dropboxRequest, "application/json", AppDataUtils.getDropBoxAccessToken(DropBoxListActivity.this));

        call.enqueue(new Callback<DropBoxDownloadURLResponse>() {
            @Override
            public void onResponse(Call<DropBoxDownloadURLResponse> call, Response<DropBoxDownloadURLResponse> response) {

                if (response.isSuccessful()) {

                    // The link is stored on the entry itself; storetoPdfandOpen reads it back
                    // later through getDownloadURL.
                    dataValue.setDownloadURL(response.body().getLink());
                    // remove is evaluated first and returns true only while the entry is still
                    // pending. For example, if X is ticked and then unticked before its link
                    // arrives, remove returns false and, with clickStatus false, X is not added.
                    // The OR lets a tapped file through, since tapped files never enter pending.
                    if (pendingCheckedEntries.remove(dataValue) || clickStatus) {
                        if (launchStatus) {
                            selectedDropBoxEntries.add(dataValue);
                        } else {
                            selectedDropBoxMetaDataEntries.add(dataValue);
                        }
                    }

                    // In tap mode the file is fetched and opened right away, without waiting for a
                    // submit.
                    if (clickStatus) {
                        storetoPdfandOpen();
                    }
                    hideProgressBar();

                } else {
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<DropBoxDownloadURLResponse> call, Throwable t) {
                hideProgressBar();

            }
        });
    }


    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();
        // This local list shadows the field of the same name and holds a snapshot of the current
        // mode's selection.
        ArrayList<DropBoxEntry> dropBoxEntries = new ArrayList<>();
        if (launchStatus) {
            dropBoxEntries.addAll(selectedDropBoxEntries);
        } else {
            dropBoxEntries.addAll(selectedDropBoxMetaDataEntries);
        }
        for (DropBoxEntry value : dropBoxEntries) {
            String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File file = new File(directoryPath, "ralrolor");

            // The Documents/ralrolor folder is created the first time it is needed; mkdirs creates
            // any missing parent folders too.
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = value.getName();

            File fileX = new File(file, fileName);
            try {
                // Existing files are matched by name only inside Documents/ralrolor, so a
                // same-named file already there is reused instead of downloaded.
                if (!fileX.exists()) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(value.getDownloadURL());
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    request.setTitle("ralrolor");
                    request.setDescription("Downloading");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(false);
                    request.setDestinationUri(Uri.fromFile(fileX));
                    // This method is passed to enqueueDownload as a reference, so it can run again
                    // later. On that call, any file whose download has finished passes the exists
                    // check and goes into files.
                    enqueueDownload(downloadManager, request, this::storetoPdfandOpen);

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a failure to parse a link or to enqueue a download, stops
                // the whole batch and shows the upload error.
                files.clear();
                Toast.makeText(getBaseContext(), getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                return;
            }
            imgFile = new File(file, fileName);
            // Only submit mode collects files for upload; a tap only opens imgFile.
            if (imgFile.exists() && !clickStatus) {
                files.add(fileX);
            }
        }
        // Files still on their way are handled when their downloads are done, with the others.
        if (isWaitingForDownloads()) {
            files.clear();
            return;
        }
        // After opening in tap mode, clickStatus is reset and the selection is cleared, so the
        // tapped file does not stay selected for a later submit.
        if (!clickStatus) {
            moveOn();
        } else {
            AppDataUtils.openDoc(DropBoxListActivity.this, imgFile);
            clickStatus = false;
            if (launchStatus) {
                selectedDropBoxEntries.clear();
            } else {
                selectedDropBoxMetaDataEntries.clear();
            }
        }
    }


    private void moveOn() {
        // With nothing collected, for example when nothing was ticked, no upload starts and no
        // message is shown.
        if (files.size() > 0) {
            showProgressBar("Please wait");
            RepositoryImpl.getInstance(DropBoxListActivity.this).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
                @Override
                public void onSuccess(PrintingFileResponse response) {
                    hideProgressBar();
                    Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                    // On success, RESULT_OK is returned to the caller and this screen closes.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    hideProgressBar();
                    // On error the server message is joined to the error string and the screen
                    // stays open, so the user can submit again.
                    Toast.makeText(getBaseContext(), errorResult.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        // Back checks only the current mode's selection.
        if (launchStatus) {
            performBackClick(selectedDropBoxEntries);
        } else {
            performBackClick(selectedDropBoxMetaDataEntries);
        }
    }


    public void performBackClick(ArrayList<DropBoxEntry> dropBoxEntries) {
        boolean finish = false;
        // Back closes at once when nothing is selected; otherwise the user must confirm, and
        // confirming discards the selection.
        if (dropBoxEntries.isEmpty()) {
            finish = true;
        }

        if (finish) {
            finish();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.exit_filebrowser_confirm));

            dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                if (launchStatus) {
                    selectedDropBoxEntries.clear();
                } else {
                    selectedDropBoxMetaDataEntries.clear();
                }
                finish();
            });
            // Cancel does nothing and keeps the selection. Because the dialog is not cancelable,
            // only these two buttons can close it.
            dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
            });

            dialog.setCancelable(false);
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }


    public void showProgressBar(String message) {
        // Any exception from setMessage or show is printed and then ignored, so a callback that
        // arrives late cannot crash the screen.
        try {
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void hideProgressBar() {
        // Same guard for dismiss, which every network callback calls whether or not the dialog is
        // showing.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
