/*
 * Takes each job queued by the Android print framework, copies its document into a PDF file in the
 * external cache directory and submits it as a job-creation operation to the matching service in
 * the enterprise directory. onPrintJobQueued starts the job, looks up the service, and copies the
 * file in a background task. When the copy succeeds, printWithEnterprise runs a second background
 * task that processes the operation. On HTTP 201 the first returned job goes to
 * JobProcessorService and the print job is completed; every other outcome fails it. The
 * enterpriseDirectory and selectedService fields are set for each queued job and read afterwards
 * by printWithEnterprise.
 */
package com.ralrolor.eprint.ppl.client.printframework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationCompat;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.job.JobCreationOperation;
import com.ralrolor.eprint.ppl.client.operations.job.JobEnvelope;
import com.ralrolor.eprint.ppl.client.services.JobProcessorService;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class HPPrintService extends PrintService {

    /**
     * Package that callEnterprise targets with its ACTION_SEND intent.
     */
    public static final String ENTERPRISE_PACKAGE = "com.ralrolor.eprint.ppl.client";
    private Directory enterpriseDirectory;
    private Service selectedService;

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // Each session gets this service so that it can call generatePrinterId while building
        // printers.
        return new HPPrinterDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(final PrintJob job) {
        // A cancel request is only logged, and the job's state is left as it is.
        Log.d("PRINT PLUGIN", "onRequestCancelPrintJob");
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        Log.d("PRINT PLUGIN", "onPrintJobQueued");
        // The job is started first because complete() later accepts only a started job.
        printJob.start();
        ApplicationData applicationData = ApplicationData.getInstance();
        enterpriseDirectory = applicationData.getDirectoryList().getEnterpriseDirectory();
        // The printer's local id is the service id set during discovery. The lookup is keyed by
        // that id together with the enterprise directory id, and null means no such service is
        // held, so the job fails.
        selectedService = applicationData.getServiceList().get(printJob.getInfo().getPrinterId().getLocalId(), enterpriseDirectory.getId());
        if (selectedService == null) {
            printJob.fail("Printer not found, sorry.");
        } else {
            // onPreExecute runs synchronously on the calling thread inside executeOnExecutor, so
            // the target file and the input stream exist before doInBackground starts.
            new AsyncTask<Void, Void, Boolean>() {
                File file;
                private FileInputStream fis;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Wrapping the name in new File(...).getName() keeps only its last path
                    // segment, so "a/b" gives "b.pdf" directly inside the cache directory.
                    file = new File(getExternalCacheDir(), new File(printJob.getDocument().getInfo().getName() + ".pdf").getName());
                    // The stream reads the framework's document descriptor and is closed in
                    // doInBackground's finally block.
                    fis = new FileInputStream(printJob.getDocument().getData().getFileDescriptor());
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    FileOutputStream fos = null;
                    boolean written = false;
                    try {
                        // An existing cache file with the same name is truncated and overwritten.
                        fos = new FileOutputStream(file);
                        copyStream(fis, fos);
                        written = true;
                    } catch (IOException e) {
                        Log.d(Constants.LOG_TAG, "Error while creating file::" + e.getMessage());
                    } finally {
                        try {
                            fis.close();
                            if (fos != null)
                                fos.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // A failure while closing marks the result unwritten, even after a
                            // complete copy.
                            written = false;
                        }
                    }
                    return written;
                }

                @Override
                protected void onPostExecute(Boolean b) {
                    super.onPostExecute(b);
                    // This runs on the main thread, so printWithEnterprise and the job's fail()
                    // are both called there.
                    if (b) {
                        printWithEnterprise(file, printJob);
                    } else {
                        printJob.fail("Not able to write file to disk... Make sure you have enough space and try again.");
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Submits the copied file as a single PDF printable. The operation runs on a background
     * thread, and complete/fail happen on the main thread afterwards.
     */
    private void printWithEnterprise(File file, final PrintJob printJob) {
        // The list holds exactly one printable, the copied file, typed as PDF.
        ArrayList<PrintableData> printableDataList = new ArrayList<>();
        printableDataList.add(new PrintableData(file, "application/pdf"));
        final PrintableDataContext printableDataContext = new PrintableDataContext();
        printableDataContext.setPrintableDataList(printableDataList);
        final OperationBase<JobEnvelope> operation = new JobCreationOperation(enterpriseDirectory,
                selectedService, printableDataContext);
        new AsyncTask<Void, Void, OperationResult<JobEnvelope>>() {
            @Override
            protected OperationResult<JobEnvelope> doInBackground(Void... voids) {
                try {
                    // Any exception from processing is printed and turned into null, which
                    // onPostExecute reports as a failure.
                    return new JobOperationCallable(operation).call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(OperationResult<JobEnvelope> result) {
                if (result == null) {
                    printJob.fail("Job could not be created, please try again.");
                    return;
                }
                // Only 201 counts as success. Any other code fails the job with the status message
                // from the envelope header.
                if (result.getHttpCode() == 201) {
                    JobProcessorService.addJob(result.getEnvelope().getBody().getJobs().get(0), printableDataContext);

                    printJob.complete();
                } else
                    printJob.fail("Job failed with the following message: " + result.getEnvelope().getHeader().getStatus().getMessage());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context. The
     * resolveActivity check skips startActivity when no matching activity exists.
     */
    private void callEnterprise(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(ENTERPRISE_PACKAGE);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/pdf");
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read, so 2500 bytes
     * go out as 1024, 1024 and 452. The streams are left open for the caller to close.
     */
    private void copyStream(InputStream fis, OutputStream fos) throws IOException {

        byte[] buf = new byte[1024];
        int i;
        while ((i = fis.read(buf)) != -1) {
            fos.write(buf, 0, i);
        }
    }

    /**
     * jobId serves both as the notification id, keeping only its low 32 bits through the int cast,
     * and as the "when" timestamp.
     */
    private void createNotification(long jobId) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        int appIcon = R.drawable.icon;

        // Build notification
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // using the same tag and Id causes the new notification to replace an existing one
        mNotificationManager.notify((int) jobId, new NotificationCompat.Builder(getApplicationContext()).
                        setWhen(jobId).
                                setContentText("Click Here to go more details").
                                setContentTitle("Job printed").
                                setAutoCancel(true).
                                setTicker("Job printed").
                                        setLargeIcon(largeIcon).
                                        setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND).
                                        build()
        );
    }

    /**
     * Runs an operation through the OperationProcessor singleton. Here call() is invoked directly
     * inside doInBackground, not submitted to an executor.
     */
    private class JobOperationCallable implements Callable<OperationResult<JobEnvelope>> {

        private OperationBase<JobEnvelope> op;

        private JobOperationCallable(OperationBase<JobEnvelope> op) {
            this.op = op;
        }

        @Override
        public OperationResult<JobEnvelope> call() throws Exception {
            return OperationProcessor.getInstance().process(op);
        }
    }
}
