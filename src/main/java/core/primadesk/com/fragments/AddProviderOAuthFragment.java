/*
 * Runs a provider's OAuth login inside a WebView and reports success to the host activity. The
 * start address comes from the host: a path beginning with a slash is first sent to the server to
 * obtain the real authorization address, while a full URL is loaded directly or, after recreation,
 * restored from saved WebView state. During login, pages on the checked social host are forced to
 * their touch layout, and redirects to the server's OAuth action paths are intercepted and
 * forwarded to the server; a response code from 200 to 399 fires the success listener.
 */
package core.primadesk.com.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import core.primadesk.com.R;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.Provider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AddProviderOAuthFragment extends PrimadeskBaseFragment {
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Start address from the host: either a server-relative path or a full URL.
     */
    private String redirectUrl;

    private GetDataFromActivity mGetDataFromActivity;
    private OAuthSuccesListener mOAuthSuccesListener;


    @Override
    public void setOAuthSuccesListener(OAuthSuccesListener parListener) {
        mOAuthSuccesListener = parListener;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, otherwise these casts throw
        // ClassCastException on attach.
        mOAuthSuccesListener = (OAuthSuccesListener) context;
        mGetDataFromActivity = (GetDataFromActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_provider_oauth_fragment,
                container, false);

        progressBar = view.findViewById(R.id.progressbar);

        webView = view.findViewById(R.id.add_account_oauth_authorization_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar hides once progress reaches 100 but still receives that value;
                // loadUrlIntoWebView shows it again for the next load.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView parView, final SslErrorHandler handler, SslError error) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.notification_error_ssl_cert_invalid)
                        .setPositiveButton(R.string.continue_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        handler.proceed();
                                    }
                                })
                        .setNegativeButton(R.string.cancel_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        handler.cancel();
                                    }
                                })
                        .create().show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means this method handled the URL and the WebView must not load
                // it itself; false lets the WebView follow the link normally.
                Uri uri = Uri.parse(url);

                if ("www.facebook.com".equals(uri.getAuthority())) {
                    String display = uri.getQueryParameter("display");

                    // Force the touch display of the Facebook login page
                    if (!"touch".equals(display)) {
                        // Rebuilds the URL from scheme, host and path, then re-adds every query
                        // parameter in its original order, changing only display's value.
                        Uri.Builder uriBuilder = new Uri.Builder()
                                .scheme(uri.getScheme())
                                .authority(uri.getAuthority()).path(uri.getPath());

                        List<NameValuePair> nameValuePairs;
                        try {
                            // If the URL cannot be parsed here, the builder keeps no query
                            // parameters, so the loaded URL has only scheme, host and path.
                            nameValuePairs = URLEncodedUtils.parse(
                                    new URI(url), "UTF-8");

                            for (NameValuePair nameValuePair : nameValuePairs) {
                                String key = nameValuePair.getName();

                                if ("display".equals(key)) {
                                    // For example, ?client_id=5&display=page becomes
                                    // ?client_id=5&display=touch.
                                    uriBuilder.appendQueryParameter(key, "touch");
                                } else {
                                    uriBuilder.appendQueryParameter(key,
                                            nameValuePair.getValue());
                                }
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        url = uriBuilder.build().toString();
                    }
                    // Loading manually and returning true keeps the WebView from also loading the
                    // original address.
                    view.loadUrl(url);
                    return true;
                } else if (isPrimadeskOAuthEndpoint(uri)) {
                    // The dialog stays up until the server answers the callback.
                    showProgressDialog(null);

                    if (mGetDataFromActivity != null &&
                            mGetDataFromActivity.getProvider() != null &&
                            mGetDataFromActivity.getProvider().getUniqueProviderId() == Provider.PROVIDER_SKYDRIVE) {
                        // For the one provider constant checked above, the hard-coded callback
                        // address is swapped for the same action under the configured API URL, so
                        // the callback reaches whichever server the network manager points at.
                        uri = Uri.parse(url.replace("https://www.primadesk.com/primadesk/skydrive.action", PrimadeskNetworkManager.getInstanceSharedManager().SERVER_API_URL() + "/skydrive.action"));
                    }

                    PrimadeskNetworkManager.getInstanceSharedManager()
                            .getOAuthCallback(uri.toString(), new ResponseListener((AppCompatActivity) requireActivity()) {

                                @Override
                                public void onResponse(NetworkManager.NetworkResult parResult) {

                                    // The answer may arrive after the fragment was removed;
                                    // isAdded keeps it from touching a gone activity.
                                    if (isAdded()) {
                                        dismissProgressDialog();
                                        // Any code from 200 to 399 counts as success, so redirects
                                        // are accepted too; 400 and above show the server's error
                                        // message.
                                        if (parResult.getResponseCode() >= 200 && parResult.getResponseCode() < 400) {
                                            if (mOAuthSuccesListener != null) {
                                                mOAuthSuccesListener.onSucces();
                                            }

                                        } else {
                                            Toast.makeText(getActivity(), parResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                    return true;
                }

                return false;
            }
        });

        if (mGetDataFromActivity != null)
            redirectUrl = mGetDataFromActivity.getUrl();

        // A leading slash marks a server-relative path: it is prefixed with SERVER_BASE_URL and
        // the server is asked for the actual authorization URL, which is loaded once it arrives.
        if (redirectUrl.startsWith("/")) {
            String fullUrl = PrimadeskNetworkManager.getInstanceSharedManager().SERVER_BASE_URL() + this.redirectUrl;

            showProgressDialog(null);

            PrimadeskNetworkManager.getInstanceSharedManager().getOAuthRedirectUrl(fullUrl, new ResponseListener((AppCompatActivity) requireActivity()) {
                @Override
                public void onResponse(NetworkManager.NetworkResult parResult) {
                    if (isAdded()) {
                        dismissProgressDialog();

                        if (parResult.isSucces()) {
                            loadUrlIntoWebView((String) parResult.getResultObj());
                        } else {
                            Toast.makeText(getActivity(), parResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        } else {
            // On first creation the URL is loaded; after recreation the saved WebView history and
            // page come back instead of restarting the login.
            if (savedInstanceState == null) {
                loadUrlIntoWebView(redirectUrl);
            } else {
                webView.restoreState(savedInstanceState);
            }
        }
        return view;
    }

    /**
     * Matches when the whole URL contains the server base URL and the path contains one of the
     * listed actions; for example <base>/app/oauth.action?code=1 matches, while the same path on
     * another host does not.
     */
    private boolean isPrimadeskOAuthEndpoint(Uri parUri) {
        boolean retVal = false;

        if (parUri.toString().contains(
                PrimadeskNetworkManager.getInstanceSharedManager().SERVER_BASE_URL())) {
            String path = parUri.getPath();

            if ((path != null)
                    && (path.contains("/facebookOauth.action")
                    || path.contains("/facebook.action")
                    || path.contains("/flickrOauth.action")
                    || path.contains("/flickr.action")
                    || path.contains("/google.action")
                    || path.contains("/myspaceOauth.action")
                    || path.contains("/myspace.action")
                    || path.contains("/skydrive.action")
                    || path.contains("/oauth.action")
                    || path.contains("/office365.action")
                    || path.contains("/sharefile.action") || path
                    .contains("/beboOauth.action"))) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Resets and shows the bar before each load so the progress callback can hide it again at 100.
     */
    private void loadUrlIntoWebView(String parUrl) {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(parUrl);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the full-URL branch of onCreateView restores this state.
        webView.saveState(outState);
    }


    /**
     * Implemented by the host to learn that the server accepted the OAuth callback.
     */
    public interface OAuthSuccesListener {
        void onSucces();
    }
}
