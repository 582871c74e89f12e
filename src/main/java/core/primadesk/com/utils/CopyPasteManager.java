/*
 * Keeps one shared buffer of copied items behind a lazily created singleton; callers replace the
 * buffer in one call, read copies of it, and clear it or ask its size.
 */
package core.primadesk.com.utils;

import android.content.Context;

import java.util.ArrayList;

public class CopyPasteManager<T extends Context> {

    private static CopyPasteManager mCopyPasteManager;
    private ArrayList<T> documentsBuffer;

    private CopyPasteManager() {
        documentsBuffer = new ArrayList<>();
    }


    /**
     * Builds the instance on the first call only; later calls return the same object. It returns
     * the raw type, so the caller picks the element type by assignment.
     */
    public static CopyPasteManager getInstanceSharedManager() {
        if (mCopyPasteManager == null) {
            mCopyPasteManager = new CopyPasteManager();
            return mCopyPasteManager;
        } else
            return mCopyPasteManager;
    }

    public ArrayList<T> getCopiedDocuments() {
        // Returns a shallow copy, so callers can add to or remove from the list without changing
        // the buffer itself.
        return (ArrayList<T>) documentsBuffer.clone();

    }

    public void setCopiedDocuments(ArrayList<T> docs) {
        // Clears first, so the call replaces the buffer instead of appending to it; a null
        // argument leaves the buffer empty.
        documentsBuffer.clear();
        if (docs != null) {
            documentsBuffer.addAll(docs);
        }
    }

    public void deleteCopiedDocuments() {
        documentsBuffer.clear();
    }

    public int getCopiedDocumentsCount() {
        return documentsBuffer.size();
    }

    public boolean isEmpty() {
        return documentsBuffer.size() == 0;
    }


}
