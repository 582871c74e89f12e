package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import core.primadesk.com.models.Document;

/**
 * Names a file held by a cloud provider account, for the portal to fetch and queue for printing.
 */
public class UploadFileFromProviderRequest {
    @SerializedName("provider")
    @Expose
    private String provider;

    @SerializedName("account")
    @Expose
    private String account;

    @SerializedName("fileId")
    @Expose
    private String fileId;

    @SerializedName("fileName")
    @Expose
    private String fileName;

    @SerializedName("path")
    @Expose
    private String path;

    public UploadFileFromProviderRequest(Document document) {
        this.provider = document.getProvider();
        this.account = document.getAccount();
        this.fileId = document.getId();
        this.fileName = document.getName();
        this.path = document.getFullPath();
    }
}
