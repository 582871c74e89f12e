/*
 * Static logging wrappers over android.util.Log, switched by two constants. LOG sends messages to
 * logcat, and LOG_FILE appends the message text, without its tag, to a file in external storage.
 * With the values set here, only logcat output happens. d with no exception splits long messages
 * into numbered chunks, while the other methods pass messages through whole.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Log {
	/**
	 * Both switches are compile-time constants, so the disabled branches are never taken.
	 */
	private static final boolean LOG = true;
	private static final boolean LOG_FILE = false;
	private static final String logFileName = "";
	private static final String appPackageName = "";

	public static void i(String tag, String msg) {
		if (LOG)
			android.util.Log.i(tag, msg);

		if (LOG_FILE)
			appendToFile(msg);
	}

	public static Boolean isLogging() {

		return LOG;
	}

	public static void e(String tag, String msg) {
		if (LOG)
			android.util.Log.e(tag, msg);

		if (LOG_FILE)
			appendToFile(msg);
	}

	public static void e(String tag, String msg, Exception ex) {
		if (LOG)
			android.util.Log.e(tag, msg, ex);

		if (LOG_FILE)
			appendToFile(msg);
	}

	// Long messages are split into numbered chunks to fit logcat's line limit
	public static void d(String tag, String msg) {
		if (LOG_FILE)
			appendToFile(msg);

		if (LOG) {
			// Util.splitString cuts the text into pieces of at most 950 characters; a message cut
			// into three appears as lines prefixed 1/3:, 2/3: and 3/3:.
			ArrayList<String> list = splitString(msg);
			int size = list.size();
			int index = 1;
			for (String item : list) {
				android.util.Log.d(tag, String.format("%d/%d: %s", index, size, item));
				index++;
			}
		}
	}

	public static void d(String tag, String msg, Exception ex) {
		if (LOG)
			android.util.Log.d(tag, msg, ex);

		if (LOG_FILE)
			appendToFile(msg);
	}

	public static void v(String tag, String msg) {
		if (LOG)
			android.util.Log.v(tag, msg);

		if (LOG_FILE)
			appendToFile(msg);
	}

	public static void v(String tag, String msg, Exception ex) {
		if (LOG)
			android.util.Log.v(tag, msg, ex);

		if (LOG_FILE)
			appendToFile(msg);
	}

	public static void w(String tag, String msg) {
		if (LOG)
			android.util.Log.w(tag, msg);

		if (LOG_FILE)
			appendToFile(msg);
	}

	public static void w(String tag, String msg, Exception ex) {
		if (LOG)
			android.util.Log.w(tag, msg, ex);

		if (LOG_FILE)
			appendToFile(msg);
	}

	private static ArrayList<String> splitString(String message) {
		final int maxlength = 950;
		return Util.splitString(message, maxlength);
	}

	private static void appendToFile(String msg) {
		File dir = Environment.getExternalStorageDirectory();
		// Nothing is written if the storage directory cannot be written; each message is appended
		// as one line, and IO errors are ignored.
		if (dir.canWrite()) {
			File file = new File(dir, logFileName);
			try {
				BufferedWriter output = new BufferedWriter(new FileWriter(file, true));
				output.append(msg);
				output.newLine();
				output.close();
			} catch (IOException e) {

			}
		}
	}
}
