package com.ralrolor.mobileprint.data;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily built Retrofit clients, one per cloud provider base URL, each with a Gson converter and
 * kept in a static field.
 */
public class RetrofitClientInstance {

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
        if (googleretrofit == null) {
            googleretrofit = new Retrofit.Builder()
                    .baseUrl(GOOGLE_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return googleretrofit;
    }

    public static Retrofit getDropboxRetrofitInstance() {

        if (dropboxretrofit == null) {
            dropboxretrofit = new Retrofit.Builder()
                    .baseUrl(DROPBOX_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return dropboxretrofit;
    }

    public static Retrofit getOutlookRetrofitInstance() {

        if (outLookretrofit == null) {
            outLookretrofit = new Retrofit.Builder()
                    .baseUrl(OUTLOOK_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return outLookretrofit;
    }
}
