/*
 * Wraps one File whose streams are opened by subclasses through two abstract factories that
 * receive only the file's name. write() and getStream() catch opening and I/O failures and log
 * them instead of throwing. Callers therefore see a failed read only as a null stream, and a
 * failed write not at all.
 */
package com.ralrolor.eprint.ppl.client.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Cache {

	private final File mFile;

	protected Cache(File file) {
		mFile = file;
	}

	public final File getFile() {
		return mFile;
	}

	public final boolean hasData() {
		// A missing file and a zero-length file both count as having no data.
		return mFile != null && mFile.length() > 0;
	}

	public final void write(byte[] bytes) {
		try {
			OutputStream os = createOutputStream(mFile.getName());

			try {
				os.write(bytes);
			} finally {
				// Closing in finally releases the stream even when the write throws.
				os.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(Constants.LOG_TAG, "Cache::write - e: " + e.getMessage());
		} catch (IOException e) {
			Log.e(Constants.LOG_TAG, "Cache::write - e: " + e.getMessage());
		}
	}

	public final InputStream getStream() {
		try {
			return createInputStream(mFile.getName());
		} catch (FileNotFoundException e) {
			Log.d(Constants.LOG_TAG, "Cache::read FILE NOT FOUND " + mFile.getAbsolutePath() + " " + e.getMessage());
		}
		// Null means the stream could not be opened; otherwise the caller owns the stream and must
		// close it.
		return null;
	}

	protected abstract InputStream createInputStream(String name) throws FileNotFoundException;

	protected abstract OutputStream createOutputStream(String name) throws FileNotFoundException;
}
