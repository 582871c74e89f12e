/*
 * Base callback for network results, generic in the result payload type. It keeps only a weak
 * reference to an optional activity so that a pending request does not keep that activity alive.
 * deliverResult hands the result to onResponse, on the activity's UI thread when possible.
 */
package core.primadesk.com.network;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public abstract class ResponseListener<T> {

    /**
     * Stays null when no activity was passed. Subclasses such as ProgressListener check this
     * before using it.
     */
    protected WeakReference<AppCompatActivity> mActivity;

    public abstract void onResponse(NetworkManager.NetworkResult<T> response);

    public ResponseListener(AppCompatActivity activity) {
        super();
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
        }
    }

    public ResponseListener() {
        super();
    }

    /**
     * runOnUiThread posts the callback, or runs it at once if the caller is already on the UI
     * thread. Without a live activity, onResponse runs on the calling thread instead of being
     * dropped.
     */
    public final void deliverResult(final NetworkManager.NetworkResult<T> response) {
        if (mActivity != null) {
            AppCompatActivity a = mActivity.get();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(response);
                    }
                });
            } else {
                onResponse(response);
            }
        } else {
            onResponse(response);
        }
    }
}
