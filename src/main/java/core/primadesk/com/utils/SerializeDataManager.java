/*
 * Saves lists of documents, accounts and providers as Java-serialized files in the app's private
 * files directory, with one fixed file name per list. Each public save or load method passes its
 * file name constant to saveObject or loadObject, and the exists checks build the same path to
 * tell whether a list has been written. Both helpers are synchronized on the shared instance, so a
 * save and a load made through it never interleave. Failures are printed and swallowed: a failed
 * save gives no signal, and a failed load returns null.
 */
package core.primadesk.com.utils;

import android.content.Context;
import android.util.Log;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SerializeDataManager {

    /**
     * The single shared instance, created on demand by getInstanceManager.
     */
    private static SerializeDataManager mSerializeManager;

    // keys and filenames
    private static final String USERS_RECENT_DOCUMENTS_LIST_FILE_NAME = "user_recent_documents_list_data";
    private static final String USERS_FAVORITE_DOCUMENTS_LIST_FILE_NAME = "user_FAVORITE_documents_list_data";
    private static final String USERS_ACCOUNTS_LIST_FILE_NAME = "user_accounts_list_data";
    private static final String DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME = "document_account_providers_list_data";
    private static final String ALL_PROVIDERS_LIST_FILE_NAME ="all_providers_list_data";


    /**
     * Creates the instance on the first call only; every later call returns the same object.
     */
    public static SerializeDataManager getInstanceManager() {
        if (mSerializeManager == null) {

            mSerializeManager = new SerializeDataManager();
            return mSerializeManager;
        } else
            return mSerializeManager;
    }

    //////////////////save and load methods docs ///////////////////////////////////

    public void saveRecentsDocuments(ArrayList<Document> docs) {
        saveObject(USERS_RECENT_DOCUMENTS_LIST_FILE_NAME, docs);
    }

    public ArrayList<Document> loadRecentDocuments() {
        // The cast checks only that the stored object is an ArrayList, because element types are
        // erased. A list with the wrong element type fails later, where an element is used. A null
        // from a missing or unreadable file is passed straight through.
        return (ArrayList<Document>) loadObject(USERS_RECENT_DOCUMENTS_LIST_FILE_NAME);
    }

    public void saveFavoriteDocuments(ArrayList<Document> docs) {
        saveObject(USERS_FAVORITE_DOCUMENTS_LIST_FILE_NAME, docs);
    }

    public ArrayList<Document> loadFavoriteDocuments() {
        return (ArrayList<Document>) loadObject(USERS_FAVORITE_DOCUMENTS_LIST_FILE_NAME);
    }

    ////////////////////save load users array or providers array//////////////////////////////////////////

    public void saveUsersAccounts(ArrayList<DocumentAccount> docs) {
        saveObject(USERS_ACCOUNTS_LIST_FILE_NAME, docs);
    }

    public ArrayList<DocumentAccount> loadUsersAccountsList() {
        return (ArrayList<DocumentAccount>) loadObject(USERS_ACCOUNTS_LIST_FILE_NAME);
    }

    //////////////////////////////////////////////////
    public void saveDocumentAccountsList(ArrayList<DocumentAccount> docs) {
        saveObject(DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME, docs);
    }

    public ArrayList<DocumentAccount> loadDocumentAccountsList() {
        return (ArrayList<DocumentAccount>) loadObject(DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME);
    }

    public boolean isDocumentAccountsListDataExists() {
        // Uses the same directory that openFileOutput writes into, getFilesDir plus the name, so
        // this is true once saveDocumentAccountsList has created the file.
        final File file = new File(PrimadeskCoreApplication.getAppContext().getFilesDir(), DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME);
        return file.exists();
    }

    ///////////////////////////////////////////////////

    public void saveProvidersList(ArrayList<Provider> docs) {
        saveObject(ALL_PROVIDERS_LIST_FILE_NAME, docs);
    }

    public ArrayList<Provider> loadProvidersList() {
        return (ArrayList<Provider>) loadObject(ALL_PROVIDERS_LIST_FILE_NAME);
    }

    /**
     * Reads the full provider file and keeps only entries of type DOCUMENT, in stored order. It
     * returns null, not an empty list, when the file cannot be read, and an empty list when the
     * file holds no document providers.
     */
    public ArrayList<Provider> loadDocumentProvidersList() {
        ArrayList<Provider> documentProvidersList = null;
        ArrayList<Provider> arrayList = (ArrayList<Provider>) loadObject(ALL_PROVIDERS_LIST_FILE_NAME);
        if (arrayList != null) {
            documentProvidersList = new ArrayList();
            for (Provider provider : arrayList) {
                if (provider.getType() == Provider.ProvirerType.DOCUMENT) {
                    documentProvidersList.add(provider);
                }
            }
        }

        return documentProvidersList;
    }

    public boolean isProvidersListDataExists() {
        final File file = new File(PrimadeskCoreApplication.getAppContext().getFilesDir(), ALL_PROVIDERS_LIST_FILE_NAME);
        return file.exists();
    }


///////////////////////private methods////////////////////////////////////////

    /**
     * this method deletes a serialized data file, retrying until the deletion succeeds
     *
     * @param fileName - file name to delete
     */


    private void deleteDataFile(final String fileName) {
        final File file = new File(PrimadeskCoreApplication.getAppContext().getFilesDir(), fileName);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (!isDelete) {
                deleteDataFile(fileName);
            }
        }
    }

    private synchronized void saveObject(final String fileName, final Object obj) {
        Log.e("", "");
        try {
            // MODE_PRIVATE truncates any existing file, so each save replaces the whole stored
            // list instead of appending to it.
            FileOutputStream fOut = PrimadeskCoreApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fOut);
                oos.writeObject(obj);
                // Closing the object stream flushes its buffered bytes into fOut; fOut is then
                // closed in the finally block even if writeObject throws.
                oos.close();
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
            // Any failure, such as an element that is not serializable, is only printed. The file
            // may be left truncated or partly written, and a later load of it then returns null.
            e.printStackTrace();
        }
    }

    /**
     * this method load data file
     *
     * @param fileName - file name to read
     * @return the deserialized object, or null if it could not be read
     */
    private synchronized Object loadObject(final String fileName) {
        // Stays null if openFileInput throws because the file is missing, or if the content is
        // corrupt or names a class that cannot be resolved; each of these cases is caught below.
        Object result = null;

        try {
            FileInputStream fIn = PrimadeskCoreApplication.getAppContext().openFileInput(fileName);
            try {
                ObjectInputStream is = new ObjectInputStream(fIn);
                result = is.readObject();
                is.close();
            } finally {
                fIn.close();
            }

        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        return result;
    }


}
