/*
 * Shows a user's payment portal page in a WebView and turns the page's status redirects into an
 * activity result. The launch intent carries the user and an amount. The page URL comes from the
 * repository base URL, rewritten for the user's organization and placed under the portal path.
 * Every finished page and every navigation passes through handleStatusUrl. It records OK or NOK in
 * the result and reason fields and finishes only when a DONE status arrives, returning OK,
 * cancelled, or an error carrying the reason. Callers read an error back with the static
 * getErrorText and isStatusNotOk helpers.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.response.models.User;

public class PaymentWebViewActivity extends BaseActivity {
    private static String AMOUNT_DATA = "amount_data";
    private static String USER_DATA = "user_data";
    /**
     * Extra keys of the error result intent; the static helpers read the same keys, so renaming
     * one means changing both sides.
     */
    private static final String IS_STATUS_NOK = "IS_STATUS_NOK";
    private static final String ERROR = "ERROR";
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Activity.RESULT_OK is -1, so this starting value means a DONE with no earlier OK or NOK
     * finishes as OK; -2 marks a NOK whose reason is not a customer cancel.
     */
    private int result = -1;
    /**
     * Holds the first non-empty NOK reason; later NOK redirects leave it and the result unchanged.
     */
    private String reason;

    public static Intent getLaunchIntent(Context context, User user, int amount) {
        Intent intent = new Intent(context, PaymentWebViewActivity.class);
        intent.putExtra(USER_DATA, user);
        intent.putExtra(AMOUNT_DATA, amount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_provider_oauth_fragment);
        User mUser = getIntent().getParcelableExtra(USER_DATA);
        // A missing amount extra reads as 0.
        int mAmount = getIntent().getIntExtra(AMOUNT_DATA, 0);
        String redirectUrl = getRedirectUrl(mUser, mAmount);
        progressBar = findViewById(R.id.progressbar);
        webView = findViewById(R.id.add_account_oauth_authorization_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Status is checked here as well as in shouldOverrideUrlLoading, so a status URL
                // is caught whether it arrives as a navigation or as a loaded page.
                handleStatusUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error is left to the user's choice in a dialog instead of being
                // decided here.
                showSslErrorDialog(handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleStatusUrl(url);
                // Returning false lets the WebView load the URL itself after the status check.
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                request.getUrl();
                request.getRequestHeaders();
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Cache and history are cleared before the first load, so no earlier page state is reused.
        webView.clearCache(true);
        webView.clearHistory();
        loadUrlIntoWebView(redirectUrl);
    }

    private void showSslErrorDialog(final SslErrorHandler handler, SslError e) {
        String errorDescription;
        switch (e.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                errorDescription = "The certificate is not yet valid.";
                break;
            case SslError.SSL_EXPIRED:
                errorDescription = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                errorDescription = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_UNTRUSTED:
                errorDescription = "The certificate authority is not trusted.";
                break;
            default:
                // Codes without a text are shown by their number.
                errorDescription = Integer.toString(e.getPrimaryError());
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("%s (%s)", getResources().getString(R.string.notification_error_ssl_cert_invalid), errorDescription));
        builder.setPositiveButton(R.string.continue_button, (dialog, which) -> handler.proceed());
        builder.setNegativeButton(R.string.cancel_button, (dialog, which) -> handler.cancel());
        // Backing out of the dialog also cancels, so the handler is answered even without a button
        // press.
        builder.setOnCancelListener(dialog -> handler.cancel());
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void finishWithError(String error) {
        Intent intent = new Intent();
        intent.putExtra(IS_STATUS_NOK, true);
        // A null reason becomes "Unknown", so getErrorText never returns null for a result made
        // here.
        intent.putExtra(ERROR, error == null ? "Unknown" : error);
        // Errors share RESULT_CANCELED with a customer cancel; only the IS_STATUS_NOK extra tells
        // them apart, because finishWithCancel sets no extras.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private String getRedirectUrl(User user, int amount) {
        String baseUrl = RepositoryImpl.getInstance(this).getBaseUrl();
        // A host label "prod." after a slash is replaced with the user's organization name plus a
        // dot, so a production base points at that organization's host.
        if (baseUrl.contains("/prod.")) {
            baseUrl = baseUrl.replaceAll("/prod.", "/" + user.getOrganizationName() + ".");
        }
        // A base ending in "/portal" falls through to the next check and gains only the slash; any
        // other base, such as one ending in "/api", becomes ".../api/portal/".
        if (!baseUrl.endsWith("/portal") && !baseUrl.endsWith("/portal/")) {
            baseUrl += "/portal/";
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        // The base now always ends with "/", so the query follows directly, as in
        // ".../portal/payment/?userId=42".
        String redirectUrl = baseUrl + "payment/?userId=" + user.getUserId();

        return redirectUrl;
    }

    /**
     * Returns null for a null intent or an intent without the extra, as with OK or plain-cancel
     * results.
     */
    public static String getErrorText(Intent resultData) {
        if (resultData != null) {
            return resultData.getStringExtra(ERROR);
        }
        return null;
    }

    public static boolean isStatusNotOk(Intent resultData) {
        if (resultData != null) {
            // False unless the intent was built by finishWithError.
            return resultData.getBooleanExtra(IS_STATUS_NOK, false);
        }
        return false;
    }

    private void loadUrlIntoWebView(String url) {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    // Records the payment status reported by the portal and finishes once it reports DONE.
    private void handleStatusUrl(String url) {
        // This is a substring test, so any URL without this path, whatever its query, is ignored.
        if (url.contains("/payment/?status=")) {
            Uri parsed = Uri.parse(url);
            String status = parsed.getQueryParameter("status");
            if (status != null) {
                if (status.equals("NOK")) {
                    // Only the first NOK sets the reason; a later NOK with a reason already set
                    // changes nothing.
                    if (reason == null || reason.isEmpty()) {
                        reason = parsed.getQueryParameter("reason");
                        // An exact match of the cancel text gives a plain cancel; any other
                        // reason, including null, gives -2, which DONE turns into an error.
                        if ("Customer Cancel Transaction".equals(reason)) {
                            result = Activity.RESULT_CANCELED;
                        } else {
                            result = -2;
                        }
                    }
                } else if (status.equals("OK")) {
                    // OK overwrites an earlier NOK result, but the recorded reason stays.
                    result = Activity.RESULT_OK;
                } else if (status.equals("DONE")) {
                    // Only DONE finishes: result OK gives finishWithOk, CANCELED gives
                    // finishWithCancel, and -2 gives finishWithError with the reason, for example
                    // NOK with "Card declined", then DONE, gives an error.
                    switch (result) {
                        case Activity.RESULT_OK:
                            finishWithOk();
                            break;
                        case Activity.RESULT_CANCELED:
                            finishWithCancel();
                            break;
                        default:
                            finishWithError(reason);
                            break;
                    }
                }
            }
        }
    }
}
