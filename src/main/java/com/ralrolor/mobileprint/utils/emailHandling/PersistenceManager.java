/*
 * Saves and loads one object per class in the app's private file storage. Both methods build the
 * same file name from the class's simple name plus "_conf_file", so what persistData writes for a
 * class, retrieveData reads back for that class. Bytes pass through SerializationHelper, and
 * errors are logged rather than thrown.
 */
package com.ralrolor.mobileprint.utils.emailHandling;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralrolor.eprint.ppl.client.core.serialization.SerializationHelper;
import com.ralrolor.eprint.ppl.client.util.Constants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class PersistenceManager 
{
	private Context context;
	
	public PersistenceManager(Context context)
	{
		super();
		this.context = context;
	}
	
	public <T> void persistData(Class<? extends T> clazz, T t)
	{
		String name = clazz.getName();
    	// Takes the text after the last dot, so "a.b.Settings" gives "Settings_conf_file"; with no
    	// dot, lastIndexOf returns -1 and the whole name is kept.
    	String fileName = name.substring(name.lastIndexOf('.') + 1) + "_conf_file";
		// A null value writes nothing and leaves any earlier file in place.
		if (!TextUtils.isEmpty(fileName) && t != null)
		{
			FileOutputStream outputStream = null;
			try 
			{
				// MODE_PRIVATE replaces any existing contents of the file.
				outputStream = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
				byte[] data = SerializationHelper.Serialize(t);
				outputStream.write(data);
			} 
			catch (Exception e) 
			{
				Log.e(Constants.LOG_TAG, "Error on file handler. ex:" + e.getMessage());
			}
			finally
			{
				if (outputStream != null)
				{
					try 
					{
						outputStream.close();						
					} 
					catch (IOException e) 
					{
						Log.e(Constants.LOG_TAG, "Error closing stream. ex:" + e.getMessage());
					}
				}
			}
		}
	}
	
	public <T> T retrieveData(Class<? extends T> clazz)
	{
		// Stays null when the file is missing or reading or deserializing fails, so callers must
		// handle null.
		T t = null;
		String name = clazz.getName();
		Log.d(Constants.LOG_TAG, "PersistenceManager retrieveData class name = " + name);
    	String fileName = name.substring(name.lastIndexOf('.') + 1) + "_conf_file";
    	Log.d(Constants.LOG_TAG, "PersistenceManager retrieveData file name = " + fileName);
    	FileInputStream inputStream = null;
    	try 
    	{
    		inputStream = this.context.openFileInput(fileName);
    		if (inputStream != null)
    		{
    			int bytesCount = 0;
    			byte[] buffer = new byte[1024];
    			ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024);
    			// Reads in 1024-byte chunks into a growing buffer until the end of the stream.
    			while((bytesCount = inputStream.read(buffer)) != -1)
    			{
    				byteArrayBuffer.append(buffer, 0, bytesCount);
    			}
    			t = SerializationHelper.Deserialize(clazz, byteArrayBuffer.toByteArray());
    		}
		} 
		catch (FileNotFoundException e) 
		{
			 // A missing file is expected before the first save, so it is logged only at debug
			 // level.
			 Log.d(Constants.LOG_TAG, "File" + fileName + "not found. Returning null. " + e.getMessage());
		}
		catch (Exception e) 
		{
			Log.e(Constants.LOG_TAG, "Error reading file. ex:" + e.getMessage());
		}
		finally
		{
			if (inputStream != null)
			{
				try 
				{
					inputStream.close();
				} 
				catch (IOException e) 
				{
					Log.e(Constants.LOG_TAG, "Error closing file. ex:" + e.getMessage());
				}
			}
		}
    	return t;
	}
}
