package com.ralrolor.eprint.ppl.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cache file in one folder; the streams open on the file of the given name in that folder.
 */
public class FileCache extends Cache {

	private final File mDir;

	public FileCache(File dir, String name) {
		super(new File(dir, name));
		mDir = dir;
	}

	@Override
	protected InputStream createInputStream(String name) throws FileNotFoundException {
		return new FileInputStream(new File(mDir, name));
	}

	@Override
	protected OutputStream createOutputStream(String name) throws FileNotFoundException {
		return new FileOutputStream(new File(mDir, name));
	}
}
