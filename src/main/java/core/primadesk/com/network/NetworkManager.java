/*
 * Sends HTTP requests and file downloads for a signed-in session and wraps each outcome in a
 * NetworkResult with a response code, body text, error message and optional result object. Each
 * request method encodes the URL, opens the connection, attaches a Cookie header built from the
 * given CookieManager, then reads the body on a 2xx code or the error body otherwise. The
 * process-wide Authenticator and CookieHandler defaults are replaced whenever credentials or a
 * cookie manager are passed, and they stay set after the call returns. On a 401, or when the
 * connection reports a missing authentication challenge, sendRequest, downloadFile and
 * downloadFavoriteFile ask the subclass to sign in again and repeat the call once. The retry goes
 * through a shared flag, so a request made during sign-in or during the retry is not retried
 * itself.
 */
package core.primadesk.com.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.R;
import core.primadesk.com.models.Document;
import core.primadesk.com.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the sign-in step and the cookie store for retried calls; because the request
 * methods are synchronized on the instance, each manager runs one request at a time, and a retry
 * made from inside a request re-enters the same lock on the same thread.
 */
public abstract class NetworkManager extends HandlerThread {

    /**
     * Verb names passed as requestType and handed unchanged to HttpURLConnection.setRequestMethod.
     */
    protected static final String GET_REQUEST    = "GET";
    protected static final String PUT_REQUEST    = "PUT";
    protected static final String POST_REQUEST   = "POST";
    protected static final String DELETE_REQUEST = "DELETE";

    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    private static final String HTTPS_PROTOCOL_PREFIX = "https://";

    /**
     * Read and written only in retryAfterReLogin, which is called only from synchronized request
     * methods, so the instance lock guards it.
     */
    private boolean retryingAfterReLogin = false;

    /**
     * Non-static inner class, so a result can only be created through an enclosing manager; the
     * request methods use it as a raw type and put whatever object they produce into resultObj.
     */
    public class NetworkResult<T> {
        /**
         * Local codes are negative so they cannot clash with real HTTP status codes once stored in
         * responseCode; of these only SSL_ERROR is set by the methods shown.
         */
        public static final int JSON_PARSE_ERROR         = -100;
        public static final int FACEBOOK_LOGIN_ERROR     = -200;
        public static final int PASSWORD_RECOVERY_ERROR  = -300;
        public static final int LOCAL_FILE_ERROR         = -400;
        public static final int SSL_ERROR                = -500;

        private boolean isSucces       = false;
        /**
         * Stays -1 when no response code was read, for example when the URL is malformed or the
         * connection fails before a reply.
         */
        private int responseCode       = -1;
        /**
         * Holds the body only for 2xx replies, a 307 in sendRequestWithoutRelogin, or the saved
         * file path after a download; error bodies go to errorMessage instead.
         */
        private String responseString  = "";
        private String errorMessage    = "";
        private T      resultObj       = null;


        public NetworkResult() {

        }

        public boolean isSucces() {
            return isSucces;
        }

        public void setSucces(boolean succes) {
            isSucces = succes;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseString() {
            return responseString;
        }

        public void setResponseString(String responseString) {
            this.responseString = responseString;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public T getResultObj() {
            return resultObj;
        }

        public void setResultObj(T resultObj) {
            this.resultObj = resultObj;
        }
    }


    /**
     * The name is passed to HandlerThread and becomes the thread's name.
     */
    public NetworkManager(String name) {
        super(name);
    }



    /**
     * Must return true only when a new session was set up; a false result makes the caller give up
     * and report the original failure.
     */
    protected abstract boolean reLogin();
    /**
     * Returns the cookie manager used for the repeated request; it is called inside the retry
     * lambda, so it runs after reLogin has finished.
     */
    protected abstract CookieManager updateCookieManager(final CookieManager cookieManager);

    /** A request to send once more after signing in again. */
    private interface Retry<R> {
        R send();
    }

    /**
     * Signs in again and sends the request once more. Requests sent while signing in or while
     * retrying are not retried themselves, so a server that keeps refusing the session ends the
     * retries. Returns null when no retry was sent.
     */
    private <R> R retryAfterReLogin(Retry<R> retry) {
        if(retryingAfterReLogin) {
            return null;
        }
        retryingAfterReLogin = true;
        try {
            // reLogin runs while the flag is set, so requests it sends are not retried.
            return reLogin() ? retry.send() : null;
        } finally {
            // Reset in finally so an exception from reLogin or the retry does not leave retries
            // switched off for later requests.
            retryingAfterReLogin = false;
        }
    }


    public boolean isConnected() {
        try {
            final ConnectivityManager conMgr = (ConnectivityManager) PrimadeskCoreApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            final android.net.NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // All three checks must pass; a null active network, as when the device has no
            // connection, falls through to false.
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                return true;
            }
        } catch (final Exception e) {
            Log.e("Connectivity Exception", e.getMessage());
        }

        return false;
    }

    /**
     * Both methods only delegate to TrustManagerManipulator and keep no state here.
     */
    public void allowSSL() {
        TrustManagerManipulator.allowAllSSL();
    }

    public void disallowSSL() {
        TrustManagerManipulator.dissAllowSSL();
    }

    // network utility functions
    protected synchronized NetworkResult sendRequest(final String urlString,
                                                     final String requestType,
                                                     final ArrayList<Pair<String, String>> requestProperties,
                                                     final byte[] postData,
                                                     final boolean sslAlwaysTrusted,
                                                     final Pair<String, String> credentials,
                                                     CookieManager cookieManager) {
        // Sends one request and returns its result, retrying once after signing in again on a 401
        // or a missing-challenge IOException; the body is returned only for 200 to 206, and
        // postData decides whether a body is written.
        HttpURLConnection urlConnection = null;

        final NetworkResult result = new NetworkResult();

        // This only runs when sslAlwaysTrusted is true; nothing here restores the previous setting
        // after the request.
        if (sslAlwaysTrusted) {
            TrustManagerManipulator.allowAllSSL();
        }

        // Authenticator.setDefault is JVM-wide, so these credentials stay in use for later
        // requests that pass null credentials.
        if(credentials != null) {
            Authenticator.setDefault (new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(credentials.first, credentials.second.toCharArray());
                }
            });
        }

        // Also replaces the JVM-wide cookie handler, which stays set after this call.
        if(cookieManager != null) {
            CookieHandler.setDefault(cookieManager);
        }
        try {
            // MalformedURLException from this constructor is caught separately below; the encoding
            // uses ALLOWED_URI_CHARS, so characters outside it are percent-encoded first.
            final URL url = new URL(Uri.encode(urlString, ALLOWED_URI_CHARS));

            urlConnection = urlString.startsWith(HTTPS_PROTOCOL_PREFIX)
                    ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();


            // Output is enabled only when there is a body; a GET with postData would still be
            // switched to output mode by this.
            if (postData != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
            }


            urlConnection.setRequestMethod(requestType);
            // Connect and read timeouts are 30 seconds each; a timeout surfaces as an IOException
            // in the catch below.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx code reaches the failure branch as it is.
            urlConnection.setInstanceFollowRedirects(false);

            if (requestProperties != null) {
                for (Pair<String, String> header : requestProperties) {
                    // User-Agent is set so it replaces any existing value; every other header is
                    // added, so a repeated name is sent more than once.
                    if("User-Agent".equals(header.first)){
                        urlConnection.setRequestProperty(header.first, header.second);
                    }
                    else {
                        urlConnection.addRequestProperty(header.first, header.second);
                    }
                }
            }

            // The header is built by hand as "name=value;" per cookie, so two cookies a=1 and b=2
            // give "a=1;b=2;", and setRequestProperty replaces any Cookie header from
            // requestProperties.
            if(cookieManager != null) {
                String cookies = "";
                for(HttpCookie value : cookieManager.getCookieStore().getCookies()) {
                    cookies += ""+value.getName() + "=" + value.getValue() + ";";
                }
                urlConnection.setRequestProperty("Cookie", cookies);
            }
            // The body is written after connect, which getOutputStream allows on the open
            // connection.
            urlConnection.connect();

            if (postData != null) {
                final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData);
                out.flush();
                out.close();
            }


            // getResponseCode reads the status line; for 4xx and 5xx the body must then come from
            // getErrorStream, not getInputStream.
            final int responseCode = urlConnection.getResponseCode();
            result.setResponseCode(responseCode);

            // Only 200 to 206 count as a reply with a body; 3xx and every error code go to the
            // failure branch.
            if (responseCode >= 200 && responseCode <= 206) {
                BufferedReader responseReader =
                        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                StringBuilder responseBuilder = new StringBuilder();

                // Each line gets "\n" back, so "\r\n" endings become "\n" and the text always ends
                // with a newline when not empty.
                while ((line = responseReader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }
                responseReader.close();

                final String responseString = responseBuilder.toString();
                result.setResponseString(responseString);

                // A 2xx reply is still a failure when the body holds the exact text
                // "success":false with no space; "success": false with a space is treated as
                // success.
                if (responseString.contains("\"success\":false")) {
                    result.setErrorMessage(parseError(responseString));
                    result.setSucces(false);
                } else {
                    result.setSucces(true);
                }
            }
            /* failure case*/
            else {
                if(responseCode == 401) {
                    // On success the retried result replaces this one; the connection here is
                    // still disconnected by the finally block.
                    NetworkResult retried = retryAfterReLogin(() -> sendRequest(urlString, requestType, requestProperties, postData, sslAlwaysTrusted, credentials, updateCookieManager(cookieManager)));
                    if(retried != null) {
                        return retried;
                    }
                }

                // Reached for non-2xx codes and for a 401 whose retry returned null;
                // getErrorStream can be null when the server sent no error body.
                InputStream errorStream = urlConnection.getErrorStream();

                if (errorStream != null) {

                    BufferedReader responseReader =
                            new BufferedReader(new InputStreamReader(errorStream));

                    String line;
                    StringBuilder responseBuilder = new StringBuilder();

                    while ((line = responseReader.readLine()) != null) {
                        responseBuilder.append(line).append("\n");
                    }

                    responseReader.close();

                    final String responseString = responseBuilder.toString();
                    result.setErrorMessage(parseError(responseString));
                }

                // responseCode keeps the HTTP code here, and responseString stays "" because error
                // text goes only to errorMessage.
                result.setSucces(false);
            }

        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch has to come before
            // the IOException one.
            e.printStackTrace();
            result.setErrorMessage(e.getLocalizedMessage());
            result.setSucces(false);
        } catch (IOException ioException) {
            // The SSL code overwrites any HTTP code already stored, because a handshake failure
            // happens before any reply.
            if(ioException instanceof  SSLHandshakeException){
                result.setResponseCode(result.SSL_ERROR);
            }
            ioException.printStackTrace();
            if(ioException instanceof UnknownHostException) {
                // An unknown host sets a message only when the device is offline; otherwise
                // errorMessage stays at its default.
                if(!isConnected()) {
                    result.setErrorMessage(PrimadeskCoreApplication.getAppContext().getString(R.string.no_internet_error));
                }
            }
            else {
                result.setErrorMessage(ioException.getLocalizedMessage());
            }
            // a missing authentication challenge means the session expired
            if("No authentication challenges found".equals(ioException.getMessage())
                    || "Received authentication challenge is null".equals(ioException.getMessage())) {
                // Matching is on exact message text, so another wording of the same failure is
                // reported as a plain error without a retry.
                NetworkResult retried = retryAfterReLogin(() -> sendRequest(urlString, requestType, requestProperties, postData, sslAlwaysTrusted, credentials, updateCookieManager(cookieManager)));
                if(retried != null) {
                    return retried;
                }
            }
            // Reached after the retry returned null or did not apply.
            result.setSucces(false);
        } finally {
            // Runs on every path, including the early returns of retried results.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Callers inspect isSucces and responseCode; a failed call never throws from here.
        return result;
    }

    protected synchronized NetworkResult sendRequestWithoutRelogin(final String urlString,
                                                                   final String requestType,
                                                                   final ArrayList<Pair<String, String>> requestProperties,
                                                                   final byte[] postData,
                                                                   final boolean sslAlwaysTrusted,
                                                                   final Pair<String, String> credentials,
                                                                   CookieManager cookieManager) {
        // Same flow as sendRequest without any retry, with three differences: every header is
        // added (including User-Agent), an IOException always sets its own message, and a 307
        // reply is treated as success with the Set-Cookie header as result object.
        HttpURLConnection urlConnection = null;

        final NetworkResult result = new NetworkResult();

        if(credentials != null) {
            Authenticator.setDefault (new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(credentials.first, credentials.second.toCharArray());
                }
            });
        }

        if(cookieManager != null) {
            CookieHandler.setDefault(cookieManager);
        }
        try {
            final URL url = new URL(Uri.encode(urlString, ALLOWED_URI_CHARS));

            urlConnection = urlString.startsWith(HTTPS_PROTOCOL_PREFIX)
                    ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();


            if (postData != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
            }


            urlConnection.setRequestMethod(requestType);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setInstanceFollowRedirects(false);

            if (requestProperties != null) {
                for (Pair<String, String> header : requestProperties) {
                    // No User-Agent special case here, so a User-Agent entry is added on top of
                    // any default value.
                    urlConnection.addRequestProperty(header.first, header.second);
                }
            }

            if(cookieManager != null)
            {
                String cookies = "";
                for(HttpCookie value : cookieManager.getCookieStore().getCookies()) {
                    cookies += ""+value.getName() + "=" + value.getValue() + ";";
                }
                urlConnection.setRequestProperty("Cookie", cookies);
            }
            urlConnection.connect();

            if (postData != null) {
                final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData);
                out.flush();
                out.close();
            }


            final int responseCode = urlConnection.getResponseCode();
            // Read before the body; getHeaderField returns one value, so with several Set-Cookie
            // headers only one of them is kept.
            String cookie = urlConnection.getHeaderField("Set-Cookie");
            result.setResponseCode(responseCode);

            if (responseCode >= 200 && responseCode <= 206) {
                BufferedReader responseReader =
                        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                StringBuilder responseBuilder = new StringBuilder();

                while ((line = responseReader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }
                responseReader.close();

                final String responseString = responseBuilder.toString();
                result.setResponseString(responseString);

                if (responseString.contains("\"success\":false")) {
                    result.setErrorMessage(parseError(responseString));
                    result.setSucces(false);
                } else {
                    result.setSucces(true);
                }
            }
            /* failure case*/
            else {
                // A 307 also passes through this branch first and is marked failed; the block
                // below then overrides the outcome.
                InputStream errorStream = urlConnection.getErrorStream();

                if (errorStream != null) {
                    BufferedReader responseReader =
                            new BufferedReader(new InputStreamReader(errorStream));

                    String line;
                    StringBuilder responseBuilder = new StringBuilder();

                    while ((line = responseReader.readLine()) != null) {
                        responseBuilder.append(line).append("\n");
                    }
                    responseReader.close();

                    final String responseString = responseBuilder.toString();
                    result.setErrorMessage(parseError(responseString));
                }
                result.setSucces(false);
            }

            // on a temporary redirect the Set-Cookie header is handed back as the result
            if(responseCode==307){
                // getInputStream works for a 3xx because it only fails for error codes, so the
                // redirect body can be read here.
                BufferedReader responseReader =
                        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                StringBuilder responseBuilder = new StringBuilder();

                while ((line = responseReader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }
                responseReader.close();

                final String responseString = responseBuilder.toString();

                // The result object is the raw Set-Cookie string, or null when the reply had none.
                result.setResultObj(cookie);
                result.setResponseString(responseString);
                if (responseString.contains("\"success\":false")) {
                    result.setErrorMessage(parseError(responseString));
                    result.setSucces(false);
                } else {
                    result.setSucces(true);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            result.setErrorMessage(e.getLocalizedMessage());
            result.setSucces(false);
        } catch (IOException ioException) {
            // Handshake failures are logged and also get the SSL code; every IOException then uses
            // its own localized message.
            if(ioException instanceof  SSLHandshakeException){
                Log.e("SSLHandshakeException", String.valueOf(ioException.getMessage()));
                result.setResponseCode(result.SSL_ERROR);
            }
            Log.e("IOException", String.valueOf(ioException.getMessage()));
            ioException.printStackTrace();
            result.setErrorMessage(ioException.getLocalizedMessage());
            result.setSucces(false);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }



    protected synchronized NetworkResult<ArrayList<Document>> downloadFile(final String urlString,
                                                                           final boolean sslAlwaysTrusted,
                                                                           final File localFile,
                                                                           CookieManager cookieManager) {
        // Same as the five-argument form with no progress reporting.
        return downloadFile(urlString, sslAlwaysTrusted, localFile, cookieManager, null);
    }


    protected synchronized NetworkResult<ArrayList<Document>> downloadFile(final String urlString,
                                                                           final boolean sslAlwaysTrusted,
                                                                           final File localFile,
                                                                           CookieManager cookieManager,
                                                                           final ProgressListener progressListener) {
        // Downloads the URL into localFile with a plain GET and returns the file as result object
        // and its absolute path as responseString; 401 and missing-challenge errors are retried
        // once after signing in again.
        HttpURLConnection urlConnection = null;

        final NetworkResult result = new NetworkResult();
        if(cookieManager != null) {
            CookieHandler.setDefault(cookieManager);
        }
        try {
            final URL url = new URL(Uri.encode(urlString, ALLOWED_URI_CHARS));

            urlConnection = urlString.startsWith(HTTPS_PROTOCOL_PREFIX)
                    ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();


            // No timeouts and no redirect setting are applied here, so the connection's defaults
            // hold.
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            if(cookieManager != null)
            {
                String cookies = "";
                for(HttpCookie value : cookieManager.getCookieStore().getCookies()) {
                    cookies += ""+value.getName() + "=" + value.getValue() + ";";
                }
                urlConnection.setRequestProperty("Cookie", cookies);
            }

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            result.setResponseCode(responseCode);

            if (responseCode >= 200 && responseCode <= 206) {
                // Opening the stream creates or truncates localFile before any data arrives.
                FileOutputStream fos = new FileOutputStream(localFile);
                try {
                    InputStream is = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int count = 0;

                    // read returns -1 at end of stream, which ends the loop; each chunk is at most
                    // 1024 bytes.
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                        if(progressListener != null) {
                            // The listener gets the size of each chunk, not a running total, so a
                            // 2500-byte file reports 1024, 1024 and 452 when the stream fills
                            // whole buffers.
                            progressListener.deliverProgress(count);
                        }
                    }
                } finally {
                    fos.close();
                }

                result.setSucces(true);
                // The raw result holds the File even though the method is declared to return a
                // list of documents.
                result.setResultObj(localFile);
                result.setResponseString(localFile.getAbsolutePath());
            } else {

                // Repeats the whole download with the cookie manager returned by
                // updateCookieManager, keeping the same file and listener.
                if(responseCode == 401) {
                    NetworkResult<ArrayList<Document>> retried = retryAfterReLogin(() -> downloadFile(urlString, sslAlwaysTrusted, localFile, updateCookieManager(cookieManager), progressListener));
                    if(retried != null) {
                        return retried;
                    }
                }

                InputStream errorStream = urlConnection.getErrorStream();
                // With no error body the result has only the response code and no message; the
                // finally block still disconnects.
                if (errorStream == null) {
                    result.setSucces(false);
                    return result;
                }
                BufferedReader responseReader =
                        new BufferedReader(new InputStreamReader(errorStream));

                String line;
                StringBuilder responseBuilder = new StringBuilder();

                while ((line = responseReader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }
                responseReader.close();
                String errorMessage = "";
                // Only the "error" field is taken, without the "message" fallback of parseError; a
                // body that is not JSON leaves the message empty.
                try {
                    final JSONObject responseJson = new JSONObject(responseBuilder.toString());
                    errorMessage =  responseJson.optString("error");
                }
                catch (final JSONException e) {
                    e.printStackTrace();
                }

                result.setErrorMessage(errorMessage);
                result.setSucces(false);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result.setErrorMessage(e.getLocalizedMessage());
            result.setSucces(false);
        } catch (IOException ioException) {
            if(ioException instanceof  SSLHandshakeException){
                result.setResponseCode(result.SSL_ERROR);
            }
            ioException.printStackTrace();
            result.setErrorMessage(ioException.getLocalizedMessage());
            // Same exact-message check as in sendRequest; the message is set before and after so
            // both the retry path and the plain failure carry it.
            if("No authentication challenges found".equals(ioException.getMessage())
                    || "Received authentication challenge is null".equals(ioException.getMessage())) {
                NetworkResult<ArrayList<Document>> retried = retryAfterReLogin(() -> downloadFile(urlString, sslAlwaysTrusted, localFile, updateCookieManager(cookieManager), progressListener));
                if(retried != null) {
                    return retried;
                }
            }
            result.setErrorMessage(ioException.getLocalizedMessage());
            result.setSucces(false);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }








    protected synchronized NetworkResult<ArrayList<Document>> downloadFavoriteFile(final String urlString,
                                                                                   final Document document,
                                                                                   final String favFolder,
                                                                           CookieManager cookieManager) {
        // Downloads a document into favFolder under a name chosen by Utils.getFileNameIfFileExits,
        // returning the written file like downloadFile but without progress reporting.
        HttpURLConnection urlConnection = null;

        final NetworkResult result = new NetworkResult();

        if(cookieManager != null) {
            CookieHandler.setDefault(cookieManager);
        }
        try {
            final URL url = new URL(Uri.encode(urlString, ALLOWED_URI_CHARS));

            urlConnection = urlString.startsWith(HTTPS_PROTOCOL_PREFIX)
                    ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();


            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            if(cookieManager != null)
            {
                String cookies = "";
                for(HttpCookie value : cookieManager.getCookieStore().getCookies()) {
                    cookies += ""+value.getName() + "=" + value.getValue() + ";";
                }
                urlConnection.setRequestProperty("Cookie", cookies);
            }

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            result.setResponseCode(responseCode);

            if (responseCode >= 200 && responseCode <= 206) {
                // mkdirs creates missing parent folders; its return value is not checked, so a
                // folder that cannot be created shows up as an IOException when the file is
                // opened.
                File dir=new File(favFolder);
                dir.mkdirs();
                // The name is computed only after a 2xx reply, so a failed request creates at most
                // the folder and never a file.
                String name= Utils.getFileNameIfFileExits(dir,document.getName(),1);
                File file = new File(dir, name);
                // Creates or truncates the file at the chosen name before copying 1024-byte chunks
                // into it.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    InputStream is = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int count = 0;

                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    fos.close();
                }

                result.setSucces(true);
                result.setResultObj(file);
                result.setResponseString(file.getAbsolutePath());
            } else {

                // The retry keeps the same document and folder, so the name is chosen again when
                // the repeated request succeeds.
                if(responseCode == 401) {
                    NetworkResult<ArrayList<Document>> retried = retryAfterReLogin(() -> downloadFavoriteFile(urlString, document,favFolder, updateCookieManager(cookieManager)));
                    if(retried != null) {
                        return retried;
                    }
                }

                // Error handling matches downloadFile: no body means no message, and only the JSON
                // "error" field is read.
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream == null) {
                    result.setSucces(false);
                    return result;
                }
                BufferedReader responseReader =
                        new BufferedReader(new InputStreamReader(errorStream));

                String line;
                StringBuilder responseBuilder = new StringBuilder();

                while ((line = responseReader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }
                responseReader.close();
                String errorMessage = "";
                try {
                    final JSONObject responseJson = new JSONObject(responseBuilder.toString());
                    errorMessage =  responseJson.optString("error");
                }
                catch (final JSONException e) {
                    e.printStackTrace();
                }

                result.setErrorMessage(errorMessage);
                result.setSucces(false);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result.setErrorMessage(e.getLocalizedMessage());
            result.setSucces(false);
        } catch (IOException ioException) {
            if(ioException instanceof  SSLHandshakeException){
                result.setResponseCode(result.SSL_ERROR);
            }
            ioException.printStackTrace();
            result.setErrorMessage(ioException.getLocalizedMessage());
            if("No authentication challenges found".equals(ioException.getMessage())
                    || "Received authentication challenge is null".equals(ioException.getMessage())) {
                NetworkResult<ArrayList<Document>> retried = retryAfterReLogin(() -> downloadFavoriteFile(urlString, document, favFolder, updateCookieManager(cookieManager)));
                if(retried != null) {
                    return retried;
                }
            }
            result.setErrorMessage(ioException.getLocalizedMessage());
            result.setSucces(false);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }


    /**
     * Turns a response body into a message by trying the JSON "error" field, then "message", and
     * falling back to the raw text: {"error":"X"} gives "X", {"success":false,"message":"Bad"}
     * gives "Bad", and a non-JSON body such as "Oops\n" is returned unchanged, trailing newline
     * included.
     */
    private String parseError(final String errorResponseString) {
        String error = errorResponseString;

        try {
            final JSONObject responseJson = new JSONObject(error);
            // optString returns an empty string for a missing key, which is what the length check
            // below catches.
            error =  responseJson.optString("error");
            if(error == null || error.length() == 0) {
                error = responseJson.optString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also covers JSON with neither field and a parse failure, so the caller always gets the
        // original text rather than an empty message unless the body itself was empty.
        if(error == null || error.length() == 0) {
            error = errorResponseString;
        }
        return error;
    }
}
