package org.apache.android.commons.io;

import com.ralrolor.mobileprint.R;

/**
 * Follows a transfer: the mail fetch reports the bytes moved so far to progressChanged and stops
 * at its next block once cancel has been called. actionTitle is the string resource that names
 * what the transfer is doing: loading until it is cancelled, cancelling from then on.
 */
public abstract class TransferMonitor {

    protected volatile int actionTitle = R.string.loading;

    private volatile boolean cancelled;

    /**
     * @param amount the bytes moved so far
     */
    public abstract void progressChanged(long amount);

    /**
     * Called before the transfer with its size in bytes. The base keeps nothing; a monitor that
     * shows a bar sets its length here.
     */
    public void setMaxProgress(int max) {
    }

    public void cancel() {
        cancelled = true;
        actionTitle = R.string.cancelling;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
