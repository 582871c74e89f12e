/*
 * Builds multipart/form-data request bodies in memory as byte arrays, using a fixed boundary
 * string that the caller's Content-Type header must declare. Each body has two parts: a "path"
 * text field, then a file part. One method streams a Bitmap in as JPEG, and the other copies a
 * file's raw bytes. The whole payload is held in memory before the array is returned.
 */
package core.primadesk.com.network;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class NetworkUtils {

    public static byte[] generatePostBodyForImageUpload(String aFileName, String aPath, Bitmap bitmap) throws UnsupportedEncodingException, IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write("--aBcD0EzYfd4f\r\n".getBytes("UTF-8"));

        // The blank line ends the part headers, and the trailing CRLF ends the value before the
        // next boundary.
        String pathText = "\r\n" + aPath + "\r\n";
        baos.write("Content-Disposition: form-data; name=\"path\"\r\n".getBytes("UTF-8"));
        baos.write(pathText.getBytes("UTF-8"));

        baos.write("--aBcD0EzYfd4f\r\n".getBytes("UTF-8"));

        String writeText = "Content-Disposition: form-data; name=\"file\"; filename=\"" + aFileName + "\"\r\n";
        baos.write(writeText.getBytes("UTF-8"));
        baos.write("Content-Type: image/jpg\r\n".getBytes("UTF-8"));
        baos.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("UTF-8"));

        // Quality 100 is the highest JPEG quality. The image bytes go directly into the same
        // stream, after the headers.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // A boundary followed by "--" closes the multipart body.
        String closeText = "\r\n--aBcD0EzYfd4f--\r\n";
        baos.write(closeText.getBytes("UTF-8"));

        return baos.toByteArray();
    }

    /**
     * Same layout as the image version, but the file field is named "UploadedFile" and has a
     * generic binary content type.
     */
    public static byte[] generatePostBodyForUpload(String aFileName, String aPath, File aFile) throws Throwable {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write("--aBcD0EzYfd4f\r\n".getBytes("UTF-8"));

        String pathText = "\r\n" + aPath + "\r\n";
        baos.write("Content-Disposition: form-data; name=\"path\"\r\n".getBytes("UTF-8"));
        baos.write(pathText.getBytes("UTF-8"));

        baos.write("--aBcD0EzYfd4f\r\n".getBytes("UTF-8"));

        String writeText = "Content-Disposition: form-data; name=\"UploadedFile\"; filename=\"" + aFileName + "\"\r\n";
        baos.write(writeText.getBytes("UTF-8"));
        baos.write("Content-Type: application/octet-stream\r\n".getBytes("UTF-8"));
        baos.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("UTF-8"));

        // The whole file is copied in 1024-byte chunks. The finally block closes the stream even
        // when a read fails, and the exception still reaches the caller.
        InputStream is = new FileInputStream(aFile);
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }

        String closeText = "\r\n--aBcD0EzYfd4f--\r\n";
        baos.write(closeText.getBytes("UTF-8"));

        return baos.toByteArray();
    }



}
