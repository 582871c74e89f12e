/*
 * Watches the favorites folder with a FileObserver and keeps each file's stored PDFile record in
 * step with changes made on the device. Each event is first matched to a stored record by full
 * path, and events for paths without a record are ignored. Flags from CREATE, MODIFY, ACCESS,
 * DELETE, DELETE_SELF and MOVED_TO events build up in a per-path set until a CLOSE_WRITE decides
 * what to save. DELETE and MOVED_TO also write to the database straight away. A newer local date
 * saved here is what later lets SyncManager.validateFile treat the file as changed and upload it.
 * The observer starts in onCreate and stops in onDestroy.
 */
package core.primadesk.com.sync;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.datebase.model.PDFile;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

public class FileService extends Service {
    /**
     * Watched folder. Event names are relative to it, so full paths are built as this prefix plus
     * "/" plus the name.
     */
    private static final String pathToFav = PrimadeskNetworkManager.FAVORIATES_DOCUMENT_FOLDER;
    /**
     * Assigned in onCreate and stopped in onDestroy; because it is static, a later onCreate
     * replaces it.
     */
    public static FileObserver observer;
    /**
     * Pending flags per watched path, holding at most one entry per path because ModifyClass
     * compares by path only. Entries stay across events and are removed only in the CLOSE_WRITE
     * deletion branch.
     */
    private HashSet<ModifyClass> hashSet = new HashSet<>();

    /**
     * Scratch entry for the current event, rebuilt on every event. It is null when the path has no
     * stored record, and every branch below then skips the event.
     */
    private ModifyClass modifyClass;

    @Override
    public void onCreate() {
        super.onCreate();
        // This constructor sets no event mask, so every event type reaches onEvent and the switch
        // picks the ones it handles.
        observer = new FileObserver(pathToFav) { // watch the favorites folder

            @Override
            public void onEvent(int event, String file) {
                // For example, name "a.pdf" gives pathToFav + "/a.pdf". The event is handled only
                // if this string matches a stored record's path exactly.
                final String path = pathToFav + "/" + file;
                final PDFile pdFileByPath = PDFileDao.getInstance().getPDFileByPath(path);
                if (pdFileByPath != null) {
                    modifyClass = new ModifyClass(pdFileByPath.getId(), path);
                    Log.e("All", "Path = " + path + " state = " + getState(event));
                } else {
                    modifyClass = null;
                }
                // The switch compares whole values. An event number equal to none of these
                // constants, such as one with extra flag bits, lands in default and is ignored.
                switch (event) {
                    // A CREATE on a path already tracked counts as a modification; a first CREATE
                    // starts a new entry marked as created.
                    case FileObserver.CREATE:
                        if (modifyClass != null) {
                            // contains finds the stored entry by path, but the fresh modifyClass
                            // is not that object, so the loop looks up the stored one to set its
                            // flag.
                            if (hashSet.contains(modifyClass)) {
                                for (ModifyClass f : hashSet) {
                                    if (f.equals(modifyClass)) {
                                        f.wasModify = true;
                                        return;
                                    }
                                }
                            } else {
                                modifyClass.wasCreated = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    case FileObserver.DELETE:
                        if (modifyClass != null) {
                            // No CLOSE_WRITE follows a deletion, so the record is marked deleted
                            // at once.
                            pdFileByPath.setWasDeleted(true);
                            PDFileDao.getInstance().save(pdFileByPath);
                            if (hashSet.contains(modifyClass)) {
                                for (ModifyClass f : hashSet) {
                                    if (f.equals(modifyClass)) {
                                        f.wasDeleted = true;
                                        return;
                                    }
                                }
                            } else {
                                modifyClass.wasDeleted = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    // Reads are kept only as a flag. CLOSE_WRITE clears it together with wasModify
                    // and never acts on a read alone.
                    case FileObserver.ACCESS:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                for (ModifyClass f : hashSet) {
                                    if (f.equals(modifyClass)) {
                                        f.wasAccess = true;
                                        return;
                                    }
                                }
                            } else {
                                modifyClass.wasAccess = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    // Writes are only flagged here; the database is touched once the writer closes
                    // the file and CLOSE_WRITE arrives.
                    case FileObserver.MODIFY:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                for (ModifyClass f : hashSet) {
                                    if (f.equals(modifyClass)) {
                                        f.wasModify = true;
                                        return;
                                    }
                                }
                            } else {
                                modifyClass.wasModify = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    case FileObserver.MOVED_TO:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                for (ModifyClass f : hashSet) {
                                    if (f.equals(modifyClass)) {
                                        f.wasMovedTo = true;
                                        if (f.wasDeleted) {
                                            // The path exists again after a deletion.
                                            pdFileByPath.setWasDeleted(false);
                                            PDFileDao.getInstance().save(pdFileByPath);
                                        }
                                        // updateFile saves only if the file's modification time is
                                        // newer than the stored local date.
                                        updateFile(event, f);
                                        return;
                                    }
                                }
                            } else {
                                // A first move-in flags the entry and refreshes the record at
                                // once, as no CLOSE_WRITE follows a move.
                                modifyClass.wasMovedTo = true;
                                hashSet.add(modifyClass);
                                updateFile(event, modifyClass);
                            }
                        }
                        break;
                    // Closing after a read-only open saves the stored record again unchanged; no
                    // flag is read or changed.
                    case FileObserver.CLOSE_NOWRITE:
                        if (modifyClass != null) {
                            PDFile pdFile = PDFileDao.getInstance().getPDFileByPath(modifyClass.path);
                            PDFileDao.getInstance().save(pdFile);

                        }
                        break;
                    case FileObserver.CLOSE_WRITE:
                        // evaluate the flags collected for this file since it was opened
                        if (modifyClass != null && hashSet.contains(modifyClass)) {
                            for (ModifyClass f : hashSet) {
                                if (f.equals(modifyClass)) {
                                    // Order matters here: a deletion not followed by a move-in
                                    // outranks every other flag. The file exists again, so it
                                    // clears the record's deleted mark and drops the entry, so
                                    // later events for the path start fresh.
                                    if (f.wasDeleted && !f.wasMovedTo) {
                                        hashSet.remove(f);
                                        PDFile pdFile = PDFileDao.getInstance().getPDFileByPath(modifyClass.path);
                                        if (pdFile != null) {
                                            pdFile.setWasDeleted(false);
                                            Log.e("Temp", " setWasDeleted Path = " + pdFile.getName() + " state = " + getState(event) +
                                                    " Time = " + pdFile.getUpdatedLocalDate());
                                            Utils.writeToLogFile("Temp", " setWasDeleted Path = " + pdFile.getName() + " state = " + getState(event) +
                                                    " Time = " + pdFile.getUpdatedLocalDate());
                                            PDFileDao.getInstance().save(pdFile);
                                        }
                                        return;
                                    } else if (f.wasCreated && f.wasModify) {
                                        f.wasModify = false;
                                        f.wasCreated = false;
                                        return;
                                    } else if (f.wasMovedTo) {
                                        f.wasMovedTo = false;
                                        f.wasDeleted = false;
                                        updateFile(event, f);
                                        continue;
                                    }
                                    PDFile pdFile = PDFileDao.getInstance().getPDFileByPath(f.path);
                                    // A write must have been seen, with or without a read; the
                                    // flags are cleared only in that case.
                                    if (pdFile != null && f.wasModify) {
                                        f.wasAccess = false;
                                        f.wasModify = false;
                                        File f1 = new File(f.path);
                                        if (f1.exists()) {
                                            // Example: with a stored local date of 10:00 and a
                                            // file modified at 10:05, 10:05 is saved and the
                                            // deleted mark cleared. A modification time at or
                                            // before 10:00 saves nothing, though the flags above
                                            // are already cleared.
                                            Date date = new Date(f1.lastModified());
                                            if (date.after(Utils.getFullDate(pdFile.getUpdatedLocalDate()))) {
                                                pdFile.setUpdatedLocalDate(Utils.getStringFullDate(date));
                                                Utils.writeToLogFile("Temp", " f.wasAccess = false; f.wasModify = false; Path = " + pdFile.getName() + " state = " + getState(event) +
                                                        " Time = " + pdFile.getUpdatedLocalDate());
                                                pdFile.setWasDeleted(false);
                                                PDFileDao.getInstance().save(pdFile);
                                                Log.e("Temp", " f.wasAccess = false; f.wasModify = false; Path = " + pdFile.getName() + " state = " + getState(event) +
                                                        " Time = " + pdFile.getUpdatedLocalDate());
                                            }
                                            return;

                                        }
                                    }
                                    return;
                                }
                            }
                        }
                        break;
                    // Only flags the entry; unlike DELETE, nothing is written to the database
                    // here.
                    case FileObserver.DELETE_SELF:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                for (ModifyClass f : hashSet) {
                                    if (f.equals(modifyClass)) {
                                        f.wasDeleted = true;
                                        return;
                                    }
                                }
                            } else {
                                modifyClass.wasDeleted = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    default:
                        // just ignore
                        break;
                }
            }

        };
        observer.startWatching(); //START OBSERVING
    }

    /**
     * Shared by MOVED_TO and CLOSE_WRITE. It reloads the record by path and saves only when the
     * file exists and its modification time is strictly after the stored local date, also clearing
     * the deleted mark. A missing record or file leaves everything unchanged.
     */
    private void updateFile(int event, ModifyClass f) {
        File f1 = new File(f.path);
        PDFile pdFile = PDFileDao.getInstance().getPDFileByPath(f.path);
        if (pdFile != null && f1.exists()) {
            Date date = new Date(f1.lastModified());
            if (date.after(Utils.getFullDate(pdFile.getUpdatedLocalDate()))) {
                pdFile.setUpdatedLocalDate(Utils.getStringFullDate(date));
                pdFile.setWasDeleted(false);
                PDFileDao.getInstance().save(pdFile);
                Utils.writeToLogFile("Temp", "updateFile Path = " + pdFile.getName() + " state = " + getState(event) + " Time = " + pdFile.getUpdatedLocalDate());
                Log.e("Temp", "updateFile Path = " + pdFile.getName() + " state = " + getState(event) + " Time = " + pdFile.getUpdatedLocalDate());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ends the event delivery started in onCreate.
        observer.stopWatching();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and builds a new observer.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    /**
     * Maps an event number to its constant name for log lines. A value matching no single constant
     * comes back as "unknown: " followed by the number.
     */
    public String getState(int event) {
        switch (event) {
            case FileObserver.ACCESS:
                return "ACCESS";
            case FileObserver.ATTRIB:
                return "ATTRIB";
            case FileObserver.CLOSE_NOWRITE:
                return "CLOSE_NOWRITE";
            case FileObserver.CLOSE_WRITE:
                return "CLOSE_WRITE";
            case FileObserver.CREATE:
                return "CREATE";
            case FileObserver.DELETE: {
                return "DELETE";
            }
            case FileObserver.DELETE_SELF: {
                return "DELETE_SELF";
            }
            case FileObserver.MODIFY: {
                return "MODIFY";
            }
            case FileObserver.MOVED_FROM: {
                return "MOVED_FROM";
            }
            case FileObserver.MOVED_TO: {
                return "MOVED_TO";
            }
            case FileObserver.OPEN: {
                return "OPEN";
            }
            default:
                return "unknown: " + event;
        }
    }

    /**
     * Per-path event record. id and path come from the stored PDFile, and each flag notes that an
     * event of that kind was seen since the entry was made or last cleared.
     */
    private class ModifyClass {
        public long id;
        public String path;
        public boolean wasDeleted = false;
        public boolean wasModify = false;
        public boolean wasAccess = false;
        public boolean wasCreated = false;
        public boolean wasMovedTo = false;

        public ModifyClass(long id, String path) {
            this.path = path;
            this.id = id;
        }

        /**
         * Equality and hash use the path alone, so a new instance for the same path finds the
         * stored entry in the set whatever its id or flags.
         */
        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ModifyClass) {
                return (this.path.equals(((ModifyClass) o).path));
            }
            return false;
        }
    }
}
