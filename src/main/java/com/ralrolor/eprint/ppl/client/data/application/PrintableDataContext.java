/*
 * Holds the documents chosen for one print job and exposes them as file lists. Each instance gets
 * its id from MultipartUtil.generateBoundary() when it is built. Callers read the files through
 * getFiles or getPrintFiles and describe the selection with getSelectedExtensions. They then call
 * clear, which deletes flagged files from disk before emptying the list.
 */
package com.ralrolor.eprint.ppl.client.data.application;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.MultipartUtil;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PrintableDataContext
{
	private String					id						= MultipartUtil.generateBoundary();
	private List<PrintableData>		printableDataList       = new ArrayList<>();

	public String getId()
	{
		return id;
	}

	/**
	 * Collects every non-null file from the list and skips entries whose getFile returns null. An
	 * empty or null list yields an empty Vector rather than null.
	 */
	public Vector<File> getFiles()
	{
		Vector<File> files = new Vector<File>();
		if (this.printableDataList != null && this.printableDataList.size() > 0)
		{
			Iterator<PrintableData> it = this.printableDataList.iterator();
			while (it.hasNext())
			{
				PrintableData printableData = it.next();
				File file = printableData.getFile();
				if (file != null)
				{
					files.add(file);
				}
			}
		}
		else
		{
			Log.d(Constants.LOG_TAG, "PrintableDataContext::getFiles null");
		}
		return files;
	}

	/**
	 * Same walk as getFiles, but an entry is also skipped when its isPrint is false.
	 */
	public Vector<File> getPrintFiles()
	{
		Vector<File> files = new Vector<File>();
		if (this.printableDataList != null && this.printableDataList.size() > 0)
		{
			Iterator<PrintableData> it = this.printableDataList.iterator();
			while (it.hasNext())
			{
				PrintableData printableData = it.next();
				File file = printableData.getFile();
				if (file != null && printableData.isPrint())
				{
					files.add(file);
				}
			}
		}
		else
		{
			Log.d(Constants.LOG_TAG, "PrintableDataContext::getFiles null");
		}
		return files;
	}

	public List<PrintableData> getPrintableDataList()
	{
		// setPrintableDataList can leave the field null, so a fresh list is created here and
		// callers always get a list they can add to.
		if(printableDataList == null)
			printableDataList = new ArrayList<>();
		return this.printableDataList;
	}

	public void setPrintableDataList(List<PrintableData> printableDataList)
	{
		this.printableDataList = printableDataList;
	}

	public void clear()
	{
		// The loop condition goes through getPrintableDataList, so a null list is replaced before
		// printableDataList.get(i) is reached.
		for(int i = 0; i < getPrintableDataList().size(); i++)
		{
			if(printableDataList.get(i).isDeleteAfterPrint())
			{
				String path = printableDataList.get(i).getPath();

				if(path != null)
				{
					try
					{
						File file = new File(path);
						// The result of deleting the main path is only logged. The alternative
						// enterprise file is deleted next whether or not this delete succeeded.
						boolean deletable = file.delete();
						file = printableDataList.get(i).getAlternativeFileForEnterprise();
						if(file != null && file.exists())
						{
							file.delete();
						}

						Log.d(Constants.LOG_TAG, "JobProcessorService::run - Trying to delete printed file. Path: " + path + " Result: " + deletable);
					}
					catch(Exception ex)
					{
						Log.e(Constants.LOG_TAG, "PrintableDataList::create - Could not remove file "+ " " + path + " ex: " + ex.getMessage());
					}
				}
			}
		}

		// Every entry is dropped, including those whose files were kept or could not be deleted.
		this.printableDataList.clear();
	}

	public String getSelectedExtensions()
	{
		StringBuilder returnValue   = new StringBuilder();
		String        path;
		String        extension;

		for(int i = 0; i < printableDataList.size(); i++)
		{
			if(printableDataList.get(i) != null)
			{
				path = printableDataList.get(i).getPath();
				Log.d(Constants.LOG_TAG, "::extensions::" + path);

				// Example: "/docs/Report.PDF" adds ".PDF,". The extension keeps its original case
				// and each one is followed by a comma, so a non-empty result ends in a comma.
				// Paths with no dot add nothing.
				if (path != null && !path.isEmpty() && path.toLowerCase().lastIndexOf(".") >= 0)
				{
					extension = path.substring(path.toLowerCase().lastIndexOf("."));
					Log.d(Constants.LOG_TAG, "::extensions::" + path);

					returnValue.append(extension);
					returnValue.append(",");
				}
			}
		}

		return returnValue.toString();
	}
}
