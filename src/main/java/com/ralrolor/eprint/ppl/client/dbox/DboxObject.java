/*
 * Holds one file or folder entry: its byte size, path, selection and directory flags, and an
 * optional cached local File. Size text and display name are derived on demand from the byte count
 * and the path through Util, so they always reflect the current setters.
 */
package com.ralrolor.eprint.ppl.client.dbox;

import com.ralrolor.eprint.ppl.client.util.Util;

import java.io.File;

public class DboxObject {
    private boolean mIsDir;
    private boolean mIsSelected;
    private long mBytes;
    private String mPath;
    private File mFile;

    public DboxObject(long bytes, boolean isSelected, boolean isDir, String path) {
        super();

        setBytes(bytes);
        setPath(path);
        setIsSelected(isSelected);
        setIsDir(isDir);
    }

    public void setBytes(long bytes) {
        this.mBytes = bytes;
    }

    public long getBytes() {
        return mBytes;
    }

    public String getSize() {
        return Util.formatSize(this.mBytes);
    }

    public boolean isIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public boolean isDir() {
        return mIsDir;
    }

    public void setIsDir(boolean isDir) {
        this.mIsDir = isDir;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    /**
     * Derived from the stored path on each call, so a later setPath changes the returned name.
     */
    public String getName() {
        return Util.getFileName(mPath);
    }

    /**
     * Returns the cached file only while it still exists on disk. Otherwise it drops the cache, so
     * later calls keep returning null until setFile is called again.
     */
    public File getFile() {
        if (mFile != null && mFile.exists()) {
            return mFile;
        }
        mFile = null;
        return null;
    }

    public void setFile(File file) {
        this.mFile = file;
    }
}
