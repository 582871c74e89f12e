/*
 * Shows the list of file sources (pictures, local files, cloud drives, web and email) and sends
 * each tap either to a listing screen or to a connect or login screen. On attach, on every start
 * and whenever the fragment becomes visible, it fetches the user's document accounts, keeps one
 * per provider in fields and rebuilds the provider plugins from them. startActivity then uses
 * those plugins to choose between a provider's own activity and ProviderConnectActivity. For a
 * cloud source with a stored login email, the provider's API is probed first: success opens that
 * provider's list activity, and failure falls back to the plugin's connect flow. Activities
 * started with REQUEST_CODE that return RESULT_OK are reported to UserMainActivity as a printed
 * file.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralrolor.eprint.ppl.client.activities.Plugin;
import com.ralrolor.eprint.ppl.client.activities.ProviderPlugin;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.RetrofitClientInstance;
import com.ralrolor.mobileprint.data.network.ApiService;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.DropboxRequest;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxResponse;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxEntry;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxResponse;
import com.ralrolor.mobileprint.data.network.response.models.gDrive.GoogleDriveResults;
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.OfficeResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.Value;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.mobileprint.view.activity.AddEmailListActivity;
import com.ralrolor.mobileprint.view.activity.BoxDataListActivity;
import com.ralrolor.mobileprint.view.activity.DropBoxListActivity;
import com.ralrolor.mobileprint.view.activity.EmailDashboardActivity;
import com.ralrolor.mobileprint.view.activity.FileBrowser;
import com.ralrolor.mobileprint.view.activity.GoogleDriveDataListActivity;
import com.ralrolor.mobileprint.view.activity.ImageGallery;
import com.ralrolor.mobileprint.view.activity.OfficeDataListActivity;
import com.ralrolor.mobileprint.view.activity.ProviderConnectActivity;
import com.ralrolor.mobileprint.view.activity.UnifyleProviderActivity;
import com.ralrolor.mobileprint.view.activity.UserMainActivity;
import com.ralrolor.mobileprint.view.activity.WebPrintActivity;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;
import core.primadesk.com.sync.FileService;
import core.primadesk.com.sync.SyncService;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddFilesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, where a granted
     * result with this code replays the parked plugin.
     */
    public static final int PERMISSION_REQ_READ_EXTERNAL_STORAGE = 69;
    /**
     * Shared by every activity this fragment starts for a result; onActivityResult acts only on
     * this code.
     */
    public static final int REQUEST_CODE = 96;

    private static final String TAG_IMAGES = "images";
    private static final String TAG_FILES = "files";

    /**
     * OAuth client values sent, together with the stored refresh token, in the form that
     * handleSignInResult posts to the token endpoint.
     */
    private final String clientId = "YOUR_CLIENT_ID";
    private final String clientSecret = "YOUR_CLIENT_SECRET";

    /**
     * One document account per provider, set from the latest successful account fetch and reset to
     * null before each refill. fillPlugins passes them to the provider plugins, which
     * startActivity checks through getProvider.
     */
    private DocumentAccount dropBox;
    private DocumentAccount box;
    private DocumentAccount googleDrive;
    private DocumentAccount oneDrive;
    private DocumentAccount office365;
    private DocumentAccount web;
    private DocumentAccount email;

    /**
     * Rebuilt by fillPlugins after every account response, on success and on failure. They stay
     * null until the first response arrives.
     */
    private ProviderPlugin dropboxPlugin;
    private ProviderPlugin boxPluginPlugin;
    private ProviderPlugin googledrivePlugin;
    private ProviderPlugin onedrivePlugin;
    private ProviderPlugin office365Plugin;
    private ProviderPlugin webPlugin;
    private ProviderPlugin emailPlugin;

    /**
     * The plugin and id waiting while the storage permission dialog is open.
     * checkReadExternalStoragePermissionWithSavePlugin always sets the id to 0, so the replay
     * opens the plugin's own activity.
     */
    private Plugin currentPlagin;
    private int curentId;

    private TextView tvPictures;
    private TextView tvFilebrowser;
    private TextView tvDropbox;
    private TextView tvBoxnet;
    private TextView tvGoogledrive;
    private TextView tvOnedrive;
    private TextView tvOffice365;
    private TextView tvWeb;
    private TextView tvEmail;

    /**
     * Reused by getAllData, which clears and refills it before handing it to
     * OfficeDataListActivity.
     */
    private ArrayList<Value> officeDataList = new ArrayList<>();
    private ArrayList<DropBoxEntry> dropBoxEntries = new ArrayList<>();

    public AddFilesFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_share;
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        ApplicationData applicationData = ApplicationData.getInstance();
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {

        // The campus credentials are built from the email, token and organization stored in
        // RepositoryImpl, with a fixed third argument. They are set before the two services below
        // start.
        UserMgr.getInstance().setCredentials(
                Credentials.makeCampusUserCredentials(
                        RepositoryImpl.getInstance(RalrolorApplication.getAppContext()).getUserEmail(),
                        RepositoryImpl.getInstance(RalrolorApplication.getAppContext()).getAuthToken(),
                        "ignored",
                        RepositoryImpl.getInstance(RalrolorApplication.getAppContext()).getUserOrganization()));
        // The favourites sync signs in with these credentials; the file service watches the
        // folder it syncs to.
        requireActivity().startService(new Intent(getActivity(), SyncService.class));
        requireActivity().startService(new Intent(getActivity(), FileService.class));

        // Each source is a TextView in fragment_share, and all of them share this fragment as
        // their click listener.
        tvPictures = (TextView) view.findViewById(R.id.pictures_text_view);
        tvFilebrowser = (TextView) view.findViewById(R.id.filebrowser_text_view);
        tvDropbox = (TextView) view.findViewById(R.id.dropbox_text_view);
        tvBoxnet = (TextView) view.findViewById(R.id.box_text_view);
        tvGoogledrive = (TextView) view.findViewById(R.id.googledrive_text_view);
        tvOnedrive = (TextView) view.findViewById(R.id.onedrive_text_view);
        tvOffice365 = (TextView) view.findViewById(R.id.office365_text_view);
        tvWeb = (TextView) view.findViewById(R.id.web_text_view);
        tvEmail = (TextView) view.findViewById(R.id.email_text_view);

        tvPictures.setOnClickListener(this);
        tvFilebrowser.setOnClickListener(this);
        tvDropbox.setOnClickListener(this);
        tvBoxnet.setOnClickListener(this);
        tvGoogledrive.setOnClickListener(this);
        tvOnedrive.setOnClickListener(this);
        tvOffice365.setOnClickListener(this);
        tvEmail.setOnClickListener(this);
        tvWeb.setOnClickListener(this);

        // First account fetch. onStart and setUserVisibleHint fetch again, so the plugins track
        // accounts connected elsewhere.
        getUserDocumentsAccount();

    }


    @Override
    public void onClick(View v) {

        // Local sources go straight to their activity. Cloud sources probe the API when a login
        // email is stored. Web opens the print screen, and email picks the dashboard or the
        // add-account screen.
        switch (v.getId()) {
            case R.id.pictures_text_view:
                // A new plugin is built on each tap. Id 0 makes startActivity open the plugin's
                // own activity, ImageGallery here, with no provider attached.
                Plugin plugin = new Plugin(getString(R.string.dashboard_icon_picture), TAG_IMAGES, "PICTURESAPP",
                        ImageGallery.class, R.drawable.dashboard_eprint_picture_selector);
                // When permission is missing, the request is sent and the plugin is parked. The
                // activity then opens from onRequestPermissionsResult instead of here.
                if (checkReadExternalStoragePermissionWithSavePlugin(plugin)) {
                    startActivity(plugin, 0);
                }

                break;
            case R.id.filebrowser_text_view:
                plugin = new Plugin(getString(R.string.main_button_files), TAG_FILES, "FILEBROWSER",
                        FileBrowser.class, R.drawable.dashboard_eprint_filebrowser_selector);
                if (checkReadExternalStoragePermissionWithSavePlugin(plugin)) {
                    startActivity(plugin, 0);
                }


                break;
            case R.id.dropbox_text_view:
                // A non-null, non-empty login email stored under "dropbox" means a Dropbox login
                // was kept. The progress dialog shown next is hidden by the getAllDropBoxData
                // callbacks. Without an email, the plugin decides between the provider activity
                // and the connect screen.
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox").equals("")) {
                    showProgressDialog(getString(R.string.wait));

                    getAllDropBoxData(AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox"));
                } else {
                    startActivity(dropboxPlugin, Provider.PROVIDER_DROPBOX);
                }
                break;
            case R.id.box_text_view:
                // Same check under the "box" key. getAllBoxData hides the dialog in both of its
                // callbacks.
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "box") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "box").equals("")) {
                    showProgressDialog(getString(R.string.wait));

                    getAllBoxData(AppDataUtils.getCloudLoginEmail(getActivity(), "box"));
                } else {
                    startActivity(boxPluginPlugin, Provider.PROVIDER_BOXNET);
                }
                break;
            case R.id.googledrive_text_view:
                // Same check under the "gdrive" key. The Google Drive probe runs through Retrofit
                // and may continue into a token refresh.
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive").isEmpty()) {
                    showProgressDialog(getString(R.string.wait));

                    getAllGoogleDataData(AppDataUtils.getCloudLoginEmail(getActivity(), "gdrive"));
                } else {
                    startActivity(googledrivePlugin, Provider.PROVIDER_GOOGLE_DRIVE);
                }
                break;
            case R.id.onedrive_text_view:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive").isEmpty()) {
                    showProgressDialog(getString(R.string.wait));

                    // OneDrive shares getAllData with Office 365. Its path argument names the
                    // provider listed and the connect screen used on error.
                    getAllData("onedrive", AppDataUtils.getCloudLoginEmail(getActivity(), "onedrive"));
                } else {
                    startActivity(onedrivePlugin, Provider.PROVIDER_SKYDRIVE);
                }
                break;
            case R.id.office365_text_view:
                if (AppDataUtils.getCloudLoginEmail(getActivity(), "office365") != null && !AppDataUtils.getCloudLoginEmail(getActivity(), "office365").isEmpty()) {
                    showProgressDialog(getString(R.string.wait));

                    getAllData("office365", AppDataUtils.getCloudLoginEmail(getActivity(), "office365"));
                } else {
                    startActivity(office365Plugin, Provider.PROVIDER_OFFICE365);
                }
                break;
            case R.id.web_text_view:
                // The web print screen returns through onActivityResult with REQUEST_CODE, like
                // the other listing screens.
                startActivityForResult(new Intent(getContext(), WebPrintActivity.class), REQUEST_CODE);
                break;
            case R.id.email_text_view:

                // onStop hides this dialog once the next activity covers the fragment.
                showProgressDialog(getString(R.string.wait));

                try {
                    // A stored Outlook or Gmail login, or a stored mail account, opens the email
                    // dashboard. Otherwise the add-account screen opens in new-account mode.
                    EmailAccountList accounts = new PersistenceManager(getContext()).retrieveData(EmailAccountList.class);
                    // && binds tighter than ||, so the stored account count is consulted only when
                    // neither the Outlook nor the Gmail login email is stored.
                    if (loginStatus("outlook") || loginStatus("gmail") || accounts != null && accounts.size() > 0) {
                        startActivityForResult(new Intent(getContext(), EmailDashboardActivity.class), REQUEST_CODE);
                    } else {
                        Intent emailLoginIntent = new Intent();
                        emailLoginIntent.setClass(getContext(), AddEmailListActivity.class);
                        // The add-account screen receives 1 for the new-account extra and -1 for
                        // the edit-account extra.
                        emailLoginIntent.putExtra("ACTION_EMAIL_NEWACCOUNT", 1);
                        emailLoginIntent.putExtra("ACTION_EMAIL_EDITACCOUNT", -1);
                        startActivity(emailLoginIntent);
                    }
                } catch (Exception ex) {
                    Intent emailLoginIntent = new Intent();
                    emailLoginIntent.setClass(getContext(), AddEmailListActivity.class);
                    emailLoginIntent.putExtra("ACTION_EMAIL_NEWACCOUNT", 1);
                    emailLoginIntent.putExtra("ACTION_EMAIL_EDITACCOUNT", -1);
                    startActivity(emailLoginIntent);
                }

                break;
        }
    }

    /**
     * Returns true only when a non-null, non-empty login email is stored for the given type, for
     * example "gmail". Any exception during the lookup yields false.
     */
    public boolean loginStatus(String emailType) {
        boolean status = false;
        try {
            if (AppDataUtils.getLoginEmail(getActivity(), emailType) != null && !AppDataUtils.getLoginEmail(getActivity(), emailType).isEmpty()) {
                status = true;
            }
        } catch (Exception ex) {

        }
        return status;
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgressDialog();
    }

    /**
     * start activity based on the unique id
     *
     * @param plagin           plugin object
     * @param uniqueProviderId 0 opens the plugin's activity, any other id opens the provider connect screen
     *                         unless the plugin holds the document account of that provider
     */
    private void startActivity(Plugin plagin, int uniqueProviderId) {


        // Id 0, or a ProviderPlugin holding a document account, starts the plugin's own activity
        // for a result, and attaches the provider when the plugin is a ProviderPlugin. Nothing
        // starts if the fragment is detached or the plugin is null. Any other id opens
        // ProviderConnectActivity without a result.
        if (uniqueProviderId == 0
                || plagin instanceof ProviderPlugin && ((ProviderPlugin) plagin).getProvider() != null) {
            // A ProviderPlugin whose getProvider is non-null passes that value as
            // PROVIDER_PLUGIN_KEY. Plain plugins such as the pictures plugin add no provider
            // extra.
            Intent intent = new Intent();

            if (plagin instanceof ProviderPlugin) {
                if (((ProviderPlugin) plagin).getProvider() != null) {
                    intent.putExtra("PROVIDER_PLUGIN_KEY", ((ProviderPlugin) plagin).getProvider());
                }
            }

            // If the fragment is detached or the plugin is null, this branch launches nothing.
            if (getActivity() != null && plagin != null) {
                // 0, or the id of the document account's provider.
                intent.putExtra("UNIQUE_PROVIDER_ID_KEY", uniqueProviderId);
                intent.setClass(getActivity().getApplicationContext(), plagin.getActivity());
                startActivityForResult(intent, REQUEST_CODE);
            }
        } else {
            // With a null plugin and a non-zero id, the instanceof checks above fail, so the
            // connect screen opens for that id.
            Intent intentProvider = new Intent(getContext(),
                    ProviderConnectActivity.class);
            intentProvider.putExtra(
                    "UNIQUE_PROVIDER_ID_KEY",
                    uniqueProviderId);
            startActivity(intentProvider);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Refetches accounts on every start, so a provider connected while another activity was in
        // front is reflected when this fragment returns.
        getUserDocumentsAccount();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE with RESULT_OK notifies the host. The cast expects the host to be
        // UserMainActivity, and requireNonNull throws if the fragment is detached.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ((UserMainActivity) Objects.requireNonNull(getActivity())).notifyFilePrinted();
            }
        }
    }

    private void getUserDocumentsAccount() {
        // The dialog is hidden in the response only while the fragment is attached.
        showProgressDialog(getString(R.string.wait));
        PrimadeskNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>((AppCompatActivity) requireActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> result) {
                // A response arriving after detach is dropped entirely, including the call to
                // fillPlugins.
                if (getActivity() != null) {
                    hideProgressDialog();
                    if (result != null && result.isSucces()) {
                        // Every slot is cleared first, so a provider missing from the new list
                        // loses its old account. On the failure path the previous values are kept.
                        dropBox = null;
                        box = null;
                        googleDrive = null;
                        oneDrive = null;
                        office365 = null;
                        web = null;
                        email = null;

                        for (DocumentAccount documentAccount : result.getResultObj()) {
                            // When two accounts share a provider id, the later one in the list
                            // wins. Ids not named in the cases are ignored.
                            switch (documentAccount.getUniqueProviderId()) {
                                case Provider.PROVIDER_DROPBOX:
                                    dropBox = documentAccount;
                                    break;
                                case Provider.PROVIDER_BOXNET:
                                    box = documentAccount;
                                    break;
                                case Provider.PROVIDER_GOOGLE_DRIVE:
                                    googleDrive = documentAccount;
                                    break;
                                case Provider.PROVIDER_SKYDRIVE:
                                    oneDrive = documentAccount;
                                    break;
                                case Provider.PROVIDER_OFFICE365:
                                    office365 = documentAccount;
                                    break;
                                case 118:
                                    web = documentAccount;
                                    break;
                            }
                        }
                    } else {
                        // A failure shows a toast only when the result carries a non-empty error
                        // message. A null result shows nothing.
                        if (result != null && result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
                            Toast.makeText(getContext(), result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Runs on both success and failure, so the plugins are rebuilt from whatever
                    // the account fields now hold.
                    fillPlugins();
                }
            }
        });
    }

    /**
     * Fill plugins
     */
    private void fillPlugins() {
        // Every provider plugin pairs its document account, which may be null, with
        // UnifyleProviderActivity and its dashboard icon.
        dropboxPlugin = new ProviderPlugin(dropBox, "Dropbox", "dropbox", "DROPBOX",
                UnifyleProviderActivity.class, R.drawable.dashboard_eprint_dropbox_selector);

        boxPluginPlugin = new ProviderPlugin(box, "Box", "box", "BOXNET",
                UnifyleProviderActivity.class, R.drawable.dashboard_eprint_boxnet_selector);

        googledrivePlugin = new ProviderPlugin(googleDrive, "Google Drive", "googledrive", "GOOGLEDRIVE",
                UnifyleProviderActivity.class, R.drawable.dashboard_eprint_googledrive_selector);

        onedrivePlugin = new ProviderPlugin(oneDrive, "OneDrive", "onedrive", "ONEDRIVE",
                UnifyleProviderActivity.class, R.drawable.dashboard_eprint_onedrive_selector);

        office365Plugin = new ProviderPlugin(office365, "Office 365", "office365", "OFFICE365",
                UnifyleProviderActivity.class, R.drawable.dashboard_eprint_office365_selector);

        webPlugin = new ProviderPlugin(web, "Web", "web", "BROWSER",
                UnifyleProviderActivity.class, R.drawable.dashboard_eprint_web_selector);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible refetches the accounts and turns off the home button. Becoming hidden
        // does neither.
        if (isVisibleToUser) {
            getUserDocumentsAccount();
            setHomeButtonEnabled(false);
        }
    }

    /**
     * check external storage permission
     *
     * @param plagin plugin object
     * @return true or false flag
     */
    private boolean checkReadExternalStoragePermissionWithSavePlugin(Plugin plagin) {
        // When the fragment is detached, the check is skipped and true is returned. The caller's
        // launch then does nothing, because startActivity itself needs an activity.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQ_READ_EXTERNAL_STORAGE);
            // Parking the plugin after the request is safe, because the permission result arrives
            // later through a separate callback.
            currentPlagin = plagin;
            curentId = 0;
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is read, because exactly one permission is requested. A
        // denial, or an empty result array, shows the permission_denied toast.
        if (requestCode == PERMISSION_REQ_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(currentPlagin, curentId);
        } else {
            Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The path doubles as the provider key, "office365" or "onedrive", sent to the repository and
     * passed on to OfficeDataListActivity.
     */
    private void getAllData(final String path, final String userid) {

        RepositoryImpl.getInstance(getContext()).getAllData(path, userid, new RepositoryCallback<OfficeResponse>() {
            @Override
            public void onSuccess(OfficeResponse data) {
                // The list is cleared so items from an earlier listing do not mix with the new
                // response's values.
                officeDataList.clear();
                officeDataList.addAll(data.getValue());
                startActivity(OfficeDataListActivity.getLaunchIntent(getContext(), path, userid, officeDataList));
                hideProgressDialog();
            }

            @Override
            public void onError(ErrorResult error) {
                // On error, "office365" goes back through the Office 365 plugin, and any other
                // path goes through the OneDrive plugin.
                if (path.equals("office365")) {
                    startActivity(office365Plugin, Provider.PROVIDER_OFFICE365);

                } else {
                    startActivity(onedrivePlugin, Provider.PROVIDER_SKYDRIVE);

                }
                hideProgressDialog();
            }
        });

    }

    /**
     * Probes Google Drive with the stored access token. Tokens are keyed as "gdrive" plus the user
     * id, so for "user1" the key is "gdriveuser1".
     */
    public void getAllGoogleDataData(String userID) {

        Log.d("userName", " 0 =  " + userID);

        ApiService googleApiService =
                RetrofitClientInstance.getGoogleRetrofitInstance().create(ApiService.class);

        // Asks for up to 50 items whose parent is the root folder. Only the response status is
        // used; a success opens GoogleDriveDataListActivity with an empty folder argument.
        Call<GoogleDriveResults> call = googleApiService.getGoogleDriveDataList("50",
                "", "'root' in parents",
                "application/json", AppDataUtils.getAccessToken(getContext(), "gdrive" + userID));

        call.enqueue(new Callback<GoogleDriveResults>() {
            @Override
            public void onResponse(Call<GoogleDriveResults> call, Response<GoogleDriveResults> response) {
                if (response.isSuccessful()) {

                    startActivity(GoogleDriveDataListActivity.getLaunchIntent(getContext(), "gdrive", userID, ""));
                } else {
                    // On an error response, a missing or empty refresh token sends the user
                    // through the Google Drive plugin. Otherwise a token refresh is attempted.
                    if (AppDataUtils.getRefreshToken(getContext(), "gdrive" + userID) == null
                            || AppDataUtils.getRefreshToken(getContext(), "gdrive" + userID).isEmpty()) {
                        startActivity(googledrivePlugin, Provider.PROVIDER_GOOGLE_DRIVE);
                    } else {
                        Log.d("userName", " 2 =  gdrive" + userID);
                        handleSignInResult(userID, AppDataUtils.getRefreshToken(getContext(), "gdrive" + userID));
                    }
                }
            }

            @Override
            public void onFailure(Call<GoogleDriveResults> call, Throwable t) {
                // A transport failure follows the same rule as an error response: with no refresh
                // token the connect flow runs, and otherwise a refresh is attempted.
                if (AppDataUtils.getRefreshToken(getContext(), "gdrive" + userID) == null
                        || AppDataUtils.getRefreshToken(getContext(), "gdrive" + userID).isEmpty()) {
                    startActivity(googledrivePlugin, Provider.PROVIDER_GOOGLE_DRIVE);
                } else {
                    Log.d("userName", " 3 =  gdrive" + userID);
                    handleSignInResult(userID, AppDataUtils.getRefreshToken(getContext(), "gdrive" + userID));
                }
            }
        });
    }

    /**
     * Exchanges the refresh token for a new access token. It posts a form with the refresh_token
     * grant to the Google base URL followed by "oauth2/v4/token".
     */
    private void handleSignInResult(final String userName, final String refreshToken) {

        OkHttpClient ok = new OkHttpClient();

        RequestBody formBody = new FormEncodingBuilder()
                .add("grant_type", "refresh_token")
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("refresh_token", refreshToken)
                .build();

        final Request request = new Request.Builder()
                .url(RetrofitClientInstance.getGoogleRetrofitInstance().baseUrl() + "oauth2/v4/token")
                .post(formBody)
                .build();

        ok.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.d("userName", " 5 =  ");
                // A network failure on the refresh sends the user back through the Google Drive
                // connect flow.
                startActivity(googledrivePlugin, Provider.PROVIDER_GOOGLE_DRIVE);
                Log.e("LOG_TAG", e.toString());
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {

                try {
                    // If the body has no "access_token" field, get throws JSONException, which
                    // routes to the connect flow in the catch below.
                    JSONObject Jobject = new JSONObject(response.body().string());
                    String accessToken = Jobject.get("access_token").toString();
                    Log.d("userName", " 4 =  ");
                    startActivity(GoogleDriveDataListActivity.getLaunchIntent(getContext(), "gdrive", userName, ""));

                    // The token is stored with a "Bearer " prefix under the same "gdrive" plus
                    // user id key that getAllGoogleDataData reads, so the next probe sends it as
                    // the authorization value.
                    AppDataUtils.storeAccessToken(getContext(), "Bearer " + accessToken,
                            "gdrive" + userName);

                } catch (JSONException e) {
                    startActivity(googledrivePlugin, Provider.PROVIDER_GOOGLE_DRIVE);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Probes Dropbox with the token from getDropBoxAccessToken. Success opens DropBoxListActivity
     * for the stored "dropbox" login email.
     */
    private void getAllDropBoxData(final String loginEmail) {

        DropboxRequest dropboxRequest = new DropboxRequest("",
                false, false, false, false, true,
                true);

        ApiService dropboxApiService =
                RetrofitClientInstance.getDropboxRetrofitInstance().create(ApiService.class);

        Call<DropBoxResponse> call = dropboxApiService.getDropboxDataList(dropboxRequest,
                "application/json", AppDataUtils.getDropBoxAccessToken(getContext()));

        call.enqueue(new Callback<DropBoxResponse>() {
            @Override
            public void onResponse(Call<DropBoxResponse> call, Response<DropBoxResponse> response) {
                // Any unsuccessful status, as well as a transport failure below, falls back to the
                // Dropbox plugin, and the dialog is hidden in every branch.
                if (response.isSuccessful()) {
                    startActivity(DropBoxListActivity.getLaunchIntent(getContext(), AppDataUtils.getCloudLoginEmail(getActivity(), "dropbox"),
                            true, ""));
                    hideProgressDialog();
                } else {
                    startActivity(dropboxPlugin, Provider.PROVIDER_DROPBOX);
                    hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<DropBoxResponse> call, Throwable t) {
                startActivity(dropboxPlugin, Provider.PROVIDER_DROPBOX);
                hideProgressDialog();
            }
        });
    }

    /**
     * Asks the repository to list Box data for the login email. Success opens BoxDataListActivity,
     * and an error goes through the Box plugin; the dialog is hidden in both callbacks.
     */
    private void getAllBoxData(String loginEmail) {


        RepositoryImpl.getInstance(getContext()).getAllBoxData(loginEmail, new RepositoryCallback<BoxResponse>() {
            @Override
            public void onSuccess(BoxResponse data) {
                startActivity(BoxDataListActivity.getLaunchIntent(getContext(), AppDataUtils.getCloudLoginEmail(getActivity(), "box"),
                        true, ""));

                hideProgressDialog();
            }

            @Override
            public void onError(ErrorResult error) {
                startActivity(boxPluginPlugin, Provider.PROVIDER_BOXNET);
                hideProgressDialog();
            }
        });
    }

}
