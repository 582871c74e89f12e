/*
 * Packs a document's name and full path with an access token and a fixed provider name into a
 * read-only value object; nothing can change it after construction.
 */
package core.primadesk.com.models;

public class ProductData {
    private String fileName;
    private String providerName;
    private String fileId;
    private String accessToken;

    /**
     * The full path, not a separate id, serves as fileId.
     */
    public ProductData(Document doc, String token) {
        fileName = doc.mName;
        providerName = "unifyle";
        fileId = doc.mFullPath;
        accessToken = token;
    }

    public String getFileName() {
        return fileName;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getFileId() {
        return fileId;
    }

    public String getAccessToken() {
        return accessToken;
    }

}
