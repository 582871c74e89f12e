/*
 * Keeps the session, portal address, user and consents in one private SharedPreferences file
 * through a single shared instance, one key per value. Setters write with apply(), which updates
 * the in-memory values at once and saves to disk in the background, so a getter called right after
 * sees the new value. Getters return null for a key never written. The user is stored as Gson
 * JSON. RetrofitHelper's client reads the auth token from here on every request.
 */
package com.ralrolor.mobileprint.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralrolor.mobileprint.data.network.response.models.User;

/**
 * Storage on SharedPreferences. The user is kept as JSON.
 */
public class StorageImpl implements Storage {
    private static final String PREFS_NAME = "mobileprint_storage";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_ORGANIZATION = "user_organization";
    private static final String KEY_USER = "user";
    private static final String KEY_ACCOUNT_CONSENT_ACCEPTED = "account_consent_accepted";
    private static final String KEY_PRIVACY_TERMS_ACCEPTED = "privacy_terms_accepted";

    /**
     * Made on the first getInstance call, which is synchronized so two threads cannot create two
     * instances.
     */
    private static StorageImpl instance;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private StorageImpl(Context context) {
        // Uses the application context, so the singleton never holds an activity, whatever context
        // the first caller passes.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first call's context gives the preferences; later calls only return the instance.
     */
    public static synchronized StorageImpl getInstance(Context context) {
        if (instance == null) instance = new StorageImpl(context);
        return instance;
    }

    @Override
    public String getAuthToken() {
        return preferences.getString(KEY_AUTH_TOKEN, null);
    }

    @Override
    public void setAuthToken(String authToken) {
        // Passing null removes the key, so getAuthToken returns null again and RetrofitHelper adds
        // no header.
        preferences.edit().putString(KEY_AUTH_TOKEN, authToken).apply();
    }

    @Override
    public String getBaseUrl() {
        return preferences.getString(KEY_BASE_URL, null);
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        preferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    @Override
    public String getUserEmail() {
        return preferences.getString(KEY_USER_EMAIL, null);
    }

    @Override
    public void setUserEmail(String userEmail) {
        preferences.edit().putString(KEY_USER_EMAIL, userEmail).apply();
    }

    @Override
    public String getUserOrganization() {
        return preferences.getString(KEY_USER_ORGANIZATION, null);
    }

    @Override
    public void setUserOrganization(String userOrganization) {
        preferences.edit().putString(KEY_USER_ORGANIZATION, userOrganization).apply();
    }

    /**
     * Null until a user has been stored.
     */
    @Override
    public User getUser() {
        String json = preferences.getString(KEY_USER, null);
        return json == null ? null : gson.fromJson(json, User.class);
    }

    @Override
    public void setUser(User user) {
        // Gson writes a null user as the text "null", which getUser reads back as null.
        preferences.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    @Override
    public void clearUser() {
        // The three removals share one edit, so one apply saves them together and no reader sees
        // the token gone but the user still there.
        preferences.edit()
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_USER)
                .remove(KEY_USER_EMAIL)
                .apply();
    }

    @Override
    public void setAccountConsentAccepted(boolean accepted) {
        preferences.edit().putBoolean(KEY_ACCOUNT_CONSENT_ACCEPTED, accepted).apply();
    }

    @Override
    public void setPrivacyTermsAccepted(boolean accepted) {
        preferences.edit().putBoolean(KEY_PRIVACY_TERMS_ACCEPTED, accepted).apply();
    }
}
