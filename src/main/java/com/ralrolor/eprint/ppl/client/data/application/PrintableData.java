package com.ralrolor.eprint.ppl.client.data.application;

import android.graphics.Bitmap;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

import core.primadesk.com.models.ProductData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Class used to keep an item that should be printed (File) and some relevant data
 * related to that item
 *
 */
public class PrintableData
{
    private File file;

    private String contentType;

    private String providerName;
    private String fileId;
    private String accessToken;

    private boolean print;

    private Bitmap thumbnail;

    private boolean renderedOnServer;

    private boolean deleteAfterPrint;

    private boolean hasAlternativeFileForEnterprise;

    private File alternativeFileForEnterprise;

    public void setHasAlternativeFileForEnterprise(boolean hasAlternativeFileForEnterprise)
    {
        this.hasAlternativeFileForEnterprise = hasAlternativeFileForEnterprise;
    }

    public boolean hasAlternativeFileForEnterprise()
    {
        return hasAlternativeFileForEnterprise;
    }

    public void setAlternativeFileForEnterprise(File alternativeFileForEnterprise)
    {
        this.alternativeFileForEnterprise = alternativeFileForEnterprise;
    }

    public File getAlternativeFileForEnterprise()
    {
        return alternativeFileForEnterprise;
    }

    /**
     * Constructor
     * @param file the file that represents the item to be printed
     */
    public PrintableData(File file, String contentType)
    {
        // this(file) has already run init(); this second call only repeats print = true and a null
        // thumbnail.
        this(file);
        this.contentType = contentType;
        init();
    }

    /**
     * Constructor
     * @param file the file that represents the item to be printed
     */
    public PrintableData(File file)
    {
        this.file = file;
        init();
    }

    /**
     * Does not call init(), so print stays false and thumbnail stays null. contentType is never
     * set on this path.
     */
    public PrintableData(ProductData data)
    {
        this.file = new File(data.getFileName());
        this.providerName = data.getProviderName();
        this.fileId = data.getFileId();
        this.accessToken = data.getAccessToken();
    }

    /**
     * Initialize the internal data. Private
     */
    private void init()
    {
        setPrint(true);
        setThumbnail(null);
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * Returns the size of the file
     * @return the size in bytes
     */
    public long getSize()
    {
        // File.length() returns 0 for a missing file, so 0 does not prove the document is empty.
        return file.length();
    }

    /**
     * Returns an inputStream type for the file
     * @return the stream corresponding to the file
     */
    public InputStream getStream()
    {
        // Returns null when the file cannot be opened. A non-null stream belongs to the caller,
        // who must close it.
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            Log.e(Constants.LOG_TAG, "PrintableData::getStream - Not able to create file stream. " + e.getMessage());
        }
        return is;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public String getFileId()
    {
        return fileId;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    /**
     * Gets the file
     * @return  the file corresponding to the printable data
     */
    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    /**
     * Gets the file's name
     * @return  the name of the file corresponding to the printable data
     */
    public String getName()
    {
        return file.getName();
    }

    /**
     * Gets the file's path
     * @return  the path of the file corresponding to the printable data
     */
    public String getPath()
    {
        return file.getPath();
    }

    public void setRenderedOnServer(boolean renderedOnServer)
    {
        this.renderedOnServer = renderedOnServer;
    }

    public boolean isRenderedOnServer()
    {
        return renderedOnServer;
    }

    public void setDeleteAfterPrint(boolean deleteAfterPrint)
    {
        this.deleteAfterPrint = deleteAfterPrint;
    }

    public boolean isDeleteAfterPrint()
    {
        return deleteAfterPrint;
    }

    public boolean isPrint()
    {
        return print;
    }

    public void setPrint(boolean print)
    {
        this.print = print;
    }

    public Bitmap getThumbnail()
    {
        return thumbnail;
    }

    public void genThumbnail()
    {
        // A thumbnail is made once and then cached. Only image extensions get one, so other files
        // keep a null thumbnail. setThumbnail(null) makes the next call rebuild it.
        if (thumbnail == null)
        {
            // create the thumbnail
            String ext = Util.getExtension(file.getAbsolutePath());
            if (Util.isImageExtension(ext))
            {
                thumbnail = FileSystemTools.getRescaledImage(file.getAbsolutePath(), 96, 96);
            }        
        }
    }

    public void setThumbnail(Bitmap thumbnail)
    {
        this.thumbnail = thumbnail;
    }
}
