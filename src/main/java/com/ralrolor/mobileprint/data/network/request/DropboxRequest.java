/*
 * Carries a path and six optional flags for Gson to serialize; which constructor built the object
 * decides whether the flags appear in the JSON at all.
 */
package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of Dropbox's files/list_folder (all arguments) and files/get_temporary_link (path only).
 * The flags are boxed so that the path-only form sends no flags: Dropbox rejects unknown fields.
 */
public class DropboxRequest {
    @SerializedName("path")
    @Expose
    private String path;

    @SerializedName("recursive")
    @Expose
    private Boolean recursive;

    @SerializedName("include_media_info")
    @Expose
    private Boolean includeMediaInfo;

    @SerializedName("include_deleted")
    @Expose
    private Boolean includeDeleted;

    @SerializedName("include_has_explicit_shared_members")
    @Expose
    private Boolean includeHasExplicitSharedMembers;

    @SerializedName("include_mounted_folders")
    @Expose
    private Boolean includeMountedFolders;

    @SerializedName("include_non_downloadable_files")
    @Expose
    private Boolean includeNonDownloadableFiles;

    /**
     * Leaves all six flags null, and Gson skips null fields unless serializeNulls is set, so the
     * JSON holds only "path".
     */
    public DropboxRequest(String path) {
        this.path = path;
    }

    /**
     * Boxes each boolean, so all six flags are sent, false values included, e.g. recursive false
     * becomes "recursive": false.
     */
    public DropboxRequest(String path, boolean recursive, boolean includeMediaInfo, boolean includeDeleted,
                          boolean includeHasExplicitSharedMembers, boolean includeMountedFolders,
                          boolean includeNonDownloadableFiles) {
        this.path = path;
        this.recursive = recursive;
        this.includeMediaInfo = includeMediaInfo;
        this.includeDeleted = includeDeleted;
        this.includeHasExplicitSharedMembers = includeHasExplicitSharedMembers;
        this.includeMountedFolders = includeMountedFolders;
        this.includeNonDownloadableFiles = includeNonDownloadableFiles;
    }
}
