/*
 * Builds the screen from a Drive listing. getDriveFiles fills driveFiles and the adapter, and the
 * adapter reports taps through onClick and checkbox changes through checkBoxClick. Both taps and
 * the submit button end in storetoPdfandOpen, which reads clickStatus to choose its input list and
 * its outcome: open one file, or hand the collected files to moveOn for upload. clickStatus must
 * therefore be set before each storetoPdfandOpen call. A pass that starts downloads stops early
 * and runs again from the download callback.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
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
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.data.network.response.models.gDrive.GoogleDriveList;
import com.ralrolor.mobileprint.data.network.response.models.gDrive.GoogleDriveResults;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.GoogleDriveAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists one Google Drive folder of the account userId, the root when folderId is empty. Each
 * folder opens a new instance of this activity. Tapping a file opens it; checked files are uploaded
 * for printing on submit. Every request carries the access token stored under type + userId.
 */
public class GoogleDriveDataListActivity extends BaseActivity implements GoogleDriveAdapter.DataClickListener {

    private RecyclerView dataListView;
    private LinearLayout noFiles;
    /**
     * Bound to the adapter; each successful response appends to it, and its emptiness decides
     * which view is shown.
     */
    private ArrayList<GoogleDriveList> driveFiles = new ArrayList<>();
    private ArrayList<GoogleDriveList> selectedDriveFiles = new ArrayList<>();
    /**
     * Holds at most the one file tapped last; storetoPdfandOpen clears it once the file is opened.
     */
    private ArrayList<GoogleDriveList> tappedDriveFiles = new ArrayList<>();
    private String type, userId, folderId;
    /**
     * True after a tap and false after submit; it selects both the list storetoPdfandOpen reads
     * and whether it opens a file or uploads.
     */
    private boolean clickStatus = false;
    /**
     * The local files gathered for upload during one storetoPdfandOpen pass.
     */
    private Vector<File> files = new Vector<>();
    /**
     * The file handled last by the loop, or null when that entry was skipped or failed; in tap
     * mode it is the file that gets opened.
     */
    private File imgFile;

    /**
     * The extra keys here must match the ones onCreate reads back.
     */
    public static Intent getLaunchIntent(Context context, String type, String userId, String folderId) {
        Intent intent = new Intent(context, GoogleDriveDataListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("userId", userId);
        intent.putExtra("folderId", folderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Dropbox list layout has the same list and empty view.
        setContentView(R.layout.activity_drop_box_list);

        dataListView = findViewById(R.id.dropbox_data_recycler_view);
        noFiles = findViewById(R.id.no_files);

        type = getIntent().getStringExtra("type");
        userId = getIntent().getStringExtra("userId");
        folderId = getIntent().getStringExtra("folderId");

        // Downloads are written to the public Documents directory, which needs this permission on
        // older Android versions.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        // Resetting clickStatus makes the pass read the checked files rather than a tapped one.
        getSubmitButton().setOnClickListener(v -> {
            clickStatus = false;
            storetoPdfandOpen();
        });
        setHomeButtonEnabled(true);

        getDriveFiles();
    }

    /**
     * Sent as the Authorization value exactly as stored, so the stored token must already carry
     * its scheme prefix.
     */
    private String getAccessToken() {
        return AppDataUtils.getAccessToken(this, type + userId);
    }

    private void getDriveFiles() {
        showProgressDialog(getString(R.string.wait));
        // An empty or null folderId gives the query "'root' in parents", while folderId "abc"
        // gives "'abc' in parents".
        String parent = TextUtils.isEmpty(folderId) ? "root" : folderId;
        ApiService google = RetrofitClientInstance.getGoogleRetrofitInstance().create(ApiService.class);
        Call<GoogleDriveResults> call = google.getGoogleDriveDataList("50", "", "'" + parent + "' in parents",
                "application/json", getAccessToken());

        call.enqueue(new Callback<GoogleDriveResults>() {
            @Override
            public void onResponse(Call<GoogleDriveResults> call, Response<GoogleDriveResults> response) {
                hideProgressDialog();
                if (response.isSuccessful()) {
                    // A new adapter is built over the whole list after every successful load.
                    driveFiles.addAll(response.body().getItems());
                    GoogleDriveAdapter adapter = new GoogleDriveAdapter(GoogleDriveDataListActivity.this, driveFiles, GoogleDriveDataListActivity.this);
                    dataListView.setLayoutManager(new LinearLayoutManager(GoogleDriveDataListActivity.this));
                    dataListView.setItemAnimator(new DefaultItemAnimator());
                    dataListView.setFocusable(false);
                    dataListView.setAdapter(adapter);
                }
                // An empty listing, an error status and a network failure all end in the same
                // "no files" view.
                noFiles.setVisibility(driveFiles.isEmpty() ? View.VISIBLE : View.GONE);
                dataListView.setVisibility(driveFiles.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<GoogleDriveResults> call, Throwable t) {
                hideProgressDialog();
                noFiles.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(int position, GoogleDriveList gDriveFileList) {
        // Drive folder MIME types end in ".folder". A child instance gets the same type and
        // userId, so it reads the same token.
        if (gDriveFileList.getMimeType().contains(".folder")) {
            startActivity(getLaunchIntent(this, type, userId, gDriveFileList.getId()));
        } else {
            // A tapped file is opened, not printed; the checked files stay selected.
            clickStatus = true;
            tappedDriveFiles.clear();
            tappedDriveFiles.add(gDriveFileList);
            storetoPdfandOpen();
        }
    }

    @Override
    public void checkBoxClick(int position, GoogleDriveList gDriveList, boolean checked) {
        if (checked) {
            selectedDriveFiles.add(gDriveList);
        } else {
            selectedDriveFiles.remove(gDriveList);
        }
    }

    /**
     * Files go to Documents/ralrolor, and a file of the same name already there is reused. Google
     * documents have no file of their own and are fetched as their PDF export.
     */
    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ralrolor");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Iterates a copy, so the list it reads can change during the loop, for example through
        // the clear at the end of a tap, without disturbing it.
        for (GoogleDriveList entry : new ArrayList<>(clickStatus ? tappedDriveFiles : selectedDriveFiles)) {
            String fileName = entry.getTitle();
            String downloadUrl = entry.getDownloadUrl();
            // An entry with no downloadUrl but with export links is a Google-native document.
            // Appending ".pdf" turns "Budget" into "Budget.pdf", and the same name is then found
            // on disk on the next pass.
            if (downloadUrl == null && entry.getExportLinks() != null) {
                fileName += ".pdf";
                downloadUrl = entry.getExportLinks().getApplicationPdf();
            }
            File file = new File(dir, fileName);
            // A title whose path parts resolve outside dir, such as one containing "..", is
            // skipped rather than written.
            if (!isInsideDir(dir, file)) {
                imgFile = null;
                continue;
            }
            try {
                if (!file.exists()) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    // Drive serves file content only with the account's token.
                    request.addRequestHeader("Authorization", getAccessToken());
                    request.setTitle("ralrolor");
                    request.setDescription("Downloading");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(false);
                    request.setDestinationUri(Uri.fromFile(file));
                    // The callback reruns the whole pass. Files already on disk are then reused
                    // instead of downloaded again, and the current selection is read once more.
                    enqueueDownload(downloadManager, request, this::storetoPdfandOpen);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                imgFile = null;
                continue;
            }
            // Set even when the download has only been queued, so it names where the file will
            // appear.
            imgFile = file;
            // In tap mode nothing is collected, and only files already on disk join the upload
            // set.
            if (file.exists() && !clickStatus) {
                files.add(file);
            }
        }
        // Files still on their way are handled when their downloads are done, with the others.
        if (isWaitingForDownloads()) {
            // Cleared so that the rerun triggered by the download callback collects the full set
            // from the start.
            files.clear();
            return;
        }
        if (!clickStatus) {
            moveOn();
        } else {
            // Null when the tapped entry was skipped or its download request failed, and then
            // nothing is opened.
            if (imgFile != null) {
                AppDataUtils.openDoc(this, imgFile);
            }
            tappedDriveFiles.clear();
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // Appending the separator stops a sibling such as "ralrolor2/x" from passing the
            // prefix test; dir itself fails the test too.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside dir.
            return false;
        }
    }

    private void moveOn() {
        // With no files collected, nothing happens and no message is shown.
        if (files.size() > 0) {
            showProgressDialog(getString(R.string.wait));
            RepositoryImpl.getInstance(this).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
                @Override
                public void onSuccess(PrintingFileResponse response) {
                    hideProgressDialog();
                    Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                    // Only this instance finishes, so the instances for parent folders stay on the
                    // back stack.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    hideProgressDialog();
                    // The server message and the local error text are joined with no separator
                    // between them.
                    Toast.makeText(getBaseContext(), errorResult.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Leaving with checked files asks first: OK clears the selection and closes, Cancel keeps
     * everything.
     */
    @Override
    public void onBackPressed() {
        // Only checked files count here; a tapped file never triggers the prompt.
        if (selectedDriveFiles.isEmpty()) {
            finish();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.exit_filebrowser_confirm));
            dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
                selectedDriveFiles.clear();
                finish();
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            // Not cancelable, so only OK or Cancel closes the prompt.
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }
}
