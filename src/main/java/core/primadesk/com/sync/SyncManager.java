/*
 * Pulls the favorites list from the server and reconciles it with the local PDFile records and
 * files in the favorites folder. syncFavorities starts a background thread that fetches the user's
 * document accounts. For each account with the matching provider id, it first refreshes the local
 * records, marking those whose file is gone as deleted, then fetches that account's documents and
 * merges the two lists. Merging pairs a record with a document when the document's favorite id
 * equals the record's id. It deletes unmatched local files, downloads unmatched documents and
 * passes each pair to validateFile. Results arrive through ResponseListener callbacks, so the
 * steps run asynchronously.
 */
package core.primadesk.com.sync;

import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.datebase.model.PDFile;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncManager {

    private static SyncManager syncFavoritiesManager;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static SyncManager getInstance() {
        if (syncFavoritiesManager == null) {
            syncFavoritiesManager = new SyncManager();
        }
        return syncFavoritiesManager;
    }

    /**
     * Returns at once. The whole sync runs on a new thread, so each call starts an independent
     * pass.
     */
    public void syncFavorities() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getUserAccountProviders();
            }
        }).start();

    }

    private void getUserAccountProviders() {
        PrimadeskNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>() {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> response) {
                // A null response, a null result list or a failed call ends the sync with no local
                // change.
                if (response != null && response.getResultObj() != null) {
                    if (response.isSucces()) {
                        for (DocumentAccount a : response.getResultObj()) {
                            // Only accounts whose unique provider id is 166 are synced, and each
                            // such account gets its own local read and merge.
                            if (a.getUniqueProviderId() == 166) {
                                getFavoritesDocs(a);
                            }
                        }

                    }
                }
            }
        });
    }

    private void getFavoritesDocs(final DocumentAccount documentAccount) {
        // Local records are read, and missing files marked deleted, before the server request is
        // sent, so the merge uses the local state from that moment.
        final List<PDFile> localFiles = getLocalFiles();

        PrimadeskNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(documentAccount, new ResponseListener<ArrayList<Document>>() {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                if (response != null && response.getResultObj() != null) {
                    if (response.isSucces()) {
                        mergeFiles(localFiles, response.getResultObj());
                    }
                }
            }
        });
    }

    /**
     * Returns null when there are no records. Otherwise every record whose local file no longer
     * exists is saved as deleted, and the list is read again so the returned records carry those
     * marks.
     */
    private List<PDFile> getLocalFiles() {
        List<PDFile> pdFilesList = PDFileDao.getInstance().queryForAll();
        if (pdFilesList != null && pdFilesList.size() > 0) {
            for (PDFile file : pdFilesList) {
                File f = new File(file.getLocalPath());
                if (!f.exists()) {
                    file.setWasDeleted(true);
                    PDFileDao.getInstance().save(file);
                }
            }
            pdFilesList = PDFileDao.getInstance().queryForAll();
            return pdFilesList;

        } else {
            return null;
        }
    }

    private void downloadDocument(final Document document) {
        Utils.writeToLogFile("SyncManager", "downloadDocument Name = " + document.getName() + " path = " + document.getFullPath());
        PrimadeskNetworkManager.getInstanceSharedManager().downloadFavoriteDocument(document,
                PrimadeskNetworkManager.FAVORIATES_DOCUMENT_FOLDER,
                new ResponseListener() {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        Utils.writeToLogFile("SyncManager", "downloadDocument onResponse = " + response.isSucces() + " response.getResultObj = " + response.getResultObj());
                        if (response.getResultObj() != null) {
                            if (response.isSucces()) {
                                try {
                                    // The response string is taken as the stored path. An existing
                                    // record at that path is updated; otherwise a new record is
                                    // built from the document.
                                    String serverPath = response.getResponseString();
                                    PDFile temp = PDFileDao.getInstance().getPDFileByPath(serverPath);
                                    if (temp == null) {
                                        temp = new PDFile(document, serverPath);
                                    }
                                    PDFileDao.getInstance().createOrUpdate(temp);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

    }

    private void uploadDocument(final PDFile file) {
        Utils.writeToLogFile("SyncManager", "uploadDocument Name = " + file.getName() + " path = " + file.getPath());
        // The remote target is the record's path with its last three characters removed, so a
        // 12-character path keeps its first 9.
        String remoteFile = file.getPath().substring(0, file.getPath().length() - 3);
        PrimadeskNetworkManager.getInstanceSharedManager().uploadFavoriteDocument(file.getLocalPath(), remoteFile,
                new ResponseListener() {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        if (response != null) {
                            if (response.isSucces()) {
                                Utils.writeToLogFile("SyncManager", "upload file " + response.isSucces());
                                // For the file info lookup the first three characters are dropped
                                // as well, so a 12-character path keeps characters 3 to 8.
                                String temp = file.getPath().substring((3), file.getPath().length() - 3);
                                PrimadeskNetworkManager.getInstanceSharedManager().getFileInfo(temp, new ResponseListener() {
                                    @Override
                                    public void onResponse(NetworkManager.NetworkResult response) {
                                        if (response != null) {
                                            if (response.isSucces()) {
                                                Document serverDoc = (Document) response.getResultObj();
                                                if (serverDoc != null) {
                                                    Utils.writeToLogFile("SyncManager", "getFileInfo updateDate = " + serverDoc.getDateString());
                                                    // Both dates come from the same server string, so
                                                    // the next validateFile sees no local change as long
                                                    // as both sides parse to the same time.
                                                    file.setUpdatedDate(serverDoc.getDateString());
                                                    file.setUpdatedLocalDate(serverDoc.getDateString());
                                                    PDFileDao.getInstance().save(file);
                                                }
                                            }

                                        }
                                    }
                                });
                            }
                        }

                    }
                });
    }

    /**
     * Removes the record first, then the file. The result is File.delete's, which is false for
     * example when the file is already gone; callers ignore it.
     */
    private boolean deleteLocalFile(PDFile p) {
        Utils.writeToLogFile("SyncManager", "deleteLocalFile:" + p.getName());
        PDFileDao.getInstance().delete(p);
        File f = new File(p.getLocalPath());
        return f.delete();
    }

    private void mergeFiles(List<PDFile> local, List<Document> server) {
        // Null lists count as size zero here for the log only; the branches below test for null
        // themselves.
        int localFilesSize = (local == null ? 0 : local.size());
        int serverFilesSize = (server == null ? 0 : server.size());
        Utils.writeToLogFile("SyncManager", "mergeFiles localFilesSize = " + localFilesSize + " serverFilesSize = " + serverFilesSize);
        // With no local records, every server document is downloaded. With a null server list,
        // nothing is done at all.
        if (local == null && server != null || (local != null && local.size() == 0 && server != null)) {//NONE LOCAL FILES
            for (Document d : server) {
                downloadDocument(d);
            }
        } else if (server != null) {
            // The larger list drives the walk that validates matched pairs; one more pass over the
            // smaller list deletes local records with no server match (before any download) or
            // downloads server documents with no local match.
            if (server.size() >= local.size()) {
                // Example: local ids {1, 2} and server favorite ids {2, 3, 4}. Record 1 is deleted
                // here, document 2 is validated against record 2, and documents 3 and 4 are
                // downloaded.
                for (PDFile p : local) {
                    boolean findInServer = false;
                    for (Document d : server) {
                        findInServer |= d.getFavoriteId() == p.getId();
                    }
                    if (!findInServer) { //DELETE FILE FROM PHONE
                        deleteLocalFile(p);
                    }
                }
                for (Document d : server) {
                    boolean findInLocal = false;

                    for (PDFile p : local) {
                        if (d.getFavoriteId() == p.getId()) { //FILE IN SERVER AND IN PHONE
                            findInLocal = true;
                            validateFile(d, p); //CHECK FOR UPDATES;
                            break;
                        }

                    }
                    if (!findInLocal) { //ADD FILE FROM SERVER TO PHONE
                        downloadDocument(d);
                    }
                }
            } else if (server.size() < local.size()) {
                // Example: local ids {1, 2, 3} and server ids {3}. Record 3 is validated, records
                // 1 and 2 are deleted, and nothing is downloaded.
                for (PDFile p : local) {
                    boolean findInServer = false;
                    for (Document d : server) {
                        if (d.getFavoriteId() == p.getId()) { //FILE IN SERVER AND IN PHONE
                            findInServer = true;
                            validateFile(d, p);
                            break;
                        }
                    }
                    if (!findInServer) { //DELETE FILE FROM PHONE
                        deleteLocalFile(p);
                    }
                }
                for (Document d : server) {
                    boolean findInLocal = false;
                    for (PDFile p : local) {
                        findInLocal |= d.getFavoriteId() == p.getId();
                    }
                    if (!findInLocal) { //ADD FILE FROM SERVER TO PHONE
                        downloadDocument(d);
                    }
                }
            }
        }
    }

    private void validateFile(Document serverdoc, PDFile localfile) {
        // Both times are compared as epoch milliseconds. The local side is the record's stored
        // local date, not the file's modification time.
        long serverDocTime = (serverdoc.getFullDate()).getTime();
        long localFileTime = Utils.getFullDate(localfile.getUpdatedLocalDate()).getTime();
        Utils.writeToLogFile("SyncManager", "serverdoc: " + serverdoc.getFullPath() + " date: " + (new Date(localFileTime)).toString() + "\n" +
                " localfile: " + localfile.getPath());
        // A record marked deleted asks the server to delete the document at the record's path. The
        // local record is dropped only after the server reports success; otherwise it stays marked
        // and is handled again on the next sync while the server still lists it.
        if (localfile.wasDeleted()) {
            Document docForDelete = new Document(localfile.getPath());
            ArrayList<Document> docs = new ArrayList<>();
            docs.add(docForDelete);
            PrimadeskNetworkManager.getInstanceSharedManager().deleteDocuments(docs, new ResponseListener<ArrayList<Document>>() {
                @Override
                public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                    if(response.isSucces()){
                        deleteLocalFile(localfile);
                    }
                }
            });
        } else if (serverdoc.getFullPath().equals(localfile.getPath())) {
            // Example: local 10:05 against server 10:00 uploads the local file. Local 10:00
            // against server 10:05 replaces it with a fresh download. Equal times do nothing.
            if (localFileTime > serverDocTime) { // FILE WAS CHANGED UPLOAD TO SERVER
                uploadDocument(localfile);
            } else if (localFileTime < serverDocTime) { //FILE WAS CHANGED DOWNLOAD FROM SERVER
                deleteLocalFile(localfile);
                downloadDocument(serverdoc);
            }
        } else { // PATH DIFFERS FROM SERVER
            deleteLocalFile(localfile);
            downloadDocument(serverdoc);
        }
    }
}
