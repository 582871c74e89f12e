/*
 * Shows one email body as plain text with its sender and title, and lets the user send it for
 * printing. onCreate converts the HTML extra to text once and keeps it in contant. Submit writes
 * that text to email_body.pdf in the public Documents folder, the same file
 * GmailAttachmentActivity writes. It then uploads the file through the repository's filePrinting
 * call and closes with RESULT_OK on success.
 */
package com.ralrolor.mobileprint.view.activity;

import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.io.File;
import java.util.Vector;

public class HtmlContantActivity extends BaseActivity {

    private String contant, name, title;

    private Vector<File> files = new Vector<>();

    private View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_contant);
        contant = getIntent().getStringExtra("contant");
        name = getIntent().getStringExtra("name");
        title = getIntent().getStringExtra("title");

        TextView fromTv = findViewById(R.id.from_tv);
        TextView toTv = findViewById(R.id.to_tv);
        fromTv.setText(name);
        toTv.setText(title);
        setHomeButtonEnabled(true);

        submitButton = getSubmitButton();
        submitButton.setOnClickListener(v -> {storetoPdfandOpen();});

        // contant is replaced by the converted text, so the screen and the PDF show the same
        // words.
        String str = Html.fromHtml(contant).toString();
        contant = AppDataUtils.replaceBetween(str);
        TextView textView = findViewById(R.id.text_view);

        textView.setText(contant);

    }

    public void storetoPdfandOpen() {
        // A submit again, after a failed upload, starts from the selection as it is now.
        files.clear();

        String pdfPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        AppDataUtils.savepdf(pdfPath + "/" + "email_body.pdf", contant, name, title);
        File dir = new File(pdfPath);
        File pdfFile = new File(dir, "email_body.pdf");
        // If savepdf left no file, nothing is uploaded and no message appears.
        if (pdfFile.exists()) {
            files.add(pdfFile);
            moveOn();
        }

    }

    private void moveOn() {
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
                // The activity stays open on error so the user can submit again.
                Toast.makeText(getBaseContext(), error.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
