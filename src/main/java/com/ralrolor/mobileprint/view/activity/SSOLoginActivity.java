/*
 * Signs the user in through an external login page shown in a WebView, then hands the result to
 * the repository login. The page is built from the identity server address and the organization id
 * taken from the launch extras. When the page redirects to a URL carrying "gid=", ValidateGid
 * sends that value to the server's validation endpoint off the main thread and parses the JSON
 * reply. The access token and user name in that reply go to login, whose token is stored before
 * fetchUser opens the main user screen. A login that finishes while the activity is paused leaves
 * its token in pendingAuthToken, and onResume applies it.
 */
package com.ralrolor.mobileprint.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.network.response.models.WebAuthToken.WebTokenAPIResponse;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

public class SSOLoginActivity extends BaseActivity {

    /**
     * Intent extra keys written by getLaunchIntent; onGetExtras reads only the organization id
     * back.
     */
    private static final String ORGANIZATION_ID_TAG = "organization_id_tag";
    private static final String ORGANIZATION_REG_TAG = "organization_name_tag";
    private static final String ORGANIZATION_LDAP_TAG = "organization_ldap_tag";

    /**
     * Setting (default shared preferences) that replaces the identity server's address; the default
     * is the real one.
     */
    public static final String IDENTITY_SERVER_SETTING = "identity_server_url";
    /**
     * Paths such as "account/loginexternal" are appended straight after this base, so any override
     * needs the same trailing slash.
     */
    private static final String IDENTITY_SERVER_URL = "https://auth.printservice.example/";

    private Storage storage;
    private WebView mWebView;

    /**
     * Sent as tenantId in the login page URL; it stays 0 when the extras bundle is null.
     */
    private int mOrganizationId;

    /**
     * Token received while the activity was paused; it is applied and the user fetched on resume.
     */
    private String pendingAuthToken;

    public static Intent getLaunchIntent(Context from, int id, boolean registered, boolean isLdapEnabled) {
        Intent launchIntent = new Intent(from, SSOLoginActivity.class);
        launchIntent.putExtra(ORGANIZATION_ID_TAG, id);
        launchIntent.putExtra(ORGANIZATION_REG_TAG, registered);
        launchIntent.putExtra(ORGANIZATION_LDAP_TAG, isLdapEnabled);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by login to pass the stored user organization to the repository.
        storage = StorageImpl.getInstance(this);

        setHomeButtonEnabled(true);

        initViews();
        setupWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initViews() {
        mWebView = findViewById(R.id.sso_webview);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        //Enable Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Lets the login page's scripts open windows without a user gesture.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Clearing cache and history makes each launch load the login page fresh rather than serve
        // pages from an earlier session.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Progress runs from 0 to 100; every value below 100 shows the wait dialog and only
            // 100 hides it.
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    hideProgressDialog();
                } else {
                    showProgressDialog(getString(R.string.wait));
                }
            }
        });

        setupWebViewClient();

        loadUrlIntoWebView();
    }

    private void setupWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on a certificate error; the dialog offers only
                // dismissal, so the page cannot go ahead.
                handler.cancel();
                hideProgressDialog();

                AlertDialog.Builder alertbuilder = new AlertDialog.Builder(SSOLoginActivity.this);
                alertbuilder.setMessage(R.string.notification_error_ssl_cert_invalid);
                alertbuilder.setNegativeButton(R.string.cancel_button, (dialog, which) -> {
                    dialog.dismiss();
                });

                final AlertDialog alertDialog = alertbuilder.create();
                alertDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "gid=" is treated as the redirect from the login page.
                // Everything after "gid=" up to the next '&' is taken as the value; for example
                // ".../done?gid=abc" gives "abc".
                if (url.contains("gid=")) {
                    showProgressDialog(getString(R.string.wait));

                    // Adding 4 skips the text "gid="; for "x?gid=ab&y" the start is 6, the '&'
                    // sits at 8, and substring(6, 8) gives "ab".
                    int gidStart = url.indexOf("gid=") + 4;
                    int gidEnd = url.indexOf('&', gidStart);
                    String gid = url.substring(gidStart, gidEnd == -1 ? url.length() : gidEnd);

                    // The gid goes into the path unencoded, and the task receives that single full
                    // URL as params[0].
                    new ValidateGid().execute(getIdentityServerUrl() + "account/validategid/" + gid);

                } else {
                    // Other URLs load in this same WebView, so navigation never leaves the app.
                    view.loadUrl(url);
                }

                // Returning true tells the WebView the URL is handled here, so a gid redirect page
                // itself is never loaded.
                return true;
            }
        });
    }

    private void loadUrlIntoWebView() {
        showProgressDialog(getString(R.string.wait));

        // These stay null only if encoding throws, which UTF-8, a charset every Java platform must
        // support, does not do.
        String encodedReturnUrl = null;
        String encodedErrorUrl = null;
        try {
            // The two addresses differ only in errStatus, 0 for success and 1 for error; encoding
            // them keeps their own '?', '#' and '=' from splitting the outer query.
            String returnUrl = "https://idp.printservice.example/portal/#/login/external?errStatus=0";
            String errorUrl = "https://idp.printservice.example/portal/#/login/external?errStatus=1";
            encodedReturnUrl = URLEncoder.encode(returnUrl, "UTF-8");
            encodedErrorUrl = URLEncoder.encode(errorUrl, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A new random uid is made for each page load.
        String uid = UUID.randomUUID().toString();

        // mOrganizationId must already hold the id from the extras here, or tenantId is sent as 0.
        String url = getIdentityServerUrl() + "account/loginexternal?tenantId=" + mOrganizationId + "&returnURL=" + encodedReturnUrl + "&errorURL=" + encodedErrorUrl + "&uid=" + uid;

        mWebView.loadUrl(url);
    }

    private String getIdentityServerUrl() {
        // Read on every call, so a changed setting applies to the next request without restarting
        // the activity.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(IDENTITY_SERVER_SETTING, IDENTITY_SERVER_URL);
    }

    @Override
    protected void onGetExtras(Bundle extras) {
        super.onGetExtras(extras);
        if (extras != null) {
            mOrganizationId = extras.getInt(ORGANIZATION_ID_TAG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by login's onSuccess when the result arrived while paused; cleared before fetchUser
        // so a second resume does not fetch again.
        if (pendingAuthToken != null) {
            RepositoryImpl.getInstance(SSOLoginActivity.this).setAuthToken(pendingAuthToken);
            pendingAuthToken = null;
            fetchUser();
        }
    }

    private void login(final String userName, final String userPwd) {
        // Returns only when both values are empty; one empty value still goes on to the
        // repository.
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(userPwd)) {
            return;
        }

        showProgressDialog(getString(R.string.dialog_authentication));
        RepositoryImpl.getInstance(this).login(userName, userPwd, storage.getUserOrganization(), new RepositoryCallback<String>() {
            @Override
            public void onSuccess(String result) {

                // If the activity is paused, the token is kept and applied, and the user fetched,
                // when the activity resumes.
                if (!isPaused()) {
                    RepositoryImpl.getInstance(SSOLoginActivity.this).setAuthToken(result);
                    fetchUser();
                } else {
                    // The wait dialog is hidden because the fetch is put off until onResume.
                    hideProgressDialog();
                    pendingAuthToken = result;
                    Log.w("SignInActivity", "SignInActivity. onSuccess: Token was not set");
                }
            }

            @Override
            public void onError(ErrorResult error) {
                hideProgressDialog();
                showMessage(getString(R.string.dialog_login_error_title), getString(R.string.dialog_login_error_message));
            }
        });
    }

    private void fetchUser() {
        RepositoryImpl.getInstance(this).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // The main screen is started but this activity is not finished here, so it stays
                // on the back stack.
                Intent launchIntent = UserMainActivity.getLaunchIntent(SSOLoginActivity.this);
                startActivity(launchIntent);
                hideProgressDialog();
            }

            @Override
            public void onError(ErrorResult error) {
                hideProgressDialog();
                showMessage(getString(R.string.dialog_login_error_title), error.getMessage());
            }
        });
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_sso_login;
    }

    /**
     * Runs the request off the main thread and returns the whole response body, which is parsed
     * as JSON. Any exception yields null.
     */
    protected class ValidateGid extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(final String... params) {
            InputStream inStream = null;
            try {
                // params[0] is the validation URL built in shouldOverrideUrlLoading.
                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();

                inStream = urlConnection.getInputStream();

                // InputStreamReader without a charset decodes with the platform default.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));

                StringBuilder jsonBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // A newline is added after every line, the last included, which the JSON
                    // parser treats as whitespace.
                    jsonBuilder.append(line).append('\n');
                }

                return jsonBuilder.toString();

            } catch (Exception e) {
                hideProgressDialog();
                e.printStackTrace();
                return null;
            } finally {
                // Runs on both the success and the exception path; closing the stream also
                // releases what the reader wraps.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the dialogs and repository calls below can
            // touch the UI.
            Gson gson = new Gson();

            WebTokenAPIResponse tokenAPIResponse;
            try {
                // A null result from doInBackground makes Gson return null, which the check below
                // treats as a failure.
                tokenAPIResponse = gson.fromJson(result, WebTokenAPIResponse.class);
            } catch (JsonSyntaxException e) {
                tokenAPIResponse = null;
            }

            // Validation failed or returned nothing usable
            if (tokenAPIResponse == null || tokenAPIResponse.getAccessToken() == null) {
                hideProgressDialog();
                showMessage(getString(R.string.dialog_login_error_title), getString(R.string.dialog_login_error_message));
                return;
            }

            // The access token string is passed as the password argument to login, with the user
            // name from the same object.
            String userPwd = tokenAPIResponse.getAccessToken().getAccessToken();
            String userName = tokenAPIResponse.getAccessToken().getUserName();
            // The token is stored before login runs; login's onSuccess then replaces it with the
            // token the repository returns.
            RepositoryImpl.getInstance(SSOLoginActivity.this).setAuthToken(tokenAPIResponse.getAccessToken().getAccessToken());

            login(userName, userPwd);
        }
    }

}
