/*
 * Drives the settings screen. It loads the user and the organization through the repository to
 * fill the header, organization, sub-organization and payments rows. It keeps one switch per cloud
 * storage provider in step with both the stored login emails and the server's document accounts.
 * Switches are set from code in fillPlugins and in onResume; the isScreenOpening and
 * isFragmentCreating flags keep those writes from starting link or unlink flows. Logout clears the
 * stored logins, then a background thread resets the persisted email accounts, clears the user and
 * opens the organization screen.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.MyOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.LocaleUtils;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.mobileprint.view.activity.OrganizationActivity;
import com.ralrolor.mobileprint.view.activity.ProviderConnectActivity;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;

/**
 * Serves as its own click listener for the rows and buttons, check listener for the five provider
 * switches and touch listener for the header, so each callback dispatches on the view id.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
    private static final String STRIPE_TAG = "stripe";
    private static final String iPay88_TAG = "iPay88";
    private TextView tvHeader;
    private ViewGroup blockProfile;
    private TextView organization;
    private ViewGroup blockPayments;
    private View blockPaymentsLine;
    private ViewGroup blockLogout;
    private View subOrganizationLine;

    private Button btnServerSettings;

    /**
     * Set from the repository on success, or from storage on error, and null until then; the
     * profile and payments clicks do nothing while it is null.
     */
    private User user;
    /**
     * Passed to the payments screen. It stays null if the organization request fails or has not
     * returned yet, and onError leaves the payments row as the layout defines it.
     */
    private MyOrganization myOrganization;

    private Switch switchDropbox, switchBox, switchGoogleDrive, switchOffice365, switchOneDrive;
    private Button btnSupport;

    /**
     * Last account the server returned for each provider; all five are reset to null on each
     * successful fetch. A provider missing from the result stays null, and fillPlugins then shows
     * its switch unchecked.
     */
    private DocumentAccount dropBox;
    private DocumentAccount box;
    private DocumentAccount googleDrive;
    private DocumentAccount oneDrive;
    private DocumentAccount office365;
    private ViewGroup blockSubOrganization;
    private Button btnAbout;
    private TextView subOrganizationTextView;
    /**
     * True only while fillPlugins or onResume sets the switches, so listener calls from them are ignored.
     */
    private boolean isScreenOpening;
    /**
     * True from attachFragmentViews until the first onResume; while it is true, onCheckedChanged
     * ignores every switch change made during view setup.
     */
    private boolean isFragmentCreating;
    /**
     * Mirrors the last setUserVisibleHint value; onStart fetches document accounts only when it is
     * true.
     */
    private boolean isFragmentVisible;

    @Override
    protected int getContentView() {
        return R.layout.fragment_settings;
    }

    /**
     * Only looks up views and raises isFragmentCreating; listeners are attached later in
     * initFragmentViews.
     */
    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        this.tvHeader = view.findViewById(R.id.tvHeader);
        this.blockProfile = view.findViewById(R.id.blockProfile);
        this.organization = view.findViewById(R.id.tv_organization);
        this.subOrganizationTextView = view.findViewById(R.id.tv_suborganization);
        this.blockSubOrganization = view.findViewById(R.id.blockSubOrganization);
        this.subOrganizationLine = view.findViewById(R.id.suborganizationLine);
        this.blockPayments = view.findViewById(R.id.blockPayments);
        this.blockPaymentsLine = view.findViewById(R.id.blockPaymentsLine);
        this.blockLogout = view.findViewById(R.id.blockLogout);
        this.btnServerSettings = view.findViewById(R.id.btnServerSettings);
        this.btnSupport = view.findViewById(R.id.btnSupport);
        this.btnAbout = view.findViewById(R.id.btnAbout);
        this.isFragmentCreating = true;


        this.switchDropbox = view.findViewById(R.id.switchDropbox);
        this.switchBox = view.findViewById(R.id.switchBox);
        this.switchGoogleDrive = view.findViewById(R.id.switchGoogleDrive);
        this.switchOffice365 = view.findViewById(R.id.switchOffice365);
        this.switchOneDrive = view.findViewById(R.id.switchOneDrive);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        this.blockProfile.setOnClickListener(this);
        this.blockPayments.setOnClickListener(this);
        this.blockLogout.setOnClickListener(this);
        this.btnServerSettings.setOnClickListener(this);
        this.btnSupport.setOnClickListener(this);
        this.btnAbout.setOnClickListener(this);

        this.switchDropbox.setOnCheckedChangeListener(this);
        this.switchBox.setOnCheckedChangeListener(this);
        this.switchGoogleDrive.setOnCheckedChangeListener(this);
        this.switchOffice365.setOnCheckedChangeListener(this);
        this.switchOneDrive.setOnCheckedChangeListener(this);

        setHomeButtonEnabled(false);

        tvHeader.setOnTouchListener(this);
        showProgressDialog(getResources().getString(R.string.wait));
        // On success the fetched user is cached in StorageImpl and the sub-organization row is set
        // up. On error the cached user is shown instead, and the sub-organization row keeps its
        // layout state.
        RepositoryImpl.getInstance(getContext()).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (getActivity() == null) return;
                hideProgressDialog();
                SettingsFragment.this.user = user;
                if (SettingsFragment.this.user != null) {
                    // user_welcome is a format string that receives the username as its single
                    // argument.
                    SettingsFragment.this.tvHeader.setText(String.format(getResources().getString(R.string.user_welcome), SettingsFragment.this.user.getUsername()));
                    SettingsFragment.this.organization.setText(SettingsFragment.this.user.getOrganizationName());
                    StorageImpl.getInstance(getContext()).setUser(SettingsFragment.this.user);
                    setupSubOrganizationBlock(SettingsFragment.this.user.getSubOrganizationName());
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                if (getActivity() == null) return;
                hideProgressDialog();
                SettingsFragment.this.user = StorageImpl.getInstance(getContext()).getUser();
                if (SettingsFragment.this.user != null) {
                    SettingsFragment.this.tvHeader.setText(String.format(getResources().getString(R.string.user_welcome), SettingsFragment.this.user.getUsername()));
                    SettingsFragment.this.organization.setText(SettingsFragment.this.user.getOrganizationName());
                }
            }
        });
        getMyOrganizations();
    }

    /**
     * Null hides both the row and its divider and blanks the text. Any non-null name, even an
     * empty one, shows them.
     */
    private void setupSubOrganizationBlock(String subOrganizationName) {
        boolean hasSubOrganization = subOrganizationName != null;
        blockSubOrganization.setVisibility(hasSubOrganization ? View.VISIBLE : View.GONE);
        subOrganizationLine.setVisibility(hasSubOrganization ? View.VISIBLE : View.GONE);
        subOrganizationTextView.setText(hasSubOrganization ? subOrganizationName : "");
    }

    /**
     * Fetches the user's document accounts and stores each in one of five fields by provider id.
     * Ids outside those five are ignored, and a later account with the same id replaces an earlier
     * one. On failure the fields keep their previous values and the error is shown as a toast.
     * fillPlugins runs in both branches, so after any response the switches match the current
     * fields.
     */
    private void getUserDocumentsAccount() {
        showProgressDialog(getResources().getString(R.string.wait));
        PrimadeskNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>((AppCompatActivity) requireActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> result) {
                hideProgressDialog();
                if (result.isSucces()) {
                    // Cleared first so that an account removed on the server leaves its switch
                    // unchecked instead of keeping a stale object.
                    dropBox = null;
                    box = null;
                    googleDrive = null;
                    oneDrive = null;
                    office365 = null;
                    for (DocumentAccount provider : result.getResultObj()) {
                        switch (provider.getUniqueProviderId()) {
                            case Provider.PROVIDER_DROPBOX:
                                dropBox = provider;
                                break;
                            case Provider.PROVIDER_BOXNET:
                                box = provider;
                                break;
                            case Provider.PROVIDER_GOOGLE_DRIVE:
                                googleDrive = provider;
                                break;
                            case Provider.PROVIDER_SKYDRIVE:
                                oneDrive = provider;
                                break;
                            case Provider.PROVIDER_OFFICE365:
                                office365 = provider;
                                break;
                        }
                    }

                } else {
                    Toast.makeText(getContext(), result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                fillPlugins();
            }
        });
    }

    /**
     * A switch is checked only when its account exists and reports itself authorized; a null or
     * unauthorized account leaves it unchecked.
     */
    private void fillPlugins() {
        isScreenOpening = true;
        switchDropbox.setChecked(dropBox != null && dropBox.isAuthorized());
        switchBox.setChecked(box != null && box.isAuthorized());
        switchGoogleDrive.setChecked(googleDrive != null && googleDrive.isAuthorized());
        switchOneDrive.setChecked(oneDrive != null && oneDrive.isAuthorized());
        switchOffice365.setChecked(office365 != null && office365.isAuthorized());
        isScreenOpening = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentCreating = false;
        isScreenOpening = true;
        setswitchButtonStatus();
        isScreenOpening = false;
    }

    /**
     * Each switch is checked when its provider key ("dropbox", "box", "office365", "onedrive",
     * "gdrive") has a non-null, non-empty stored login email. Logout and unlink store an empty
     * string under these keys, and that is what unchecks the switches here. The method does not
     * raise isScreenOpening itself; onResume wraps it for that reason.
     */
    public void setswitchButtonStatus() {
        if (AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox").equals("")) {
            switchDropbox.setChecked(true);
        } else {
            switchDropbox.setChecked(false);
        }
        if (AppDataUtils.getCloudLoginEmail(getActivity(), "box") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "box").equals("")) {
            switchBox.setChecked(true);
        } else {
            switchBox.setChecked(false);
        }
        if (AppDataUtils.getCloudLoginEmail(getActivity(), "office365") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "office365").isEmpty()) {
            switchOffice365.setChecked(true);
        } else {
            switchOffice365.setChecked(false);
        }
        if (AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive").isEmpty()) {
            switchOneDrive.setChecked(true);
        } else {
            switchOneDrive.setChecked(false);
        }
        if (AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive").isEmpty()) {
            switchGoogleDrive.setChecked(true);
        } else {
            switchGoogleDrive.setChecked(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isFragmentVisible) {
            getUserDocumentsAccount();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blockProfile:
                if (user != null) {
                    addFragment(ProfileFragment.getInstance(user), true);
                }
                break;
            case R.id.blockPayments:
                if (user != null) {
                    addFragment(PaymentsAndTransactionsFragment.getInstance(myOrganization), true);
                }
                break;
            case R.id.blockLogout:
                // The "gmail" and "outlook" login emails are cleared with null, while the cloud
                // keys, including "gmail", are set to empty strings. The stored access token is
                // then emptied before logout starts the background work.
                AppDataUtils.storeLoginEmail(getActivity(), null, "gmail");
                AppDataUtils.storeLoginEmail(getActivity(), null, "outlook");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "dropbox");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "box");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "office365");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "onedrive");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "gmail");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "gdrive");
                AppDataUtils.storeDropBoxAccessToken(getContext(), "");
                logout();
                break;
            case R.id.btnServerSettings:
                addFragment(ServerSettingsFragment.getInstance(), true);
                break;
            case R.id.btnSupport:
                sendToSupport();
                break;
            case R.id.btnAbout:
                openAbout();
                break;

        }
    }

    /**
     * Starts a new thread named ePrintPersister that runs AsynchPersister and returns at once, so
     * the switch to the organization screen happens later, on that thread.
     */
    public synchronized void logout() {
        AsynchPersister assynchPersister = new AsynchPersister();
        Thread persisterThread = new Thread(assynchPersister, "ePrintPersister");
        persisterThread.start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownMs = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacksAndMessages(null);

                if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                    // it was not a tap
                    numberOfTaps = 0;
                    lastTapTimeMs = 0;
                    break;
                }

                if ((numberOfTaps > 0) && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                    numberOfTaps += 1;
                } else {
                    numberOfTaps = 1;
                }

                lastTapTimeMs = System.currentTimeMillis();

                // a triple tap on the header reveals the server settings button
                if (numberOfTaps == 3) {
                    btnServerSettings.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Tap state for onTouch: the number of consecutive quick taps, the time of the last down
     * event, and the time the last counted tap ended, all taken from System.currentTimeMillis.
     */
    private int numberOfTaps = 0;
    private long touchDownMs = 0;
    private long lastTapTimeMs = 0;
    private Handler handler = new Handler();

    private void openAbout() {
        addFragment(AboutFragment.newInstance(), true);
    }

    /**
     * Builds a plain-text send intent addressed to the support address resource. The body holds
     * the app version, username, user email, device manufacturer and model, and the OS release. If
     * no activity can handle the intent, a toast reports that no email app is installed.
     */
    private void sendToSupport() {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String device = getString(R.string.about_support_device_text);
        final String brand = Build.MANUFACTURER;
        final String model = Build.MODEL;
        final String androidVersion = getString(R.string.about_support_os);
        final String androidVer = Build.VERSION.RELEASE;
        emailIntent.setType("text/plain");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.about_support_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.about_support_email_subject));
        // The body has one line each for the version, username and email, then a device line with
        // label, manufacturer, model and OS label. The release follows the OS label with no space,
        // and two newlines end the body.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.about_support_email_text) + " " + AppDataUtils.getVersion(getContext()) + "\n" + getString(R.string.username_support) + " " + RepositoryImpl.getInstance(RalrolorApplication.getAppContext()).getUserName() + "\n" + getString(R.string.user_email) + " " + RepositoryImpl.getInstance(RalrolorApplication.getAppContext()).getUserEmail() + " " + "\n" + device + " " + brand + " " + model + " " + androidVersion + androidVer + "\n" + "\n");
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no email applications installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (!isScreenOpening && !isFragmentCreating) {
            switch (compoundButton.getId()) {
                case R.id.switchBox:
                    handleLinkUnlinkAccount(box, Provider.PROVIDER_BOXNET, checked);
                    break;
                case R.id.switchDropbox:
                    handleLinkUnlinkAccount(dropBox, Provider.PROVIDER_DROPBOX, checked);
                    break;
                case R.id.switchGoogleDrive:
                    handleLinkUnlinkAccount(googleDrive, Provider.PROVIDER_GOOGLE_DRIVE, checked);
                    break;
                case R.id.switchOffice365:
                    handleLinkUnlinkAccount(office365, Provider.PROVIDER_OFFICE365, checked);
                    break;
                case R.id.switchOneDrive:
                    handleLinkUnlinkAccount(oneDrive, Provider.PROVIDER_SKYDRIVE, checked);
                    break;

            }
        }
    }

    /**
     * A check starts linking. An uncheck maps the provider id to the storage key that
     * setswitchButtonStatus reads and to a display name for the confirm dialog. An id outside the
     * five does nothing.
     */
    private void handleLinkUnlinkAccount(DocumentAccount account, int uniqueProviderId, boolean switchChecked) {
        if (switchChecked) {
            linkAccount(uniqueProviderId);
        } else {
            String providerKey = "";
            switch (uniqueProviderId) {
                case Provider.PROVIDER_DROPBOX:
                    providerKey = "dropbox";
                    removeLinkAccount("Dropbox", providerKey, uniqueProviderId);
                    break;
                case Provider.PROVIDER_BOXNET:
                    providerKey = "box";
                    removeLinkAccount("Box", providerKey, uniqueProviderId);
                    break;
                case Provider.PROVIDER_GOOGLE_DRIVE:
                    providerKey = "gdrive";
                    removeLinkAccount("Google Drive", providerKey, uniqueProviderId);
                    break;
                case Provider.PROVIDER_SKYDRIVE:
                    providerKey = "onedrive";
                    removeLinkAccount("OneDrive", providerKey, uniqueProviderId);
                    break;
                case Provider.PROVIDER_OFFICE365:
                    providerKey = "office365";
                    removeLinkAccount("Office365", providerKey, uniqueProviderId);
                    break;
            }
        }
    }

    /**
     * OK clears the provider's stored login email, and for "dropbox" also the stored access token;
     * the switch is already off, so nothing else changes on screen. Cancel calls resetCheck to
     * turn the switch back on. setCancelable(false) makes the user pick one of the two buttons.
     */
    public void removeLinkAccount(String accountName, String providerKey, int uniqueProviderId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.do_you_want_to_unlink, accountName));
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    AppDataUtils.storeCloudLoginEmail(getActivity(), "", providerKey);
                    if (providerKey.equals("dropbox")) {
                        AppDataUtils.storeDropBoxAccessToken(getContext(), "");
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> resetCheck(uniqueProviderId));
        builder.setCancelable(false);
        if (getActivity() != null) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Turns the provider's switch back on; ids outside the five are ignored.
     */
    public void resetCheck(int uniqueProviderId) {
        switch (uniqueProviderId) {
            case Provider.PROVIDER_DROPBOX:
                switchDropbox.setChecked(true);
                break;
            case Provider.PROVIDER_BOXNET:
                switchBox.setChecked(true);
                break;
            case Provider.PROVIDER_GOOGLE_DRIVE:
                switchGoogleDrive.setChecked(true);
                break;
            case Provider.PROVIDER_SKYDRIVE:
                switchOneDrive.setChecked(true);
                break;
            case Provider.PROVIDER_OFFICE365:
                switchOffice365.setChecked(true);
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isFragmentVisible = isVisibleToUser;
        if (isVisibleToUser) {
            getUserDocumentsAccount();
        }
        if (!isVisibleToUser) {
            if (btnServerSettings.getVisibility() == View.VISIBLE) {
                btnServerSettings.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the connect screen only when the provider has no stored login email; if one exists,
     * the switch just stays on and nothing is requested.
     */
    private void linkAccount(int uniqueProviderId) {

        switch (uniqueProviderId) {
            case Provider.PROVIDER_DROPBOX:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox") == null || AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox").equals("")) {
                    startConnectActivity(uniqueProviderId);
                }
                break;
            case Provider.PROVIDER_BOXNET:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "box") == null || AppDataUtils.getCloudLoginEmail(getActivity(), "box").equals("")) {
                    startConnectActivity(uniqueProviderId);
                }
                break;
            case Provider.PROVIDER_GOOGLE_DRIVE:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive") == null || AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive").isEmpty()) {
                    startConnectActivity(uniqueProviderId);
                }
                break;
            case Provider.PROVIDER_SKYDRIVE:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive") == null || AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive").isEmpty()) {
                    startConnectActivity(uniqueProviderId);
                }
                break;
            case Provider.PROVIDER_OFFICE365:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "office365") == null || AppDataUtils.getCloudLoginEmail(getActivity(), "office365").isEmpty()) {
                    startConnectActivity(uniqueProviderId);
                }
                break;
        }
    }

    /**
     * Passes the provider id as an int extra under "UNIQUE_PROVIDER_ID_KEY". No result is awaited;
     * onResume refreshes the switches when the fragment comes back.
     */
    public void startConnectActivity(int uniqueProviderId) {
        Intent connectActivity = new Intent(getContext(), ProviderConnectActivity.class);
        connectActivity.putExtra("UNIQUE_PROVIDER_ID_KEY", uniqueProviderId);
        startActivity(connectActivity);
    }

    /**
     * Asks for confirmation, then deletes a server-side account by its provider id; a null account
     * shows nothing. Cancel refetches the accounts, so the switches return to the server's state.
     */
    public void unlinkAccount(DocumentAccount account) {
        if (account != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.do_you_want_to_unlink, getDocumentAccountName(account)));
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        deleteProviderById(account.getProviderId());
                    });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                getUserDocumentsAccount();
            });
            builder.setCancelable(false);
            if (getActivity() != null) {
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Maps two display names to labels, e.g. "DropboxV2" becomes "Dropbox"; every other name
     * passes through unchanged. A null display name throws a NullPointerException in the string
     * switch.
     */
    private String getDocumentAccountName(DocumentAccount account) {
        String name = account.getDisplayName();
        switch (name) {
            case "DropboxV2":
                name = "Dropbox";
                break;
            case "Office365":
                name = "Office 365";
                break;
        }
        return name;
    }

    /**
     * Does nothing to the UI if the fragment has lost its context by the time the response
     * arrives. On success it shows a toast and refetches the accounts, so the deleted provider's
     * switch turns off. A failure or null result shows the error message, or "Empty response", as
     * a toast.
     */
    private void deleteProviderById(int providerId) {
        showProgressDialog(getString(R.string.wait));
        PrimadeskNetworkManager.getInstanceSharedManager().deleteProviderById(providerId, new ResponseListener((AppCompatActivity) requireActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult result) {
                if (getContext() != null) {
                    hideProgressDialog();
                    if (result != null && result.isSucces()) {
                        Toast.makeText(getContext(), R.string.deleted_account, Toast.LENGTH_SHORT).show();
                        getUserDocumentsAccount();
                    } else {
                        String message = result != null ? result.getErrorMessage() : "Empty response";
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Shares the organization with LocaleUtils and shows the payments row and its divider only
     * when a credit provider name is set. Errors are ignored, leaving the row as the layout
     * defines it.
     */
    private void getMyOrganizations() {
        RepositoryImpl.getInstance(getActivity()).getOrganization(new RepositoryCallback<MyOrganization>() {
            @Override
            public void onSuccess(MyOrganization myOrganizations) {
                if (getActivity() == null) return;
                LocaleUtils.getInstance().setOrganization(myOrganizations);
                SettingsFragment.this.myOrganization = myOrganizations;
                if (myOrganizations.getCreditProviderName() != null) {
                    SettingsFragment.this.blockPayments.setVisibility(View.VISIBLE);
                    SettingsFragment.this.blockPaymentsLine.setVisibility(View.VISIBLE);
                } else {
                    SettingsFragment.this.blockPayments.setVisibility(View.GONE);
                    SettingsFragment.this.blockPaymentsLine.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {

            }
        });
    }


    /**
     * Runs on the logout thread. It persists a freshly built EmailAccountList over the stored one
     * and logs any exception. In finally it clears the stored user, opens the organization screen
     * with FLAG_ACTIVITY_CLEAR_TOP and finishes the current activity if one is still attached.
     * Because this is in finally, a failed persist still completes the logout.
     */
    private class AsynchPersister implements Runnable {
        public synchronized void run() {
            try {
                PersistenceManager pMgr = new PersistenceManager(getContext());
                EmailAccountList eal = new EmailAccountList();

                pMgr.persistData(EmailAccountList.class, eal);
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "ApplicationData::AsynchPersister " + e.getMessage());
            } finally {

                StorageImpl.getInstance(getContext()).clearUser();
                Intent intent = new Intent(getContext(), OrganizationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }
}
