/*
 * Part of the stand-in for the Android e-mail app's mail classes (com.android.email.mail), which no
 * registry serves: passes the bytes a fetch has moved on to the app's TransferMonitor, and stops
 * the fetch once the monitor is cancelled.
 */
package com.android.email.mail;

import org.apache.android.commons.io.TransferMonitor;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class Progress {

    private final TransferMonitor monitor;
    private long count;

    Progress(TransferMonitor monitor, int size) {
        this.monitor = monitor;
        if (monitor != null) {
            monitor.setMaxProgress(size);
        }
    }

    private void add(int bytes) throws IOException {
        if (monitor == null || bytes <= 0) {
            return;
        }
        if (monitor.isCancelled()) {
            throw new InterruptedIOException("Transfer cancelled");
        }
        count += bytes;
        monitor.progressChanged(count);
    }

    InputStream count(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                add(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                add(n);
                return n;
            }
        };
    }

    OutputStream count(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                add(1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                add(length);
            }
        };
    }
}
