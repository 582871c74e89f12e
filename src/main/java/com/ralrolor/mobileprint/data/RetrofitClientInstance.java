package com.ralrolor.mobileprint.data;

import android.preference.PreferenceManager;

import core.primadesk.com.PrimadeskCoreApplication;
import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily built Retrofit clients, one per cloud provider base URL, each with a Gson converter and
 * kept in a static field. A client is built again when its base URL setting changes.
 */
public class RetrofitClientInstance {

    /**
     * Prefix of the settings (default shared preferences) that replace a provider's API host:
     * "api_url_google" (Drive, Gmail and the OAuth token endpoint), "api_url_dropbox" and
     * "api_url_outlook"; the defaults below are the providers' own. A base URL with a path ends in
     * "/".
     */
    public static final String API_URL_SETTING = "api_url_";

    private static Retrofit dropboxretrofit;
    private static Retrofit outLookretrofit;
    private static Retrofit googleretrofit;
    private static final String GOOGLE_BASE_URL="https://www.googleapis.com";
    private static final String DROPBOX_BASE_URL="https://api.dropboxapi.com";
    /**
     * Retrofit requires a base URL that has a path to end in "/", so this slash is needed.
     */
    private static final String OUTLOOK_BASE_URL="https://outlook.office.com/api/";

    public static Retrofit getGoogleRetrofitInstance() {

        // This null check is unsynchronized, so concurrent first calls may each build a client.
        String baseUrl = getBaseUrl("google", GOOGLE_BASE_URL);
        if (googleretrofit == null || !googleretrofit.baseUrl().equals(HttpUrl.get(baseUrl))) {
            googleretrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return googleretrofit;
    }

    public static Retrofit getDropboxRetrofitInstance() {

        String baseUrl = getBaseUrl("dropbox", DROPBOX_BASE_URL);
        if (dropboxretrofit == null || !dropboxretrofit.baseUrl().equals(HttpUrl.get(baseUrl))) {
            dropboxretrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return dropboxretrofit;
    }

    public static Retrofit getOutlookRetrofitInstance() {

        String baseUrl = getBaseUrl("outlook", OUTLOOK_BASE_URL);
        if (outLookretrofit == null || !outLookretrofit.baseUrl().equals(HttpUrl.get(baseUrl))) {
            outLookretrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return outLookretrofit;
    }

    private static String getBaseUrl(String provider, String defaultUrl) {
        return PreferenceManager.getDefaultSharedPreferences(PrimadeskCoreApplication.getAppContext())
                .getString(API_URL_SETTING + provider, defaultUrl);
    }
}
