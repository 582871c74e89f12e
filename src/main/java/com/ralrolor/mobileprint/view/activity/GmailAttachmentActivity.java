/*
 * Lists one email's body and attachments for selection, then writes the chosen items to storage
 * and sends them for printing. onCreate reads the sender, account and message id from the intent
 * and fetches the message, which fills attachmentResponses with the body as row 0. Selecting the
 * body adds it to selectedAttechement at once. Selecting an attachment first downloads its content
 * into the part, and only then adds it. Submit writes each selected part to a file, collects the
 * files in files, and hands them to the repository's filePrinting upload, which finishes the
 * activity on success.
 */
package com.ralrolor.mobileprint.view.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.GmailAttachmentObject;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.HeaderResponse;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.MessageObject;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.PartResponse;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.GmailAttachmentAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GmailAttachmentActivity extends BaseActivity implements
        GmailAttachmentAdapter.AttachmentClickListener {

    private RecyclerView attachmentRecyclerView;

    private GmailAttachmentAdapter attachmentAdapter;

    /**
     * Rows shown by the adapter, filled once by getAttachmentList: the body row first, then each
     * part that carries an attachment id.
     */
    private ArrayList<PartResponse> attachmentResponses;

    /**
     * Files written by the latest submit and passed to the upload.
     */
    private Vector<File> files = new Vector<>();

    /**
     * name starts as the intent extra and is replaced by the address from the From header. title
     * also forms the access-token key "gmail"+title.
     */
    private String name, title , messageID;

    private View submitButton;

    private ProgressBar progressBar;

    /**
     * Parts chosen for printing. In each one mimeType holds content, not a type: the snippet for
     * the body, or the base64url data for an attachment.
     */
    private ArrayList<PartResponse> selectedAttechement;

    /**
     * Part handed from onClick to loadAttachmentDownloadLink.
     */
    private PartResponse selectedPartResponseObject;

    public GmailAttachmentActivity() {
        attachmentResponses = new ArrayList<>();
        selectedAttechement = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmail_attachment);
        name = getIntent().getStringExtra("name");
        title = getIntent().getStringExtra("title");
        messageID = getIntent().getStringExtra("messageID");

        attachmentRecyclerView = findViewById(R.id.inbox_recycler_view);
        progressBar = findViewById(R.id.progress_bar);

        // title is passed as the account id that picks the stored access token.
        getAttachmentList(title,messageID);
        submitButton = getSubmitButton();
        submitButton.setOnClickListener(v -> {storetoPdfandOpen();});

        //Requesting storage permission
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

        setHomeButtonEnabled(true);
    }

    private void getAttachmentList(String emailid,String messageId) {

        ApiService service = RetrofitClientInstance.getGoogleRetrofitInstance().create(ApiService.class);
        final Call<MessageObject> call = service.getGoogleGmailDetailsObject(messageId, "application/json", AppDataUtils.getAccessToken(this,"gmail"+emailid));

        call.enqueue(new Callback<MessageObject>() {
            @Override
            public void onResponse(Call<MessageObject> call, Response<MessageObject> response) {
                if (response.isSuccessful()) {
                    // A made-up part for the message body. The snippet goes in mimeType, so the
                    // body travels the same selection and PDF path as attachments. The fixed name
                    // "Message Body" is how onClick and storetoPdfandOpen tell it apart.
                    PartResponse partResponse = new PartResponse();
                    if (response.body() != null) {
                        partResponse.setMimeType(response.body().getSnippet());
                        partResponse.setFilename("Message Body");
                        for (HeaderResponse headerResponse : response.body().getPayload().getHeaders()) {
                            if (headerResponse.getName().equals("From")) {
                                try {
                                    name = headerResponse.getValue().substring(headerResponse.getValue().indexOf("<") + 1, headerResponse.getValue().indexOf(">"));
                                }
                                catch (Exception e)
                                {
                                    name = headerResponse.getValue();
                                }
                            }
                        }
                        if (response.body().getPayload() != null && response.body().getPayload().getParts() != null
                                && response.body().getPayload().getParts().size() > 0) {
                            for (PartResponse partResponse1 : response.body().getPayload().getParts()) {
                                // Only parts with an attachment id become rows; parts without one
                                // are not offered.
                                if (partResponse1.getBody().getAttachmentId() != null)
                                    attachmentResponses.add(partResponse1);
                            }
                            // Both branches leave the body at index 0, because the list is empty
                            // before this loop. bodyClickFunctionality relies on that position.
                            if (attachmentResponses.size() > 0)
                                attachmentResponses.add(0, partResponse);
                            else
                                attachmentResponses.add(partResponse);
                        } else {
                            attachmentResponses.add(partResponse);
                        }
                    }

                    attachmentAdapter = new GmailAttachmentAdapter(GmailAttachmentActivity.this, attachmentResponses, GmailAttachmentActivity.this);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(GmailAttachmentActivity.this);
                    attachmentRecyclerView.setLayoutManager(mLayoutManager);
                    attachmentRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    attachmentRecyclerView.setFocusable(false);
                    attachmentRecyclerView.setAdapter(attachmentAdapter);
                    attachmentAdapter.notifyDataSetChanged();
                    // The spinner is hidden on every outcome: success, HTTP error or network
                    // failure.
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<MessageObject> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(PartResponse partResponse, boolean isAdded) {
        if (isAdded){
            // The body's content is already held in the part, so it is selected directly.
            if (partResponse.getFilename().equals("Message Body")){
                selectedAttechement.add(partResponse);
            }
            else{
                selectedPartResponseObject = partResponse;
                // Attachment content is not in the message response. It is fetched here, and the
                // part joins the selection only when that call succeeds.
                loadAttachmentDownloadLink();
            }
        }else{
            selectedAttechement.remove(partResponse);
        }
    }

    public void loadAttachmentDownloadLink() {
        progressBar.setVisibility(View.VISIBLE);
        // Copied to a final local, so the callback fills the part that was clicked even if another
        // click replaces selectedPartResponseObject before the response arrives.
        final PartResponse part = selectedPartResponseObject;
        ApiService service = RetrofitClientInstance.getGoogleRetrofitInstance().create(ApiService.class);
        final Call<GmailAttachmentObject> call = service.getGoogleGmailAttechementObject(messageID, part.getBody().getAttachmentId(), "application/json", AppDataUtils.getAccessToken(this,"gmail"+title));

        call.enqueue(new Callback<GmailAttachmentObject>() {
            @Override
            public void onResponse(Call<GmailAttachmentObject> call, Response<GmailAttachmentObject> response) {
                if (response.isSuccessful()) {
                    // The downloaded base64url data is stored in mimeType, where storetoPdfandOpen
                    // decodes it. A failed download leaves the part unselected.
                    part.setMimeType(response.body().getData());
                    selectedAttechement.add(part);
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<GmailAttachmentObject> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void bodyClickFunctionality(int position, PartResponse documentResponse) {
        // Only row 0, the body, opens a preview. HtmlContantActivity receives the snippet, the
        // account title and the sender.
        if (position == 0) {
            Intent intent = new Intent(this, HtmlContantActivity.class);
            intent.putExtra("contant",documentResponse.getMimeType());
            intent.putExtra("title",title);
            intent.putExtra("name",name);

            startActivity(intent);
        }
    }

    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();

        for (PartResponse partResponse : selectedAttechement) {
            String encodeString = partResponse.getMimeType();
            String pdfPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File ralrolorDir = new File(pdfPath,"ralrolor");

            if(!ralrolorDir.exists()) {
                ralrolorDir.mkdirs();
            }
            File filePath ;
            String fileName= partResponse.getFilename();
            // The body goes to email_body.pdf in the Documents root, not in ralrolor. Each run
            // overwrites it.
            if (fileName.equals("Message Body")) {
                // The snippet is converted from HTML to plain text and passed through
                // replaceBetween. savepdf then writes it with the sender and title.
                String avaUrlHtml = Html.fromHtml(encodeString).toString();
                String plainText;
                plainText = AppDataUtils.replaceBetween(avaUrlHtml);
                AppDataUtils.savepdf(pdfPath+"/"+"email_body.pdf", plainText,name,title);
                File dir = new File(pdfPath);
                File pdfFile = new File(dir, "email_body.pdf");
                // The file is sent only if savepdf left it on disk.
                if (pdfFile.exists())
                    files.add(pdfFile);
            }else{
                filePath= new File(ralrolorDir, fileName);
                // Attachment names come from the message. A name that resolves outside ralrolor,
                // such as one containing "..", is skipped.
                if (!isInsideDirectory(ralrolorDir, filePath)) {
                    continue;
                }
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    // URL_SAFE decoding matches the data of the attachment response. A decode or
                    // write error deletes the partial file and skips the part, so the remaining
                    // parts are still sent.
                    byte[] decode = Base64.decode(encodeString, Base64.URL_SAFE);
                    fos.write(decode);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    filePath.delete();
                    continue;
                }
                File dir = new File(pdfPath,"ralrolor");
                File pdfFile = new File(dir, fileName);
                // pdfFile names the same path as filePath; this confirms the write produced a
                // file.
                if (pdfFile.exists())
                    files.add(filePath);
            }
        }
        // Runs after every selected part has been handled, whether written or skipped.
        moveOn();
    }

    /**
     * Compares canonical paths, so "." and ".." are resolved first. For example, "../x.pdf" in
     * .../Documents/ralrolor resolves to .../Documents/x.pdf, which lacks the ralrolor prefix and
     * returns false. A path that cannot be resolved also returns false, so that part is skipped.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "ralrolor2" from passing the prefix
            // check.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void moveOn() {
            // If no file was written, submit does nothing: no upload and no message.
            if (files.size() > 0) {
                showProgressDialog("Please wait");
                RepositoryImpl.getInstance(this).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {

                    @Override
                    public void onSuccess(PrintingFileResponse response) {
                        hideProgressDialog();
                        Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(ErrorResult error) {
                        hideProgressDialog();
                        // On error the activity stays open with its selection kept, so the user
                        // can submit again.
                        Toast.makeText(getBaseContext(), error.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                    }
                });
            }
    }
}
