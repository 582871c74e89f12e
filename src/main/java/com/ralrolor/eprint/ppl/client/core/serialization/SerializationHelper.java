package com.ralrolor.eprint.ppl.client.core.serialization;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Both methods are static synchronized, so every call shares the class lock and they run one at a
 * time.
 */
public class SerializationHelper
{
    //-------------------------------------------------------------------------
    /**
     * Constructs an instance of the desired class with the content of the byte array
     *
     * @param instance the desired class
     * @param stream a byte array
     * @return an Object representing the desired class
     */
    //-------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public synchronized static <T> T Deserialize(Class<? extends T> instance, byte[] stream)
    {
        // A reply without a body, or one that could not be read whole, gives no object.
        if (stream == null)
        {
            return null;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(stream);
        Serializer s = new Persister();
        T result = null;

        try
        {
            // Any parse or mapping failure is logged and swallowed, so a null result means the
            // bytes could not be read.
            result = (T) s.read(instance, is);
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, "SerializationHelper::Deserialize " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    //-------------------------------------------------------------------------
    /**
     * Converts the content of the provided Object to a byte[]
     *
     * @param instance  a Serializable
     * @return the byte array representing the instance
     */
    //-------------------------------------------------------------------------
    public synchronized static <T> byte[] Serialize(T instance)
    {
        Serializer s = new Persister();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os);

        try
        {
            s.write(instance, writer);
            // Closing the writer flushes its buffered characters into os; without it the array can
            // come back empty or cut short. The text is encoded in the platform default charset.
            writer.close();
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, "SerializationHelper::Serialize " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return os.toByteArray();
    }
}
