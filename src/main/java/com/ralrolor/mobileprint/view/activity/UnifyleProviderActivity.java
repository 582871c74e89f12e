/*
 * Lets the user browse a cloud document account folder by folder, tick printable files and send
 * them to the server for printing. getData reads the account and provider type from the launching
 * intent. onResume then either lists the account root through downloadRootTree or starts OAuth,
 * and the login button begins adding a new account. Folder taps go through downloadTree, which
 * keeps mTree as the stack of opened folders and hands each listing to updateList; file taps add
 * or remove entries in mSelectedFiles, which TreeAdapter and updateBottomBar read. The print bar
 * calls downloadFiles, which uploads the selection and finishes with RESULT_OK when every file
 * succeeds.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.UploadFileFromProviderRequest;
import com.ralrolor.mobileprint.data.network.response.FileFromProvider;
import com.ralrolor.mobileprint.utils.SupportedFileTypesUtil;
import com.ralrolor.mobileprint.utils.UserMessage;

import core.primadesk.com.activities.AddProviderOAuthActivity;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own fields it shares the static UserMainActivity.getSuccessAuth flag, which onCreate
 * clears and onResume reads, and it sends every server request through the shared
 * PrimadeskNetworkManager instance.
 */
public class UnifyleProviderActivity extends BaseActivity {

    /**
     * Indexes of the two ViewFlipper children: setScreen maps SCREEN_LOGIN to child 0 and
     * SCREEN_LIST to child 1, and onBackPressed tests child 0 directly.
     */
    private static final int SCREEN_LOGIN = 0;
    private static final int SCREEN_LIST = 1;

    private ViewFlipper mFlipper;
    private ListView mList;
    private TextView mSubmit;
    private LinearLayout mPrintlayout_container;
    private TextView mPrintlayout_numberoffiles;
    private TextView mPrintlayout_sizeoffiles;
    private ImageView mPlugins_login_logo;
    private ProgressDialog mDownloadDialog;
    private TextView mPrintlayout_typeoffile;
    private TextView mPlugins_login_text;
    private TextView mPlugins_login_text2;
    private FrameLayout progressBarFrameLayout;

    /**
     * Entries of the folder now shown; updateList replaces the whole list, and TreeAdapter and the
     * item click listener read it by position.
     */
    private List<Document> mFiles;
    /**
     * Files ticked across all folders, matched by path rather than by object; each one carries a
     * copy of mTree from when it was ticked, so folder rows can count the selections beneath them.
     */
    private ArrayList<Document> mSelectedFiles;
    private HashSet<String> supportedFileTypes;
    private String mCurrentPath;
    private TreeAdapter mListAdapter;
    /**
     * Stack of opened folders from the account's top level down to the shown folder; it is empty
     * while the top level is shown. It builds the path label and drives back navigation.
     */
    private Stack<Document> mTree;
    private LinearLayout mPrintlayout_printcontainer;
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity;
     * blinkBottomBar posts its background reset through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Account passed in by the launcher; null means no account is connected yet, which
     * authenticated and authorized test for.
     */
    private DocumentAccount provider;
    private TextView folderPath;
    private LinearLayout no_files;
    /**
     * Provider type from the intent, 0 when the extra is missing; it picks the login logo, both
     * login texts and what the login button does.
     */
    private int curentProviderId;

    /**
     * Reads mFiles on every call rather than keeping its own copy; updateList builds a new adapter
     * each time it swaps the list.
     */
    class TreeAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public TreeAdapter() {
            mInflater = (LayoutInflater) UnifyleProviderActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int pos) {
            return mFiles.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the id, so an id identifies a row only within one folder
            // listing.
            return (long) pos;
        }

        /**
         * Child views of one row, cached as the row's tag so recycled rows skip findViewById; the
         * item click listener also reads checkBox from it.
         */
        class ViewHolder {
            public TextView name;
            public TextView size;
            public TextView path;
            public TextView selected;
            public CheckBox checkBox;
            public RelativeLayout loading_container;
            public ProgressBar loading_progressbar;
            public ImageView icon;
            public ImageView loading_image;
            public int position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled row is offered; otherwise it reuses the holder saved
            // in that row's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filebrowser_listelement, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.filebrowser_element_filename);
                holder.size = (TextView) convertView.findViewById(R.id.filebrowser_element_filesize);
                holder.path = (TextView) convertView.findViewById(R.id.filebrowser_element_filepath);
                holder.selected = (TextView) convertView.findViewById(R.id.filebrowser_element_selected);
                holder.icon = (ImageView) convertView.findViewById(R.id.filebrowser_editimage);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.filebrowser_element_checkbox);
                holder.loading_container = (RelativeLayout) convertView
                        .findViewById(R.id.filebrowser_element_loading_container);
                holder.loading_progressbar = (ProgressBar) convertView
                        .findViewById(R.id.filebrowser_element_loading_progressbar);
                holder.loading_image = (ImageView) convertView
                        .findViewById(R.id.filebrowser_element_loading_image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Document item = mFiles.get(pos);
            // A null entry is logged and gets null instead of a row view.
            if (item == null) {
                Log.e(Constants.LOG_TAG, "BoxNet.TreeAdapter:getView item is null");
                return null;
            }

            // Taps are handled by the list's item listener, so the checkbox is made non-clickable
            // and non-focusable; a focusable box in a row would take the touch away from the
            // ListView.
            holder.path.setVisibility(View.GONE);
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);

            holder.name.setText(item.getName());
            holder.position = pos;

            // File rows show a checkbox and size. Each visual state is set again here because a
            // recycled row may last have shown a folder or a ticked file.
            if (!item.isFolder()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.size.setVisibility(View.VISIBLE);
                holder.selected.setVisibility(View.GONE);

                holder.name.setTextColor(getResources().getColor(R.color.black));
                holder.size.setText(Util.formatSize(item.getSize()));
                holder.checkBox.setChecked(false);
                holder.icon.setImageResource(FileSystemTools.getFileIcon(item.getName()));
                holder.loading_container.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);

                //if already selected, check item
                for (Document selected_item : mSelectedFiles) {
                    // Matching is by path, so a Document fetched again after navigating back still
                    // shows as ticked.
                    if (item.getPath().equals(selected_item.getPath())) {
                        holder.checkBox.setChecked(true);
                    }
                }
            } else {
                // Folder rows hide the checkbox and size and show instead how many selected files
                // lie below this folder.
                holder.checkBox.setVisibility(View.GONE);
                holder.size.setVisibility(View.GONE);
                holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));
                holder.icon.setImageResource(R.drawable.icon_email_folder);
                holder.loading_container.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);

                // count selected files that lie below this folder
                int selected_count = 0;
                for (Document selected_item : mSelectedFiles) {
                    for (Document parentFolder : selected_item.getParentTree()) {
                        // A selected file adds one when this folder's path is in its saved parent
                        // tree.
                        if (parentFolder.getPath().equals(item.getPath())) {
                            selected_count++;
                            // The break counts each selected file at most once for a folder.
                            // Example: files ticked inside /A and /A/B give folder A a count of 2
                            // and folder B a count of 1, and files ticked at the top level count
                            // toward no folder.
                            break;
                        }
                    }
                }
                if (selected_count > 0) {
                    holder.selected.setVisibility(View.VISIBLE);
                    holder.selected.setText(Integer.toString(selected_count));
                } else {
                    holder.selected.setVisibility(View.GONE);
                }
            }

            // A non-clickable row view leaves taps to the ListView, whose item click listener does
            // the selecting.
            convertView.setClickable(false);
            convertView.setTag(holder);

            return convertView;
        }

    }

    /**
     * True once an account was passed in, whether or not it is authorized.
     */
    private boolean authenticated() {
        return provider != null;
    }

    /**
     * Needs both an account and its authorized flag; onResume uses it to choose between listing
     * files and starting OAuth.
     */
    private boolean authorized() {
        return provider != null && provider.isAuthorized();
    }

    /**
     * The intent is read before the views are built because the login logo and texts depend on
     * curentProviderId. The lists and folder stack are created here so that onResume, which runs
     * next, can clear mTree.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unifyle_provider);
        setHomeButtonEnabled(true);

        // Clears the shared flag so that onResume, which finishes the activity when it finds the
        // flag set, does not close this fresh start.
        UserMainActivity.getSuccessAuth = false;
        getData();

        progressBarFrameLayout = (FrameLayout) findViewById(R.id.progress_bar_frame_layout);

        mPlugins_login_logo = (ImageView) findViewById(R.id.plugins_login_logo);
        mPlugins_login_text = (TextView) findViewById(R.id.plugins_login_text);
        mPlugins_login_text2 = (TextView) findViewById(R.id.plugins_login_text2);
        mPlugins_login_logo.setImageDrawable( getResources().getDrawable(getLoginLodoId()));
        mPlugins_login_text.setText(getResources().getText(getLoginTextId()));
        mPlugins_login_text2.setText(getResources().getText(getLoginSecondaryTextId()));

        mSubmit = (TextView) findViewById(R.id.plugins_login_button);

        mFlipper = (ViewFlipper) findViewById(R.id.unifyle_provider_viewFlipper);
        mList = (ListView) findViewById(R.id.unifyle_provider_list);
        mPrintlayout_container = (LinearLayout) findViewById(R.id.printlayout_container);
        mPrintlayout_numberoffiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
        mPrintlayout_sizeoffiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);
        mPrintlayout_printcontainer =  (LinearLayout) findViewById(R.id.printlayout_printcontainer);
        folderPath = (TextView) findViewById(R.id.unifyle_provider_path);
        no_files = (LinearLayout)findViewById(R.id.plugins_empty_folder);
        mPrintlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);

        mFiles = new ArrayList<>();
        mSelectedFiles = new ArrayList<>();
        mTree = new Stack<>();
        // The login action depends on the provider type: the first case fetches the provider
        // catalogue and starts OAuth through startAuthentication, the other known types open
        // LoadMailUrlActivity with a provider key, and unknown types do nothing.
        mSubmit.setOnClickListener(v -> {

            switch (curentProviderId) {
                case Provider.PROVIDER_GOOGLE_DRIVE:
                    startAuthentication();
                    break;
                case Provider.PROVIDER_BOXNET:
                    startActivity(LoadMailUrlActivity.getLaunchIntent(this, "box"));
                    break;
                case Provider.PROVIDER_DROPBOX:
                    startActivity(LoadMailUrlActivity.getLaunchIntent(this, "dropbox"));
                    break;
                case Provider.PROVIDER_SKYDRIVE:
                    startActivity(LoadMailUrlActivity.getLaunchIntent(this, "onedrive"));
                    break;
                case Provider.PROVIDER_OFFICE365:
                    startActivity(LoadMailUrlActivity.getLaunchIntent(this, "office365"));
                    break;
                default:
                    // nothing here
            }
        });
        mSubmit.setEnabled(true);

        mPrintlayout_printcontainer.setOnClickListener((View v) -> {
            downloadFiles();
        });

        mList.setClickable(true);
        // Folder taps load that folder; file taps toggle its selection.
        mList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Document selectedItem = mFiles.get(position);
            if (selectedItem.isFolder()) {
                downloadTree(selectedItem);
            } else {
                blinkBottomBar();
                // The tick is flipped first and then read back, so isChecked below reports the new
                // state.
                TreeAdapter.ViewHolder holder = (TreeAdapter.ViewHolder) view.getTag();
                holder.checkBox.setChecked(!holder.checkBox.isChecked());

                if (!holder.checkBox.isChecked()) {
                    // Removes the first entry with the same path; breaking right after the remove
                    // keeps the for-each loop from stepping on through a list it has just changed.
                    for (Document selected_item : mSelectedFiles) {
                        if (selectedItem.getPath().equals(selected_item.getPath())) {
                            mSelectedFiles.remove(selected_item);
                            break;
                        }
                    }
                } else {
                    // Only supported extensions may be ticked. For any other file the tick is
                    // flipped back and a toast shown, leaving mSelectedFiles unchanged.
                    if (SupportedFileTypesUtil.isSupportedFile(selectedItem.getFileExtension())) {
                        // A copy of mTree is stored rather than the stack itself, because mTree
                        // changes on later navigation and the folder counts need the path as it
                        // was when the file was ticked.
                        selectedItem.setParentTree((Stack<Document>) mTree.clone());
                        mSelectedFiles.add(selectedItem);
                    } else {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        Toast.makeText(this,
                                getString(R.string.file_could_not_be_printed_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Refreshes the count, size and print button after either change.
                updateBottomBar();
            }
        });
        mList.setLongClickable(true);
        // Long presses are consumed and do nothing, so they do not also fire the item click.
        mList.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            return true;
        });

        // The empty-folder notice stays hidden until a listing comes back empty.
        no_files.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.unyfile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported handled by returning true, so no selection falls through to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.home) {
            this.finish();
        }
        return true;
    }

    private void getData() {
        provider = (DocumentAccount) getIntent().getParcelableExtra("PROVIDER_PLUGIN_KEY");
        curentProviderId = getIntent().getIntExtra("UNIQUE_PROVIDER_ID_KEY", 0);
    }

    /**
     * Login screen logo per provider type; unknown types give 0.
     */
    private int getLoginLodoId() {
        switch (curentProviderId) {
            case Provider.PROVIDER_GOOGLE_DRIVE:
                return R.drawable.dashboard_googledrive_normal;
            case Provider.PROVIDER_BOXNET:
                return R.drawable.boxnet_logo;
            case Provider.PROVIDER_DROPBOX:
                return R.drawable.dropbox_logo;
            case Provider.PROVIDER_SKYDRIVE:
                return R.drawable.dashboard_onedrive_normal;
            case Provider.PROVIDER_OFFICE365:
                return R.drawable.dashboard_office365_normal;
            default:
                return 0;
        }
    }

    /**
     * Login headline per provider type; unknown types fall back to the generic error string.
     */
    private int getLoginTextId() {
        switch (curentProviderId) {
            case Provider.PROVIDER_GOOGLE_DRIVE:
                return R.string.connect_google_drive;
            case Provider.PROVIDER_BOXNET:
                return R.string.connect_boxnet;
            case Provider.PROVIDER_DROPBOX:
                return R.string.connect_dropbox;
            case Provider.PROVIDER_SKYDRIVE:
                return R.string.connect_onedrive;
            case Provider.PROVIDER_OFFICE365:
                return R.string.connect_office365;
            default:
                return R.string.error;
        }
    }

    /**
     * Secondary login text per provider type, with the same fallback for unknown types.
     */
    private int getLoginSecondaryTextId() {
        switch (curentProviderId) {
            case Provider.PROVIDER_GOOGLE_DRIVE:
                return R.string.hp_not_remove_google_drive_files;
            case Provider.PROVIDER_BOXNET:
                return R.string.hp_not_remove_boxnet_files;
            case Provider.PROVIDER_DROPBOX:
                return R.string.hp_not_remove_files;
            case Provider.PROVIDER_SKYDRIVE:
                return R.string.hp_not_remove_onedrive_files;
            case Provider.PROVIDER_OFFICE365:
                return R.string.hp_not_remove_office365_files;
            default:
                return R.string.error;
        }
    }

    /**
     * Loads one folder's entries and changes mTree only on success, so a failed request leaves the
     * stack and list as they were. On failure, an OAuth-related error body is handed to
     * checkOAuthErrorAndReauthentificate; any other error shows as a toast.
     */
    private void downloadTree(final Document folder) {
        showProgressDialog(getString(R.string.wait));
        PrimadeskNetworkManager.getInstanceSharedManager().getDocumentsInFolder(folder,
                new ResponseListener(this) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult result) {
                        hideProgressDialog();
                        if (result.isSucces()) {
                            // Returning to a folder already on the stack pops every folder above
                            // it; a new folder is pushed. Example: stack [A, B, C] with folder A
                            // gives [A]; folder D gives [A, B, C, D].
                            if (mTree.contains(folder)) {
                                while(mTree.peek() != folder) {
                                    mTree.pop();
                                }
                            } else {
                                mTree.push(folder);
                            }
                            updateList((List<Document>) result.getResultObj());
                        } else {
                            if (!checkOAuthErrorAndReauthentificate(result.getResponseString())) {
                                Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * Replaces the shown listing and rebuilds the path label from mTree, so callers must settle
     * mTree before calling it.
     */
    private void updateList(List<Document> routes) {
        mFiles = routes;

        ImageGetter.stopProcessing();

        // Example: stack [Docs, Bills] gives "/Docs/Bills"; an empty stack at the top level gives
        // an empty label.
        String path = "";
        for (Document parentFolder : mTree) {
            path += "/" + parentFolder.getName();
        }

        folderPath.setText(path);

        // setScreen also refreshes the bottom bar. A non-empty listing gets a fresh adapter; an
        // empty one hides the list and shows the empty-folder notice.
        setScreen(SCREEN_LIST);
        if (mFiles.size() > 0) {
            no_files.setVisibility(View.GONE);
            mListAdapter = new TreeAdapter();
            mList.setAdapter(mListAdapter);
            mList.setVisibility(View.VISIBLE);
        }
        else {
            mList.setVisibility(View.GONE);
            no_files.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the bottom bar a flat colour for a file tap, then restores its selector drawable 100
     * ms later through mHandler.
     */
    private void blinkBottomBar() {
        Runnable runnable = () -> {
            mPrintlayout_container.setBackgroundResource(R.drawable.dashboardbottom_selector);
        };
        mPrintlayout_container.setBackgroundColor(Color.parseColor("#41474A"));
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, 100);
    }

    /**
     * Runs on every return to the activity. If the shared flag is set, it is cleared and the
     * activity finishes. Otherwise the folder stack is emptied: an authorized account is listed
     * from its top level, an unauthorized one is sent to the OAuth start path built from its id,
     * and with no account the login screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!UserMainActivity.getSuccessAuth) {
            mTree.clear();
            if (authorized()) {
                downloadRootTree();
            } else {
                if (provider != null) {
                    // Locale.US keeps the account id in ASCII digits whatever the device locale,
                    // since the value goes into a server path.
                    startAddOAuthProviderActivity(String.format(Locale.US,
                            "/unifyle/rs/providerAccount/%d/beginoauth?mobile=true", provider.getProviderId()));
                } else {
                    setScreen(SCREEN_LOGIN);
                }
            }
        } else {
            UserMainActivity.getSuccessAuth = false;
            finish();
        }
    }

    /**
     * Fetches the provider catalogue and calls addDocumentAccount for each entry whose provider
     * type equals curentProviderId. If none matches, nothing more happens; the progress dialog is
     * already hidden by then.
     */
    private void startAuthentication() {
        showProgressDialog("Please wait");
        PrimadeskNetworkManager.getInstanceSharedManager().getAllContentPlanProviders(
                new ResponseListener(this) {

                    @Override
                    public void onResponse(NetworkManager.NetworkResult result) {
                        hideProgressDialog();
                        if (result.isSucces()) {
                            ArrayList<DocumentAccount> documentAccounts =
                                    (ArrayList<DocumentAccount>) result.getResultObj();
                            for (DocumentAccount documentAccount : documentAccounts) {
                                if (documentAccount.getUniqueProviderId() ==
                                        curentProviderId) {
                                    addDocumentAccount(documentAccount);
                                }
                            }
                        } else {
                            Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Registers a new account of the chosen type on the server and, on success, opens the returned
     * authorization URL in the OAuth activity. Only one provider type sends the domain "common";
     * all others send null there.
     */
    private void addDocumentAccount(final DocumentAccount provider) {
        String domain = null;
        if (curentProviderId == Provider.PROVIDER_OFFICE365) {
            domain = "common";
        }
        // AddProviderParams is an inner class, so it is created through the shared manager
        // instance with a qualified new.
        PrimadeskNetworkManager.AddProviderParams params = PrimadeskNetworkManager.getInstanceSharedManager()
                .new AddProviderParams(provider.getDisplayName(), "", "", "",
                String.valueOf(provider.getId()),
                String.valueOf(provider.getAuthType()),
                null, null, domain, null, null, null, null, null, null, null);
        PrimadeskNetworkManager.getInstanceSharedManager().addProvider(params,
                new ResponseListener(this) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult result) {
                        hideProgressDialog();
                        if (result.isSucces()) {
                            // On success the result object is the authorization URL string.
                            String authorizationUrl = (String) result.getResultObj();
                            startAddOAuthProviderActivity(authorizationUrl);
                        } else {
                            Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Passes the URL to AddProviderOAuthActivity as REDIRECT_URL and finishes this activity,
     * removing it from the back stack.
     */
    private void startAddOAuthProviderActivity(String authorizationUrl) {
        Intent intent = new Intent(UnifyleProviderActivity.this, AddProviderOAuthActivity.class);
        intent.putExtra("REDIRECT_URL", authorizationUrl);
        startActivity(intent);
        finish();
    }

    /**
     * On the login screen back behaves as usual. In the list: with two or more folders open the
     * parent is reloaded; with one folder open the top level is reloaded; at the top level a
     * selection first needs confirmation before it is cleared and the activity finished; otherwise
     * back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (mFlipper.getDisplayedChild() == 0) { super.onBackPressed(); return; }
        if (mTree.size() < 2) {
            if (mTree.size() < 1) {
                if (mSelectedFiles.size() > 0) {
                    // UserMessage is built as an anonymous subclass whose onClickOK clears the
                    // selection and finishes.
                    new UserMessage(getString(R.string.exit_filebrowser_confirm), this,
                            UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
                        @Override
                        public void onClickOK() {
                            mSelectedFiles.clear();
                            finish();
                        }
                    };
                } else {
                    super.onBackPressed();
                }
            } else {
                downloadRootTree();
            }
        } else {
            // Example: stack [A, B, C] reloads B; downloadTree finds B on the stack and pops C.
            downloadTree(mTree.elementAt(mTree.size() - 2));
        }
    }

    /**
     * Lists the account's top level. mTree is replaced by an empty stack before the request, so
     * the path state is the top level even if the request fails.
     */
    private void downloadRootTree() {
        setScreen(SCREEN_LIST);
        mTree = new Stack<>();
        showProgressDialog("Please wait");
        PrimadeskNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(provider,
                new ResponseListener<ArrayList<Document>>(this) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> result) {
                        hideProgressDialog();
                        if (result.isSucces()) {
                            updateList(result.getResultObj());
                        } else {
                            if (!checkOAuthErrorAndReauthentificate(result.getResponseString())) {
                                Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * Parses the error body as JSON. A renewalUrl leads to an offer to run OAuth again; an
     * "authentication-error" code instead deletes the account on the server and returns to the
     * login screen. Returns true when either case applies, and callers then skip their own error
     * toast.
     */
    private boolean checkOAuthErrorAndReauthentificate(String responseString) {
        String errorCode = "";
        String renewalUrl = null;
        try {
            JSONObject responseJsonObject = new JSONObject(responseString);
            errorCode = responseJsonObject.optString("error");
            // getString throws when renewalUrl is absent, leaving it null; reading the error code
            // with optString first keeps that code even then. A body that is not JSON leaves both
            // values at their defaults.
            renewalUrl = responseJsonObject.getString("renewalUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (renewalUrl != null) {
            // Example: a renewalUrl of /x/renew becomes /x/renew?mobile=true.
            final String finalRedirectOAuthUrl =
                    renewalUrl + "?mobile=true";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.http_error_invalid_oauth_token));
            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startAddOAuthProviderActivity(finalRedirectOAuthUrl);
                        }
                    });
            // Choosing no only closes the dialog; the caller has already been told the error was
            // handled.
            builder.setNegativeButton(getResources().getString(R.string.no), null);
            builder.create().show();
            return true;
        } else if ("authentication-error".equals(errorCode)) {
            showProgressDialog(null);
            PrimadeskNetworkManager.getInstanceSharedManager().deleteProviderById(
                    provider.getProviderId(),
                    new ResponseListener(this) {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult result) {
                            hideProgressDialog();
                            if (result.isSucces()) {
                                setScreen(SCREEN_LOGIN);
                            } else {
                                Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Switches the flipper and enables the bottom bar only in list mode; any other value is
     * ignored.
     */
    private void setScreen(int screen) {
        switch (screen) {
            case SCREEN_LOGIN:
                mFlipper.setDisplayedChild(0);
                mPrintlayout_container.setEnabled(false);
                break;
            case SCREEN_LIST:
                mFlipper.setDisplayedChild(1);
                mPrintlayout_container.setEnabled(true);
                updateBottomBar();
                break;
            default:
                // nothing here
        }
    }

    /**
     * Shows the selection count and summed size, enables the print button only when something is
     * selected, and uses the dashboard_icon_filebrowser label for exactly one file and
     * main_button_files otherwise. Example: files of 1000 and 2500 bytes show a count of 2 and a
     * size formatted from 3500.
     */
    @Deprecated
    private void updateBottomBar() {
        //Set number of files
        mPrintlayout_numberoffiles.setText(String.valueOf(mSelectedFiles.size()));

        //Set size of files
        long total_size = 0;
        for (Document selected_item : mSelectedFiles) {
            total_size += selected_item.getSize();
        }
        mPrintlayout_sizeoffiles.setText(Util.formatSize(total_size));
        if (mSelectedFiles.size() > 0) {
            mPrintlayout_printcontainer.setEnabled(true);
        } else {
            mPrintlayout_printcontainer.setEnabled(false);
        }
        if (mSelectedFiles.size() != 1) {
            mPrintlayout_typeoffile.setText(getResources().getString(R.string.main_button_files));
        } else {
            mPrintlayout_typeoffile.setText(getResources().getString(R.string.dashboard_icon_filebrowser));
        }
    }

    /**
     * Shows a non-cancelable indeterminate dialog, builds one upload request per selected file and
     * sends them together through RepositoryImpl. Only a non-empty result with no failed entry
     * clears the selection, sets RESULT_OK and finishes; every other outcome dismisses the dialog
     * and shows a toast.
     */
    private void downloadFiles() {
        Log.d(Constants.LOG_TAG, "UnifyleProviderActivity:downloadFiles ");
        mDownloadDialog = new ProgressDialog(UnifyleProviderActivity.this);
        mDownloadDialog.setMessage(getText(R.string.downloading_files));
        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadDialog.setIndeterminate(true);
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setProgressNumberFormat(null);
        mDownloadDialog.setProgressPercentFormat(null);

        mDownloadDialog.setOnCancelListener(dialog -> {
            Log.d(Constants.LOG_TAG, "UnifyleProviderActivity.showLoading().new OnCancelListener() {...}:onCancel ");
            Toast.makeText(getApplicationContext(), R.string.job_details_error_cancelled, Toast.LENGTH_SHORT).show();
        });

        Log.d(Constants.LOG_TAG, "BoxNet:startDirectorySearch ");
        // The dialog is shown only while the activity is not finishing, since a dialog needs a
        // live activity window.
        if (!isFinishing()) {
            if (!mDownloadDialog.isShowing()) {
                mDownloadDialog.show();
            }
        }
        ArrayList<UploadFileFromProviderRequest> fileFromProviderList = new ArrayList<>();
        for (Document item : mSelectedFiles) {
            fileFromProviderList.add(new UploadFileFromProviderRequest(item));
        }

        RepositoryImpl.getInstance(UnifyleProviderActivity.this)
                .uploadFileFromProviderMulti(fileFromProviderList, new RepositoryCallback<List<FileFromProvider>>() {
                    @Override
                    public void onSuccess(List<FileFromProvider> result) {
                        // Example: three files with one failed response give errorCounter 1, a
                        // toast built from error_file_conter with 1, and a selection that is kept.
                        if (result != null && !result.isEmpty()) {
                            int errorCounter = 0;
                            for (FileFromProvider response : result) {
                                if (!response.isSuccess()) {
                                    errorCounter++;
                                }
                            }

                            if (errorCounter > 0) {
                                if (!isFinishing()) {
                                    if (mDownloadDialog.isShowing()) {
                                        mDownloadDialog.dismiss();
                                    }
                                }
                                Toast.makeText(UnifyleProviderActivity.this, getString(R.string.error_file_conter, errorCounter), Toast.LENGTH_SHORT).show();
                            } else {
                                if (!isFinishing()) {
                                    if (mDownloadDialog.isShowing()) {
                                        mDownloadDialog.dismiss();
                                    }
                                }
                                mSelectedFiles.clear();
                                updateBottomBar();
                                mListAdapter.notifyDataSetChanged();
                                progressBarFrameLayout.setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            if (!isFinishing()) {
                                if (mDownloadDialog.isShowing()) {
                                    mDownloadDialog.dismiss();
                                }
                            }
                            Toast.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(ErrorResult errorResult) {
                        if (!isFinishing()) {
                            if (mDownloadDialog.isShowing()) {
                                mDownloadDialog.dismiss();
                            }
                        }
                        Toast.makeText(getApplicationContext(), R.string.level_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Works only while mDownloadDialog is showing, so downloadFiles must have created it first. It
     * closes the dialog before sending uploads through the same RepositoryImpl call, then handles
     * the result as downloadFiles does but without touching the dialog.
     */
    private void startDirectorySearch(ArrayList<PrintableData> newFiles) {
        Log.d(Constants.LOG_TAG, "BoxNet:startDirectorySearch ");
        if (!mDownloadDialog.isShowing()) {
            return;
        }
        mDownloadDialog.dismiss();

        mSelectedFiles.clear();
        ArrayList<UploadFileFromProviderRequest> fileFromProviderList = new ArrayList<>();
        for (Document item : mSelectedFiles) {
            fileFromProviderList.add(new UploadFileFromProviderRequest(item));
        }

        RepositoryImpl.getInstance(UnifyleProviderActivity.this).uploadFileFromProviderMulti(
                fileFromProviderList, new RepositoryCallback<List<FileFromProvider>>() {
                    @Override
                    public void onSuccess(List<FileFromProvider> result) {
                        // Counts failed responses; any failure shows the count and keeps the
                        // activity open, and only an all-success result clears the selection and
                        // finishes with RESULT_OK.
                        if (result != null && !result.isEmpty()) {
                            int errorCounter = 0;
                            for (FileFromProvider response : result) {
                                if (!response.isSuccess()) {
                                    errorCounter++;
                                }
                            }

                            if (errorCounter > 0) {
                                Toast.makeText(UnifyleProviderActivity.this, getString(R.string.error_file_conter, errorCounter), Toast.LENGTH_SHORT).show();
                            } else {
                                mSelectedFiles.clear();
                                updateBottomBar();
                                mListAdapter.notifyDataSetChanged();
                                progressBarFrameLayout.setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ErrorResult errorResult) {
                        Toast.makeText(getApplicationContext(), R.string.level_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
