package com.ralrolor.epe.security.network;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * This is an asynchronous task for getting and analyzing the SSL of the server.
 * The thread will start two secondary threads; one for http connectivity and one for the https.
 * A successful https outcome is preferred over a plain http one for finding the SSL type.
 *
 * This class will invoke the onPostSslVerification method in order notify it's parent activity.
 *
 * @param <ActivityType> the parent activity which will get the information
 */
public class VerifySslTypeAsyncTask<ActivityType extends AppCompatActivity & SslConsultant> extends AsyncTask<String, Void, SslType> {

    private WeakReference<ActivityType> mActivity;
    private ProgressDialog mProgressDialog;
    URL mServerUrl;

    public VerifySslTypeAsyncTask(ActivityType activity, ProgressDialog progressDialog) {
        this.mActivity = new WeakReference<>(activity);
        this.mProgressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        Log.d(Constants.LOG_TAG, "VerifySslTypeAsyncTask:onPreExecute ");
        ActivityType activity = mActivity.get();

        if ((activity != null) && (mProgressDialog != null) && (!mProgressDialog.isShowing()) && !activity.isFinishing()) {
            mProgressDialog.show();
        }
    }

    @Override
    protected SslType doInBackground(String... server) {
        // This is the default SslType with which we return the function.
        SslType sslType = SslType.could_not_connect;
        ExecutorService executor = null;

        try {
            // Create URLs with the http and the https protocols for the given server.
            mServerUrl = new URL(server[0]);
            int port = mServerUrl.getPort();
            URL httpUrl = new URL("http", mServerUrl.getHost(), (port == -1) ? 80 : port, mServerUrl.getFile());
            URL httpsUrl = new URL("https", mServerUrl.getHost(), (port == -1) ? 443 : port, mServerUrl.getFile());

            // Define the two threads which will run simultaneously.
            List<Callable<SslType>> callables = new ArrayList<>(2);
            callables.add(new VerifySslCallable(httpUrl));
            callables.add(new VerifySslCallable(httpsUrl));

            // Create the executor and give it a custom thread factory.
            executor = Executors.newCachedThreadPool(createCustomThreadFactory());

            // List of all the futures. We are using a list instead of a set in order to be able to remove items from it.
            List<Future<SslType>> futures = new ArrayList<>(callables.size());
            for (Callable<SslType> callable : callables) {
                futures.add(executor.submit(callable));
            }

            // This list will be used to store all the completed tasks to be removed from the futures list later.
            List<Future<SslType>> tasksToRemove = new ArrayList<>(callables.size());
            while (!futures.isEmpty()) {
                // Every single future will be checked to see if completed or cancelled.
                for (Future<SslType> future : futures) {
                    if (future.isDone()) {
                        if (!future.isCancelled()) {
                            // We get here when one of the tasks is completed
                            SslType result = future.get();

                            Log.d(Constants.LOG_TAG, "Task returned with result: " + result);

                            // This is how we decide whether the connection is secure(https) or not(http)
                            if (result == SslType.could_not_connect || result == SslType.unknown) {
                                // Do nothing
                            } else if (result == SslType.http) {
                                // We want to wait for the https connection to attempt to be done.
                                // Let both connections finish but prefer the secure connection.
                                sslType = result;
                            } else {
                                // If no problems occur that's our end result.
                                executor.shutdown();
                                return result;
                            }
                            tasksToRemove.add(future);
                        }
                    }
                }
                // Remove all the completed tasks from the futures list.
                futures.removeAll(tasksToRemove);
                tasksToRemove.clear();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }

        return sslType;
    }

    @Override
    protected void onPostExecute(SslType sslType) {
        Log.d(Constants.LOG_TAG, "VerifySslTypeAsyncTask:onPostExecute ssltype=" + sslType);
        ActivityType callerActivity = mActivity.get();
        if (callerActivity != null) {
            callerActivity.onPostSslVerification(sslType);
        }

        if (mActivity.get() != null && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private ThreadFactory createCustomThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                ThreadGroup customGroup = new ThreadGroup("SslVerifierGroup");
                return new Thread(customGroup, r, "SslVerifierThread");
            }
        };
    }
}
