/*
 * Static helpers: an email syntax check, recursive copy and delete of files and folders, folder
 * creation, stream copying, date conversion in one fixed pattern, finding an unused file name, a
 * service lookup, and appending lines to a log file on external storage. CopySDFilesToSD and
 * deleteLocalFile map lists of Documents onto copyDirectory and deleteFilesInDirectory, which walk
 * directory trees by recursion. The log writer keeps one static flag, so the log file is wiped on
 * the first write in each process.
 */
package core.primadesk.com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.models.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public final class Utils {

    public static Boolean isValidEmail(String target) {
        Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@" +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\." +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+"
        );
        if (EMAIL_ADDRESS_PATTERN.matcher(target).matches()) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean CopySDFilesToSD(String destDirectory, ArrayList<Document> files) {
        boolean isSuccess = true;
        try {

            // Each document is copied to destDirectory + "/" + its name. The first IOException
            // ends the loop, so the documents after it are not copied and false is returned.
            if (files != null && files.size() > 0) {
                for (Document file : files) {
                    copyDirectory(new File(file.getFullPath()), new File(destDirectory + "/" + file.getName()));
                }
            }
        } catch (IOException e1) {
            isSuccess = false;
            e1.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * copy directory and subdirectorys
     *
     * @param srcDir  source directory
     * @param destDir destination directory
     * @throws IOException
     */
    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        // When source and destination are the same path the method returns at once, so a file is
        // never deleted and then read as its own destination.
        if (srcDir.getPath().equals(destDir.getPath())) return;
        if (srcDir.isDirectory()) {
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    throw new IOException("Cannot create dir " + destDir.getAbsolutePath());
                }
            }
            // Each child is copied under the same name, with recursion into subfolders, so the
            // folder tree keeps its shape.
            final String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(srcDir, children[i]),
                        new File(destDir, children[i]));
            }
        } else {
            if (destDir.exists()) destDir.delete();
            // Missing parent folders are created here, so one file can be copied to a path whose
            // folders do not exist yet.
            File partDir = destDir.getParentFile();
            if (partDir != null && !partDir.exists()) {
                if (!partDir.mkdirs()) {
                    throw new IOException("Cannot create dir " + partDir.getAbsolutePath());
                }
            }
            // copy  file
            InputStream in = new FileInputStream(srcDir);
            try {
                OutputStream out = new FileOutputStream(destDir);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        // Only len bytes of each read are written, so the last partial chunk is
                        // not padded with old buffer contents.
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * delete local file
     */
    public static boolean deleteLocalFile(ArrayList<Document> files) {
        // This value is overwritten for each document, so the result reflects the last document
        // only; a null or empty list gives false.
        boolean isDeleteFiles = false;
        if (files != null) {
            for (Document file : files) {
                isDeleteFiles = deleteFilesInDirectory(new File(file.getFullPath()));
            }
        }
        return isDeleteFiles;
    }

    /*
    * Delete folder with subfolder and files
    * */
    public static boolean deleteFilesInDirectory(File rootPath) {
        if (rootPath.exists()) {
            File[] files = rootPath.listFiles();
            // listFiles returns null for a plain file or an unreadable folder, so such a path is
            // deleted directly.
            if (files == null) {
                return rootPath.delete();
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied by recursion before the final delete. Results for the
                    // children are not checked, so if any child remains, rootPath.delete at the
                    // end returns false, as it also does for a path that does not exist.
                    deleteFilesInDirectory(file);
                } else {
                    file.delete();
                }
            }
        }

        return rootPath.delete();
    }

    /**
     * create folder on sdcard
     */
    public static boolean createFolderOnSDcard(String destDirectory, String folderName) {
        File folder;
        // A null destDirectory means the root of external storage. mkdir creates only the last
        // level, so it fails when the parent is missing, and false is also returned when the
        // folder already exists.
        if (destDirectory == null) {
            folder = new File(Environment.getExternalStorageDirectory(), folderName);
        } else {
            // create folder in current direcionement
            folder = new File(destDirectory + "/" + folderName);
        }
        boolean isFolderCreated = false;

        if (!folder.exists()) {
            isFolderCreated = folder.mkdir();
        }
        return isFolderCreated;
    }


    /**
     * Counts in a long, so totals above Integer.MAX_VALUE bytes are reported correctly. Neither
     * stream is closed.
     */
    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        final int DEFAULT_BUFFER_SIZE = 1024 * 4;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }


    public static Date getFullDate(final String formatedDate) {
        // Uses a two-digit month and day, a four-digit year, 12-hour time and an AM/PM marker in
        // the default locale. It returns null when the text does not parse, and a new formatter is
        // built per call.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

        try {
            return formatter.parse(formatedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same pattern as getFullDate, so the output parses back with it, to the second;
     * milliseconds are dropped.
     */
    public static String getStringFullDate(final Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

        return formatter.format(date);
    }

    public static void checkThread(final String tag) {
        // Compares the main looper's thread with the calling thread and logs which one the tagged
        // code runs on.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Log.e("MyTag", tag + " is on Main Thread");
        } else {
            Log.e("MyTag", tag + " is not Main Thread");
        }
    }

    /*
    * Get not exist file by insertion new name prefix (number like '(1)')
    * */
    public static String getFileNameIfFileExits(File destDirectory, String name, int prefix) {
        String result = name;
        if (destDirectory != null) {
            if ((new File(destDirectory, result)).exists()) {
                // The split only decides whether the name has a dot; the extension is taken after
                // the last dot. For example, if "a.txt" exists and prefix is 1, this gives
                // "a(1).txt". If that also exists, the recursion restarts from the original name
                // with prefix 2, giving "a(2).txt". "a.tar.gz" becomes "a.tar(1).gz".
                String[] split = result.split(Pattern.quote("."));
                if (split.length > 1) {
                    int index = split.length;
                    String simpleName = result.substring(0, result.lastIndexOf('.'));
                    String extension = result.substring(result.lastIndexOf('.') + 1);
                    result = simpleName + "(" + prefix + ")" + "." + extension;
                } else {
                    result = result + "(" + prefix + ")";
                }// add index after name
                File newObj = new File(destDirectory, result);
                if (newObj.exists()) {
                    result = getFileNameIfFileExits(destDirectory, name,
                            prefix + 1);
                }
            }
        } else {// destDirectory == null
            // With no directory, the name is resolved as a path of its own and the number always
            // goes after the full name, extension included, for example "a.txt(1)".
            File obj = new File(name);
            if (obj.exists()) {
                result = name + "(" + prefix + ")";
                File newObj = new File(result);
                if (newObj.exists()) {
                    result = getFileNameIfFileExits(null, name, prefix + 1);
                }
            }
        }
        return result;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) PrimadeskCoreApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name among the running services that ActivityManager
        // reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////log function////////////////////////////////////////
    private static boolean isLogStarted;

    public static void writeToLogFile(String tag, String msg) {
        File sdCard = Environment.getExternalStorageDirectory();
        File log = new File(sdCard, "log.txt");
        // The first call in a process deletes the old log, so each run starts with a fresh file.
        if (!isLogStarted) {
            log.delete();
            isLogStarted = true;
        }
        try {
            // An existing log is appended to; a newly created one is written from the start.
            if (log.exists()) {
                writeToFile(tag, msg, log, true);
            } else if (log.createNewFile()) {
                writeToFile(tag, msg, log, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeToFile(String tag, String msg, File file, boolean append) throws IOException {
        FileOutputStream logOuptput = new FileOutputStream(file, append);
        OutputStreamWriter myOutWriter = new OutputStreamWriter(logOuptput);
        // Each entry is a month/day 12-hour time stamp, the tag, a space, the message and the
        // platform line separator.
        myOutWriter.append(new SimpleDateFormat("MM/dd hh:mm:ss ").format(new Date()))
                .append(tag)
                .append(" ")
                .append(msg)
                .append(System.getProperty("line.separator"));
        // Closing the writer flushes its buffered text into the file stream; OutputStreamWriter
        // also closes the stream it wraps.
        myOutWriter.close();
        logOuptput.close();
    }

}
