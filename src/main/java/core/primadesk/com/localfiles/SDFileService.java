/*
 * Turns local files and folders into Document models and performs basic file operations on them.
 * getFolder lists a directory and passes the entries to createDocsFromFiles, which fills each
 * Document's path, id, name, date text and size; folder sizes come from a recursive walk. Delete,
 * folder creation and byte copy work directly on java.io.File.
 */
package core.primadesk.com.localfiles;

import core.primadesk.com.models.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helper service for file operations
 */
public class SDFileService {
    /**
     * A single instance is created eagerly, and the class keeps no state.
     */
    private static final SDFileService sInstance = new SDFileService();

    private SDFileService() {
    }

    public static SDFileService getInstance() {
        return sInstance;
    }

    public ArrayList<Document> getFolder(String path) {
        // A null, blank, non-directory or unreadable path yields an empty list rather than null.
        if (path == null || path.trim().length() == 0) {
            return new ArrayList<>();
        }
        File parentFolder = new File(path);
        File[] fileList = parentFolder.listFiles();
        if (fileList == null) {
            return new ArrayList<>();
        }

        return createDocsFromFiles(fileList);
    }

    public static ArrayList<Document> createDocsFromFiles(ArrayList<File> fileList) {
        return createDocsFromFiles(fileList.toArray(new File[fileList.size()]));
    }

    /**
     * createDocsFromFiles yields one Document per input file, so the list here holds the Document
     * for this one file.
     */
    public static Document createDocFromFile(File file) {
        ArrayList<Document> folder = createDocsFromFiles(new File[]{file});
        if (folder.size() == 0) {
            return null;
        }
        return folder.get(0);
    }

    public static ArrayList<Document> createDocsFromFiles(File[] fileList) {
        ArrayList<Document> newDocList = new ArrayList<>();

        for (File item : fileList) {
            Document doc = new Document();
            doc.setFullPath(item.getAbsolutePath());
            // The id is the File's hash code as text, which java.io.File derives from its path, so
            // the same path gives the same id.
            doc.setId(String.valueOf(item.hashCode()));
            boolean isFolder = item.isDirectory();
            doc.setIsFolder(isFolder);
            doc.setLocal(true);
            doc.setName(item.getName());
            Date lastModified = new Date(item.lastModified());
            // The date text uses the default-locale date format, the text that Content.getSDDate
            // later tries to parse.
            doc.setDateString(DateFormat.getDateInstance().format(lastModified));

            if (!isFolder) {
                doc.setSize(item.length());
            } else {
                // A folder's size is the summed length of every file beneath it, computed through
                // getFolderSize.
                doc.setSize(getFolderSize(item));
            }
            newDocList.add(doc);
        }

        return newDocList;
    }

    public boolean deleteDocument(Document doc) {
        return delete(new File(doc.getFullPath()));
    }

    public boolean createFolder(String parentName, String newFolderName) {
        // Builds parentName/newFolderName, creating missing parents; returns false if it already
        // exists or creation fails.
        File parentFolder = new File(parentName);
        return new File(parentFolder, newFolderName).mkdirs();
    }

    /**
     * Any exception returns false; streams are always closed.
     */
    public boolean copy(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Reads until end of stream, moving at most 1024 bytes per chunk.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Works depth-first, deleting children before their directory; the first failure stops the
     * walk and returns false, leaving the remaining entries in place.
     */
    private boolean delete(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!delete(child))
                        return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Sums file lengths recursively; a path that cannot be listed, such as a plain file or an
     * unreadable directory, counts as 0.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        File[] files = f.listFiles();
        if (files == null) {
            return 0;
        }

        for (File file : f.listFiles()) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += getFolderSize(file);
            }
        }
        return size;
    }
}
