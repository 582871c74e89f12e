/*
 * Adds progress callbacks to ResponseListener. deliverProgress runs onProgress on the UI thread
 * while the held activity is still alive. Otherwise it runs onProgress directly on the calling
 * thread, following the same rules as deliverResult.
 */
package core.primadesk.com.network;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ProgressListener<T> extends ResponseListener<T> {

    public ProgressListener(AppCompatActivity activity) {
        super(activity);
    }

    public ProgressListener() {
        super();
    }

    public abstract void onProgress(int progress);

    /**
     * If no activity was given, or it has been collected, onProgress runs on whichever thread
     * called this. Implementations must not assume the UI thread.
     */
    public final void deliverProgress(final int progress) {
        if (mActivity != null) {
            AppCompatActivity a = mActivity.get();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(progress);
                    }
                });
            } else {
                onProgress(progress);
            }
        } else {
            onProgress(progress);
        }
    }
}
