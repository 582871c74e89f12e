package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralrolor.mobileprint.BuildConfig;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.Authorize;
import com.ralrolor.mobileprint.data.network.response.models.OfficeAuthorize;
import com.ralrolor.mobileprint.data.network.response.models.WebAuthToken.DropBoxAuthorize;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxAuthorize;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.util.ArrayList;

/**
 * Sign-in screen of one cloud or mail provider ("gdrive", "gmail", "onedrive", "office365",
 * "outlook", "dropbox", "box"). A WebView shows the provider's authorization page; when the page
 * sends the browser to REDIRECT_URI with a code, the portal exchanges the code, and the token and
 * the account e-mail are stored under the keys the provider's list screens read. On success
 * UserMainActivity.getSuccessAuth is set, so the connect screen behind this one closes too.
 */
public class LoadMailUrlActivity extends BaseActivity {
    private static final String TAG = LoadMailUrlActivity.class.getSimpleName();
    private static final String PROVIDER_KEY = "provider_key";

    /**
     * Prefix of the settings (default shared preferences) that replace a provider family's
     * authorization page, e.g. "authorize_url_google"; the defaults below are the providers' own.
     */
    public static final String AUTHORIZE_URL_SETTING = "authorize_url_";
    private static final String GOOGLE = "google";
    private static final String MICROSOFT = "microsoft";
    private static final String DROPBOX = "dropbox";
    private static final String BOX = "box";
    private static final String GOOGLE_AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String MICROSOFT_AUTHORIZE_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    private static final String DROPBOX_AUTHORIZE_URL = "https://www.dropbox.com/oauth2/authorize";
    private static final String BOX_AUTHORIZE_URL = "https://account.box.com/api/oauth2/authorize";

    private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String MICROSOFT_CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID";
    private static final String DROPBOX_CLIENT_ID = "YOUR_DROPBOX_CLIENT_ID";
    private static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";

    /**
     * Never loaded: the WebView stops at it and reads the code, or the error, from its query.
     */
    private static final String REDIRECT_URI = BuildConfig.APPLICATION_ID + ":/oauth2redirect";
    private static final String GRANT_TYPE = "authorization_code";

    private String provider;
    private ProgressBar progressBar;

    public static Intent getLaunchIntent(Context context, String provider) {
        Intent intent = new Intent(context, LoadMailUrlActivity.class);
        intent.putExtra(PROVIDER_KEY, provider);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_provider_oauth_fragment);
        setHomeButtonEnabled(true);
        provider = getIntent().getStringExtra(PROVIDER_KEY);

        progressBar = findViewById(R.id.progressbar);
        WebView webView = findViewById(R.id.add_account_oauth_authorization_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(REDIRECT_URI)) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getAuthorizationUrl());
    }

    private String getFamily() {
        switch (provider) {
            case "gdrive":
            case "gmail":
                return GOOGLE;
            case "dropbox":
                return DROPBOX;
            case "box":
                return BOX;
            default:
                // "onedrive", "office365" and "outlook" all sign in with a Microsoft account.
                return MICROSOFT;
        }
    }

    /**
     * What the app asks to read: Drive files, Gmail, OneDrive files or Outlook mail, with the
     * account e-mail. Dropbox and Box take no scope.
     */
    private String getScope() {
        switch (provider) {
            case "gdrive":
                return "email https://www.googleapis.com/auth/drive.readonly";
            case "gmail":
                return "email https://www.googleapis.com/auth/gmail.readonly";
            case "onedrive":
            case "office365":
                return "offline_access User.Read Files.Read.All";
            case "outlook":
                return "offline_access User.Read Mail.Read";
            default:
                return null;
        }
    }

    private String getAuthorizationUrl() {
        String family = getFamily();
        String defaultUrl = GOOGLE_AUTHORIZE_URL;
        String clientId = GOOGLE_CLIENT_ID;
        if (MICROSOFT.equals(family)) {
            defaultUrl = MICROSOFT_AUTHORIZE_URL;
            clientId = MICROSOFT_CLIENT_ID;
        } else if (DROPBOX.equals(family)) {
            defaultUrl = DROPBOX_AUTHORIZE_URL;
            clientId = DROPBOX_CLIENT_ID;
        } else if (BOX.equals(family)) {
            defaultUrl = BOX_AUTHORIZE_URL;
            clientId = BOX_CLIENT_ID;
        }
        String authorizeUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(AUTHORIZE_URL_SETTING + family, defaultUrl);
        Uri.Builder builder = Uri.parse(authorizeUrl).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT_URI);
        if (getScope() != null) {
            builder.appendQueryParameter("scope", getScope());
        }
        if (GOOGLE.equals(family)) {
            // Google hands out the refresh token that the list screens renew access with only
            // for offline access.
            builder.appendQueryParameter("access_type", "offline").appendQueryParameter("prompt", "consent");
        }
        return builder.build().toString();
    }

    /**
     * A redirect without a code, e.g. "?error=access_denied" when the user declines, ends the
     * sign-in with the login error message.
     */
    private void onRedirect(Uri redirect) {
        String code = redirect.getQueryParameter("code");
        if (code == null) {
            Log.e(TAG, "onRedirect: " + redirect.getQueryParameter("error"));
            showError(getString(R.string.dialog_login_error_message));
        } else {
            exchangeCode(code);
        }
    }

    /**
     * The portal's authorize calls take the code first; each family has its own call and reply.
     */
    private void exchangeCode(String code) {
        showProgressDialog(getString(R.string.wait));
        RepositoryImpl repository = RepositoryImpl.getInstance(this);
        switch (getFamily()) {
            case GOOGLE:
                repository.getAuthorize(code, GRANT_TYPE, REDIRECT_URI, getScope(), new ExchangeCallback<Authorize>() {
                    @Override
                    void store(Authorize result) {
                        storeAccount(result.getEmail(), result.getAccessToken());
                        AppDataUtils.storeRefreshToken(LoadMailUrlActivity.this, result.getRefreshToken(), provider + result.getEmail());
                    }
                });
                break;
            case MICROSOFT:
                repository.getOfficeAuthorize(code, GRANT_TYPE, REDIRECT_URI, getScope(), new ExchangeCallback<OfficeAuthorize>() {
                    @Override
                    void store(OfficeAuthorize result) {
                        storeAccount(result.getEmail(), result.getAccessToken());
                    }
                });
                break;
            case DROPBOX:
                repository.getDropboxAuthorize(code, GRANT_TYPE, REDIRECT_URI, new ExchangeCallback<DropBoxAuthorize>() {
                    @Override
                    void store(DropBoxAuthorize result) {
                        AppDataUtils.storeDropBoxAccessToken(LoadMailUrlActivity.this, "Bearer " + result.getAccessToken());
                        storeAccount(result.getEmail(), null);
                    }
                });
                break;
            default:
                repository.getBoxAuthorize(code, REDIRECT_URI, new ExchangeCallback<BoxAuthorize>() {
                    @Override
                    void store(BoxAuthorize result) {
                        storeAccount(result.getEmail(), null);
                    }
                });
        }
    }

    /**
     * Mail accounts join the list of signed-in e-mails of their type, and their token is kept
     * under "gmail" plus the e-mail, where the inbox screens read it for Gmail and Outlook alike.
     * A cloud account replaces the provider's e-mail; a Drive token is kept under "gdrive" plus
     * the e-mail. The other cloud providers are reached through the portal by e-mail alone.
     */
    private void storeAccount(String email, String accessToken) {
        if (provider.equals("gmail") || provider.equals("outlook")) {
            ArrayList<String> emails = AppDataUtils.getLoginEmail(this, provider);
            if (emails == null) {
                emails = new ArrayList<>();
            }
            if (!emails.contains(email)) {
                emails.add(email);
            }
            AppDataUtils.storeLoginEmail(this, emails, provider);
            AppDataUtils.storeAccessToken(this, "Bearer " + accessToken, "gmail" + email);
        } else {
            AppDataUtils.storeCloudLoginEmail(this, email, provider);
            if (provider.equals("gdrive")) {
                AppDataUtils.storeAccessToken(this, "Bearer " + accessToken, "gdrive" + email);
            }
        }
    }

    private void showError(String message) {
        showMessage(getString(R.string.dialog_login_error_title), message, (dialog, which) -> finish());
    }

    /**
     * Stores the reply, marks the sign-in as done and closes; an error is shown, and OK closes.
     */
    private abstract class ExchangeCallback<T> implements RepositoryCallback<T> {
        abstract void store(T result);

        @Override
        public void onSuccess(T result) {
            hideProgressDialog();
            store(result);
            UserMainActivity.getSuccessAuth = true;
            finish();
        }

        @Override
        public void onError(ErrorResult error) {
            hideProgressDialog();
            Log.e(TAG, "exchangeCode: " + error.getMessage());
            showError(error.getMessage());
        }
    }
}
