/*
 * Holds one photo entry parsed from a JSON object, or an empty one whose string fields are all "",
 * so getters return "" rather than null unless a setter stores null. The JSON constructor copies
 * the thumbnail, photo URL, album and name fields and derives a relative path from the full path.
 * An entry counts as an album when its album name is non-empty.
 */
package core.primadesk.com.models;

import org.json.JSONObject;

public class Photo extends Content {
    private String m_thumbnail;
    private String m_photoURL;
    private String m_albumName;
    private String m_albumId;
    private String m_path;
    private String m_fullPath;
    private String m_photoName;

    public Photo() {
        m_thumbnail = "";
        m_photoURL = "";
        m_albumName = "";
        m_albumId = "";
        m_path = "";
        m_fullPath = "";
        m_photoName = "";
        mType = 1;
    }

    /**
     * Missing keys come back as "" from optString, so every field ends up non-null. The type code
     * is set to 1, the same value the no-argument constructor uses.
     */
    public Photo(JSONObject obj) {
        m_albumId = "";
        m_thumbnail = obj.optString("thumbnail");
        m_photoURL = obj.optString("photoURL");
        m_albumId = obj.optString("albumId");
        m_fullPath = obj.optString("path");
        // Worked example: "u/7/photos/a.jpg" gives pos 3, and 3 + 7 = 10, so m_path becomes
        // "/a.jpg". A full path without "/photos/" leaves m_path as "".
        int pos = m_fullPath.lastIndexOf("/photos/");
        // the relative path keeps the slash that follows "/photos"
        if ((pos >= 0) && (pos+"/photos".length() < m_fullPath.length())) {
            m_path = m_fullPath.substring(pos+"/photos".length());
        } else {
            m_path = "";
        }
        m_albumName = obj.optString("albumName");
        m_photoName = obj.optString("photoName");
        mType = 1;
    }

    public String getFullPath() {
        return m_fullPath;
    }

    public String getAlbumId() {
        return m_albumId;
    }

    public void setAlbumId(String id) {
        m_albumId = id;
    }

    public void setFullPath(String fullPath) {
        m_fullPath = fullPath;
    }

    /**
     * This depends on m_albumName never being null, which both constructors guarantee.
     */
    public boolean isAlbum() {
        return m_albumName.length() > 0;
    }

    public String getThumbnail() {
        return m_thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        m_thumbnail = thumbnail;
    }

    public String getPhotoURL() {
        return m_photoURL;
    }

    public void setPhotoURL(String photoURL) {
        m_photoURL = photoURL;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public String getPhotoName() {
        return m_photoName;
    }

    public void setPhotoName(String photoName) {
        m_photoName = photoName;
    }

    public String getAlbumName() {
        return m_albumName;
    }

    public void setAlbumName(String albumName) {
        m_albumName = albumName;
    }
}
