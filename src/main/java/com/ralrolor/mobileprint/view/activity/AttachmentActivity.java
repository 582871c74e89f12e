/*
 * Fetches a message's body and attachments and shows them as a checkable list, with the body as a
 * "Message Body" entry at position 0. Tapping that entry opens an HTML view. On submit, the body
 * is rendered to a PDF and the attachments are decoded from Base64 into public Documents storage.
 * Files that exist after writing are uploaded for printing. A successful upload finishes with
 * RESULT_OK; an error only shows a toast and leaves the screen open.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.AttachmentBodyResponse;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.AttachmentResponse;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.AttachmentAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class AttachmentActivity extends BaseActivity implements AttachmentAdapter.AttachmentClickListener {

    private  View submitButton;
    /**
     * Upload queue, rebuilt on each submit.
     */
    private Vector<File> files = new Vector<>();
    private WebView mWebView;
    private ArrayList<AttachmentResponse> attachmentResponses = new ArrayList<>();
    /**
     * Ticked items, in the order they were ticked.
     */
    private ArrayList<AttachmentResponse> selectedAttechement = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;
    private RecyclerView attachmentRecyclerView;
    private ProgressBar progressBar;
    /**
     * name must be non-null: it is read with isEmpty, without a null check, in the body click and
     * in the PDF save.
     */
    private String name, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        name = getIntent().getStringExtra("name");
        title = getIntent().getStringExtra("title");
        final String messageID = getIntent().getStringExtra("messageID");

        attachmentRecyclerView = (RecyclerView) findViewById(R.id.inbox_recycler_view);

        progressBar =  findViewById(R.id.progress_bar);
         // title goes in as the email id argument.
         getAttachmentList(title, messageID);

        submitButton = getSubmitButton();
        submitButton.setOnClickListener(view -> {
            storetoPdfandOpen();

        });

        // Asked on each create with request code 1, while the list is still loading.
        ActivityCompat.requestPermissions(AttachmentActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        setHomeButtonEnabled(true);
    }

    private void getAttachmentList(String emailId, String messageID) {
         RepositoryImpl.getInstance(this).getAttachment(emailId, messageID, new RepositoryCallback<AttachmentBodyResponse>() {
             @Override
             public void onSuccess(AttachmentBodyResponse attachmentResponses1) {
                 if ( attachmentResponses1.getBody().size()>0) {
                     Log.d("AttachmentBodyResponse", "  0  " +attachmentResponses1.getBody().get(0).getContent());
                 }
                 // Built even when the body list is empty; it then has no name, and
                 // storetoPdfandOpen skips it.
                 AttachmentResponse attachmentResponse = new AttachmentResponse();

                 if ( attachmentResponses1.getBody().size()>0) {
                     attachmentResponse.setContentBytes( attachmentResponses1.getBody().get(0).getContent());
                     attachmentResponse.setContentType( attachmentResponses1.getBody().get(0).getContentType());
                     attachmentResponse.setName("Message Body");
                 }
                 attachmentResponses.addAll(attachmentResponses1.getAttachments());
                 // Both branches leave this entry at index 0, which bodyClickFunctionality relies
                 // on.
                 if (attachmentResponses.size()>0) {

                     attachmentResponses.add(0, attachmentResponse);
                 }else {
                     attachmentResponses.add( attachmentResponse);
                 }
                 // The adapter exists only after success; until then the list is empty and the
                 // progress bar shows.
                 AttachmentActivity.this.attachmentAdapter = new AttachmentAdapter(AttachmentActivity.this, attachmentResponses, AttachmentActivity.this);
                 RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(AttachmentActivity.this);
                 attachmentRecyclerView.setLayoutManager(mLayoutManager);
                 attachmentRecyclerView.setItemAnimator(new DefaultItemAnimator());
                 attachmentRecyclerView.setFocusable(false);
                 attachmentRecyclerView.setAdapter(AttachmentActivity.this.attachmentAdapter);
                 AttachmentActivity.this.attachmentAdapter.notifyDataSetChanged();
                 progressBar.setVisibility(View.GONE);

             }

             @Override
             public void onError(ErrorResult errorResult) {
                 // On error only the progress bar hides, and the list stays empty.
                 progressBar.setVisibility(View.GONE);

             }
         });
     }


    @Override
    public void onClick(AttachmentResponse attachmentResponse, boolean isChecked) {


        if (isChecked) {
            selectedAttechement.add(attachmentResponse);
        } else {
            // remove drops only the first element that equals the item.
            selectedAttechement.remove(attachmentResponse);
        }
    }

    @Override
    public void bodyClickFunctionality(int adapterPosition, AttachmentResponse response) {

        // Only position 0, the body, opens a view; taps on other rows are ignored. With name ""
        // and title "Invoice", the extras become title "" and name "Invoice".
        if (adapterPosition==0){
            Intent viewIntent = new Intent(this, HtmlContantActivity.class);
            viewIntent.putExtra("contant",response.getContentBytes());
            if (name.isEmpty()){
                viewIntent.putExtra("title","");
                viewIntent.putExtra("name",title);
            }else {
                viewIntent.putExtra("title",title);
                viewIntent.putExtra("name",name);
            }
            startActivity(viewIntent);
        }
    }

    /**
     * The body goes to Documents/email_body.pdf, outside the ralrolor folder. Attachments are
     * decoded from Base64 into Documents/ralrolor. Only files that exist after writing are queued
     * for upload.
     */
    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();

        for (AttachmentResponse attachmentResponse1 : selectedAttechement) {

            String buffer = attachmentResponse1.getContentBytes();

            String path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

            File extstoragedir = new File(path, "ralrolor");

            if (!extstoragedir.exists()) {
                extstoragedir.mkdirs();
            }

            String fname = attachmentResponse1.getName();
            // The nameless placeholder that getAttachmentList adds when there is no body is
            // skipped here.
            if (fname == null) {
                continue;
            }

            File file;
            // Matched by name, so an attachment literally named "Message Body" also takes the PDF
            // path.
            if (fname.equals("Message Body")) {
                String filname = "/email_body.pdf";
                    String filePath = path + filname;

                // Html.fromHtml reduces the HTML to plain text before the PDF is written. As in
                // the view extras, name and title swap places when name is empty.
                String mailBody = Html.fromHtml(buffer).toString();
                 mailBody = AppDataUtils.replaceBetween(mailBody);
                if (name.isEmpty()) {
                    AppDataUtils.savepdf(filePath, mailBody, title, name);
                }else {
                    AppDataUtils.savepdf(filePath, mailBody, name, title);

                }
                File root = new File(path);
             file = new File(root, "email_body.pdf");

                // Existence is the only check, so a file left at this path by an earlier submit
                // also counts.
                if (file.exists()) {
                    files.add(file);

                }

            } else {
                 file = new File(extstoragedir, fname);
                // Names that resolve outside the folder, such as "../a.pdf", are skipped without
                // writing.
                if (!isInsideFolder(extstoragedir, file)) {
                    continue;
                }

                try (FileOutputStream out = new FileOutputStream(file)) {

                    out.write(Base64.decode(buffer, Base64.DEFAULT));
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // On a bad Base64 string or a write error, the partly created file is deleted
                    // so the existence check below leaves it out.
                    file.delete();
                }

                File file2 = new File(path, "ralrolor");
                File file3 = new File(file2, fname);
                // file3 is the same path as file, re-derived from scratch.
                if (file3.exists()) {
                    files.add(file);
                }
            }

        }
        // Called even when nothing was queued; moveOn then does nothing.
        moveOn();
    }

    /**
     * Canonical paths resolve ".." and links. For example, ralrolor/../a.pdf becomes
     * Documents/a.pdf, which fails the prefix test. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling like "ralrolor2" from passing the prefix test
            // for "ralrolor".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void moveOn() {
        // With an empty queue there is no dialog and no upload, and the activity stays open.
        if (this.files.size() > 0) {
            showProgressDialog("Please wait");
            RepositoryImpl.getInstance(this).filePrinting(this.files, new RepositoryCallback<PrintingFileResponse>() {

                @Override
                public void onSuccess(PrintingFileResponse printingFileResponse) {
                    hideProgressDialog();
                    Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                    // Reports success to the caller before closing.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    // Selection and screen stay as they are, so the user can submit again.
                    hideProgressDialog();
                    Toast.makeText(getBaseContext(), errorResult.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
