package org.apache.android.commons.io;

import java.io.File;

import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FileDeleteStrategy;

/**
 * Helper class for file cleaning.
 */
public class FileCleaner {
    /**
     * The instance to use for the file deletion tracking.
     */
    final static FileCleaningTracker theInstance = new FileCleaningTracker();

    /**
     * Tracks a path (ie. file or directory), deleting it when a marker
     * object is garbage collected.
     *
     * @param path  the path to delete
     * @param marker  the marker object to monitor
     * @see #track(String, Object, FileDeleteStrategy)
     */
    public static void track(String path, Object marker) {
        theInstance.track(path, marker);
    }

    /**
     * Tracks a path (ie. file or directory), deleting it with the given
     * strategy when a marker object is garbage collected.
     *
     * @param path  the path to delete
     * @param marker  the marker object to monitor
     * @param deleteStrategy  the strategy to delete the path
     * @see #track(String, Object)
     */
    public static  void track(String path, Object marker, FileDeleteStrategy deleteStrategy) {
        theInstance.track(path, marker, deleteStrategy);
    }

    /**
     * Tracks a file, deleting it when a marker object is garbage collected.
     *
     * @param file  the file to delete
     * @param marker  the marker object to monitor
     * @see #track(File, Object, FileDeleteStrategy)
     */
    public static void track(File file, Object marker) {
        theInstance.track(file, marker);
    }

    /**
     * Tracks a file, deleting it with the given strategy when a marker
     * object is garbage collected.
     *
     * @param file  the file to delete
     * @param marker  the marker object to monitor
     * @param deleteStrategy  the strategy to delete the file
     * @see #track(File, Object)
     */
    public static void track(File file, Object marker, FileDeleteStrategy deleteStrategy) {
        theInstance.track(file, marker, deleteStrategy);
    }

    /**
     * Retrieve the number of files currently being tracked, and therefore
     * awaiting deletion.
     *
     * @return the number of files being tracked
     */
    public static int getTrackCount() {
        return theInstance.getTrackCount();
    }
    
    /**
     * Enables the exit-when-finished feature of the shared
     * {@link FileCleaningTracker}.
     */
    public static synchronized void exitWhenFinished() {
        // Affects every user of this class, because it acts on the single shared tracker.
        theInstance.exitWhenFinished();
    }

	/**
	 * Returns the shared tracker itself. Paths tracked through it are included in getTrackCount.
	 */
	public static FileCleaningTracker getInstance() {
		return theInstance;
	}
}
