/*
 * Shows a connect screen for one cloud storage provider and starts that provider's sign-in. The
 * provider is chosen by the integer id passed in the launch intent. onCreate reads the id, fills
 * the logo and two texts through three switch lookups, and wires the connect button to open
 * LoadMailUrlActivity with a provider key. A static flag on UserMainActivity is cleared on
 * creation and checked in onResume, so the screen closes itself once that flag is set to true. A
 * second path, startAuthentication, fetches the provider list, registers the matching account and
 * hands the returned URL to AddProviderOAuthActivity.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobileprint.R;

import core.primadesk.com.activities.AddProviderOAuthActivity;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;
import java.util.Objects;

public class ProviderConnectActivity extends BaseActivity {
    /**
     * Intent extra key holding the provider id; getData reads it, and a missing extra yields 0.
     */
    public static final String UNIQUE_PROVIDER_ID_KEY = "UNIQUE_PROVIDER_ID_KEY";

    private ImageView imgLogo;
    private TextView tvLoginText;
    private TextView tvNoteText;
    private TextView btnConnect;
    /**
     * Provider id from the intent, set in onCreate before any lookup runs; every switch in this
     * class branches on it.
     */
    private int curentProviderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider_connect);
        // Must run before the lookups below, because they all read curentProviderId.
        getData();
        // Clears the shared flag so a value left over from an earlier sign-in does not make
        // onResume close this screen at once.
        UserMainActivity.getSuccessAuth = false;

        imgLogo = findViewById(R.id.plugins_login_logo);
        tvLoginText = findViewById(R.id.plugins_login_text);
        tvNoteText = findViewById(R.id.plugins_login_text2);
        btnConnect = findViewById(R.id.plugins_login_button);

        imgLogo.setImageDrawable(getResources().getDrawable(getLoginLodoId()));
        tvLoginText.setText(getResources().getText(getLoginTextId()));
        tvNoteText.setText(getResources().getText(getLoginSecondaryTextId()));

        // Each known provider maps to a short key for LoadMailUrlActivity; for example,
        // PROVIDER_DROPBOX opens it with "dropbox". An id matching no case makes the button do
        // nothing. This screen stays open and closes later in onResume, once the flag is set.
        btnConnect.setOnClickListener(v -> {
            switch (curentProviderId) {
                case Provider.PROVIDER_GOOGLE_DRIVE: // Google Drive
                    startActivity(LoadMailUrlActivity.getLaunchIntent(ProviderConnectActivity.this, "gdrive"));
                    break;

                case Provider.PROVIDER_SKYDRIVE: // OneDrive
                    startActivity(LoadMailUrlActivity.getLaunchIntent(ProviderConnectActivity.this, "onedrive"));
                    break;

                case Provider.PROVIDER_DROPBOX: // Dropbox
                    startActivity(LoadMailUrlActivity.getLaunchIntent(ProviderConnectActivity.this, "dropbox"));
                    break;

                case Provider.PROVIDER_BOXNET: // Box
                    startActivity(LoadMailUrlActivity.getLaunchIntent(ProviderConnectActivity.this, "box"));
                    break;

                case Provider.PROVIDER_OFFICE365: // Office 365
                    startActivity(LoadMailUrlActivity.getLaunchIntent(ProviderConnectActivity.this, "office365"));
                    break;
            }

        });
    }

    private void getData() {
        // Uses 0 when the extra is absent, and 0 matches no provider case below.
        curentProviderId = getIntent().getIntExtra(UNIQUE_PROVIDER_ID_KEY, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the flag before finishing so it does not also close the next instance of this
        // screen.
        if(UserMainActivity.getSuccessAuth){
            UserMainActivity.getSuccessAuth = false;
            finish();
        }
    }

    /**
     * Maps the provider id to its logo drawable; an id matching no case returns 0.
     */
    private int getLoginLodoId() {
        int loginLogo = 0;

        switch (curentProviderId) {
            case Provider.PROVIDER_BOXNET:
                loginLogo = R.drawable.boxnet_logo;

                break;

            case Provider.PROVIDER_DROPBOX:
                loginLogo = R.drawable.dropbox_logo;

                break;

            case Provider.PROVIDER_GOOGLE_DRIVE:
                loginLogo = R.drawable.dashboard_googledrive_normal;

                break;

            case Provider.PROVIDER_SKYDRIVE:
                loginLogo = R.drawable.dashboard_onedrive_normal;

                break;

            case Provider.PROVIDER_OFFICE365:
                loginLogo = R.drawable.dashboard_office365_normal;

                break;
        }

        return loginLogo;
    }

    private int getLoginTextId() {
        // Starts at the error string so an unknown provider id still yields a valid resource to
        // show.
        int textId = R.string.error;

        switch (curentProviderId) {
            case Provider.PROVIDER_BOXNET:
                textId = R.string.connect_boxnet;

                break;

            case Provider.PROVIDER_DROPBOX:
                textId = R.string.connect_dropbox;

                break;

            case Provider.PROVIDER_GOOGLE_DRIVE:
                textId = R.string.connect_google_drive;

                break;

            case Provider.PROVIDER_SKYDRIVE:
                textId = R.string.connect_onedrive;

                break;

            case Provider.PROVIDER_OFFICE365:
                textId = R.string.connect_office365;

                break;
        }

        return textId;
    }

    /**
     * Picks the secondary note for the provider, with the same fallback to the error string as
     * getLoginTextId.
     */
    private int getLoginSecondaryTextId() {
        int textId = R.string.error;

        switch (curentProviderId) {
            case Provider.PROVIDER_BOXNET:
                textId = R.string.hp_not_remove_boxnet_files;
                break;

            case Provider.PROVIDER_DROPBOX:
                textId = R.string.hp_not_remove_files;

                break;

            case Provider.PROVIDER_GOOGLE_DRIVE:
                textId = R.string.hp_not_remove_google_drive_files;

                break;

            case Provider.PROVIDER_SKYDRIVE:
                textId = R.string.hp_not_remove_onedrive_files;

                break;

            case Provider.PROVIDER_OFFICE365:
                textId = R.string.hp_not_remove_office365_files;

                break;
        }

        return textId;
    }

    /**
     * Shows the wait dialog and asks the network manager for all content plan providers. On
     * success it passes each account whose unique provider id equals curentProviderId to
     * addDocumentAccount; on failure it shows the error text as a toast.
     */
    private void startAuthentication() {
        showProgressDialog(getString(R.string.wait));
        PrimadeskNetworkManager.getInstanceSharedManager().getAllContentPlanProviders(new ResponseListener(this) {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(NetworkManager.NetworkResult result) {
                hideProgressDialog();
                if (result.isSucces()) {
                    // The result object is cast unchecked to a list of DocumentAccount. If several
                    // accounts match, addDocumentAccount runs once for each, and each run starts
                    // its own request.
                    for (DocumentAccount mDocumentAccount : (ArrayList<DocumentAccount>) result.getResultObj()) {
                        if (mDocumentAccount.getUniqueProviderId() == curentProviderId) {
                            addDocumentAccount(mDocumentAccount);
                        }
                    }
                } else {
                    Toast.makeText(ProviderConnectActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Create document account to authenticate
     */
    private void addDocumentAccount(DocumentAccount mDocumentAcc) {
        // Only Office 365 gets a tenant value, "common"; for other providers the tenant argument
        // stays null.
        String tenant = null;
        if (curentProviderId == Provider.PROVIDER_OFFICE365) {
            tenant = "common";
        }
        // Builds the add-provider request from the account's display name, id and auth type, with
        // the id and auth type turned into strings. The three empty strings and the nulls fill the
        // remaining positional parameters.
        PrimadeskNetworkManager.AddProviderParams addDocumentAccuntParams =
                Objects.requireNonNull(PrimadeskNetworkManager.getInstanceSharedManager())
                        .new AddProviderParams(mDocumentAcc.getDisplayName(), "", "", "",
                        String.valueOf(mDocumentAcc.getId()), String.valueOf(mDocumentAcc.getAuthType()),
                        null, null, tenant, null, null, null, null, null, null, null);

        showProgressDialog(getResources().getString(R.string.wait));
        PrimadeskNetworkManager.getInstanceSharedManager().addProvider(addDocumentAccuntParams, new ResponseListener(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult result) {

                hideProgressDialog();
                if (result.isSucces()) {
                    // On success the result object is taken as the redirect URL for the OAuth
                    // step.
                    String successMessage = (String) result.getResultObj();
                    startAddOAuthProviderActivity(successMessage);
                } else {
                    // The server error "object-already-exists" gets a warning dialog whose button
                    // closes this screen; any other error only shows a toast and leaves the screen
                    // open.
                    if (result.getErrorMessage().equals("object-already-exists")) {
                        showMessage(getResources().getString(R.string.warning),
                                getResources().getString(R.string.object_already_exists), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                    } else {
                        Toast.makeText(ProviderConnectActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Passes the URL under "REDIRECT_URL" to AddProviderOAuthActivity, then closes this screen so
     * going back skips it.
     */
    private void startAddOAuthProviderActivity(String redirectUrl) {
        Intent intent = new Intent(this, AddProviderOAuthActivity.class);
        intent.putExtra("REDIRECT_URL", redirectUrl);
        startActivity(intent);
        finish();
    }
}
