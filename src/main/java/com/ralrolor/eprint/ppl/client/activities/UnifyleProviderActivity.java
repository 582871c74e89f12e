/*
 * Activity that signs the user in to one cloud document account chosen by intent extras, lets them
 * browse its folders and tick files, then downloads the ticked files and hands them to the print
 * flow. A ViewFlipper switches between a login page and a file list; onResume shows the account
 * root when a DocumentAccount extra is present, otherwise the login page. The folder path being
 * viewed lives in the mTree stack: downloadTree pushes onto it or trims it, and onBackPressed
 * reads it to step up. Ticked files collect in mSelectedFiles, each with a copy of that stack, so
 * TreeAdapter can show per-folder counts. The print bar calls downloadFiles, which fetches the
 * selection into the cache; startDirectorySearch then wraps each file as PrintableData and opens
 * DirectorySearch.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.directory.model.Capability;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import core.primadesk.com.activities.AddProviderOAuthActivity;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager.NetworkResult;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ProgressListener;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class UnifyleProviderActivity extends ActivityBase {

	/**
	 * Child indexes inside mFlipper, with the login page at 0 and the file list at 1; setScreen
	 * and onBackPressed compare the displayed child against these.
	 */
	private static final int SCREEN_LOGIN = 0;
	private static final int SCREEN_LIST = 1;
	
	private ListView mList;
	/**
	 * Files the user has ticked, possibly from several folders; each entry carries a clone of
	 * mTree taken when it was ticked. The list is cleared only after a successful hand-off in
	 * startDirectorySearch, so it survives folder changes and onResume.
	 */
	private ArrayList<Document> mSelectedFiles;
	private TextView folderPath;
	private LinearLayout no_files;
	private ImageView mPlugins_login_logo;
	private TextView mPlugins_login_text;
	private TextView mPlugins_login_text2;
	private TextView mSubmit;
	private ViewFlipper mFlipper;
	/**
	 * Entries of the folder on screen; TreeAdapter and the item click handler index into it by
	 * list position, and updateList replaces it wholesale before installing a new adapter.
	 */
	private List<Document> mFiles;
	/**
	 * Folders from the account root down to the one shown, with the root-most folder at the
	 * bottom; an empty stack means the account root itself is listed.
	 */
	private Stack<Document> mTree;
	/**
	 * Created with the activity on the main thread, so runnables posted here by blinkBottomBar run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private TreeAdapter mListAdapter;
	private ProgressDialog mDownloadDialog;
	/**
	 * Running byte total shown by the download dialog; onProgress adds to it and downloadFiles
	 * sets it back to zero. It is static, so every instance of this activity shares the one value.
	 */
	private static int mDownloadProgress;	
	/**
	 * Lower-cased extensions the print directories accept; when it is empty, every file may be
	 * ticked.
	 */
	private HashSet<String> supportedFileTypes;
	private LinearLayout mPrintlayout_container;
	private TextView mPrintlayout_numberoffiles;
	private TextView mPrintlayout_sizeoffiles;
	private TextView mPrintlayout_typeoffile;
	private LinearLayout mPrintlayout_printcontainer;
	
	private String mCurrentPath;

	/**
	 * Account passed in by the caller; null counts as not signed in and makes onResume show the
	 * login page.
	 */
	private DocumentAccount provider;
	/**
	 * Provider id from the intent, 0 when the extra is absent; it picks the login artwork and
	 * texts and filters the accounts in startAuthentication.
	 */
	private int curentProviderId;

	private boolean authenticated() {
		return provider != null;
	}
	
	public UnifyleProviderActivity() {
		super(R.layout.activity_unifyle_provider, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the getLogin*Id calls below, since they switch on curentProviderId read
		// here.
		getData();

		mPlugins_login_logo = (ImageView) findViewById(R.id.plugins_login_logo);
		mPlugins_login_text = (TextView) findViewById(R.id.plugins_login_text);
		mPlugins_login_text2 = (TextView) findViewById(R.id.plugins_login_text2);

		mPlugins_login_logo.setImageDrawable(getResources().getDrawable(getLoginLodoId()));
		mPlugins_login_text.setText(getResources().getText(getLoginTextId()));
		mPlugins_login_text2.setText(getResources().getText(getLoginSecondaryTextId()));
		mSubmit = (TextView) findViewById(R.id.plugins_login_button);
		mFlipper = (ViewFlipper) findViewById(R.id.unifyle_provider_viewFlipper);
		mList = (ListView) findViewById(R.id.unifyle_provider_list);
		mPrintlayout_container = (LinearLayout) findViewById(R.id.printlayout_container);
		mPrintlayout_numberoffiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
		mPrintlayout_sizeoffiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);
		mPrintlayout_printcontainer = (LinearLayout) findViewById(R.id.printlayout_printcontainer);
		folderPath = (TextView) findViewById(R.id.unifyle_provider_path);
		no_files = (LinearLayout) findViewById(R.id.plugins_empty_folder);
		mPrintlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);

		// Empty lists so the adapter, back handling and bottom bar have something to read before
		// the first listing arrives.
		mFiles = new ArrayList<Document>();
		mSelectedFiles = new ArrayList<Document>();
		mTree = new Stack<Document>();

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                startAuthentication();
			}
		});

		mSubmit.setEnabled(true);

		mPrintlayout_printcontainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadFiles();
			}
		});

		mList.setClickable(true);
		// A tap on a folder opens it; a tap on a file flips that row's checkbox, which cannot be
		// clicked itself, and then updates mSelectedFiles to match.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				Document currentFile = mFiles.get(position);
				if (currentFile.isFolder()) {
					downloadTree(currentFile);
				} else {
					blinkBottomBar();
					// The holder was stored as the row tag in TreeAdapter.getView.
					TreeAdapter.ViewHolder viewHolder = (TreeAdapter.ViewHolder) view
							.getTag();
					viewHolder.checkBox.setChecked(!viewHolder.checkBox
							.isChecked());

					if (!viewHolder.checkBox.isChecked()) {
						// Matching is by path because every listing supplies new Document objects,
						// so an earlier pick is not the same instance; the break right after
						// remove keeps the for-each from carrying on over the changed list.
						for (Document selectedFile : mSelectedFiles) {
							if (currentFile.getPath().equals(selectedFile.getPath())) {
								mSelectedFiles.remove(selectedFile);
								break;
							}
						}
					} else {
						// check if the file is valid for download
						if (supportedFileTypes.size() > 0) {

							// An extension outside the set undoes the tick and shows a toast, so
							// the file never enters the selection.
							if (supportedFileTypes.contains(currentFile.getFileExtension())) {
								// The clone freezes the current path, so later navigation does not
								// change the ancestry that TreeAdapter counts for folder badges.
								currentFile.setParentTree((Stack<Document>) mTree
										.clone());
								mSelectedFiles.add(currentFile);
							} else {
								viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
								Toast.makeText(UnifyleProviderActivity.this, "This file could not be printed", Toast.LENGTH_SHORT).show();
							}
						} else {
							currentFile.setParentTree((Stack<Document>) mTree
									.clone());
							mSelectedFiles.add(currentFile);
						}
					}
					// Runs after both the add and the remove branch so the count, size and print
					// button always match mSelectedFiles.
					updateBottomBar();
				}
			}

		});

		mList.setLongClickable(true);
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				// Consumes long presses with no action, so a long press never also fires the item
				// click.
				return true;
			}

		});

		createSupportedFileTypesSet();
	}	
	

	/**
	 * Construct list of all supported extensions.Hash set is used so we have to
	 * check files only once.
	 */
	private void createSupportedFileTypesSet() {
		// Reads the DirectoryList stored by PersistenceManager; if none is stored, the set stays
		// empty and no file type is rejected.
		PersistenceManager pm = new PersistenceManager(getApplicationContext());
		supportedFileTypes = new HashSet<String>();
		DirectoryList directoryList = pm
				.retrieveData(DirectoryList.class);
		if (directoryList != null) {
			for (Directory directory : directoryList.getDirectories()) {
				Capability capability = directory
						.getCapabilityByType("FileTypesSupported");
				if (capability != null) {
					// A FileTypesSupported content of "PDF,jpg,*" adds "pdf" and "jpg" and skips
					// the wildcard; types from all directories are merged into the one set.
					String[] typesSupported = capability.getContent().split(",");
					for (String cap : typesSupported) {
						if (cap != null && !"*".equals(cap)) {
							supportedFileTypes.add(cap.toLowerCase());
						}
					}
				}
			}
		}
	}

	private void getData() {
		// The account may be absent, leaving provider null and the activity on the login page.
		provider = getIntent().getParcelableExtra("PROVIDER_PLUGIN_KEY");
		curentProviderId  = getIntent().getIntExtra("UNIQUE_PROVIDER_ID_KEY", 0);
	}

	/**
	 * Maps the provider id to the login logo; an unmatched id yields 0.
	 */
	private int getLoginLodoId() {
		switch (curentProviderId) {
			case Provider.PROVIDER_BOXNET:
				return R.drawable.boxnet_logo;
			case Provider.PROVIDER_SKYDRIVE:
				return R.drawable.dashboard_onedrive_normal;
			case Provider.PROVIDER_OFFICE365:
				return R.drawable.dashboard_office365_normal;
			case Provider.PROVIDER_DROPBOX_V2:
				return R.drawable.dropbox_logo;
			case Provider.PROVIDER_GOOGLE_DRIVE:
				return R.drawable.dashboard_googledrive_normal;
			default:
				return 0;
		}
	}

	/**
	 * Maps the provider id to the login heading text, falling back to R.string.error for an
	 * unmatched id.
	 */
	private int getLoginTextId() {
		switch (curentProviderId) {
			case Provider.PROVIDER_BOXNET:
				return R.string.connect_boxnet;
			case Provider.PROVIDER_SKYDRIVE:
				return R.string.connect_onedrive;
			case Provider.PROVIDER_OFFICE365:
				return R.string.connect_office365;
			case Provider.PROVIDER_DROPBOX_V2:
				return R.string.connect_dropbox;
			case Provider.PROVIDER_GOOGLE_DRIVE:
				return R.string.connect_google_drive;
			default:
				return R.string.error;
		}
	}

	/**
	 * Maps the provider id to the second login line, falling back to R.string.error for an
	 * unmatched id.
	 */
	private int getLoginSecondaryTextId() {
		switch (curentProviderId) {
			case Provider.PROVIDER_BOXNET:
				return R.string.hp_not_remove_boxnet_files;
			case Provider.PROVIDER_SKYDRIVE:
				return R.string.hp_not_remove_onedrive_files;
			case Provider.PROVIDER_OFFICE365:
				return R.string.hp_not_remove_office365_files;
			case Provider.PROVIDER_DROPBOX_V2:
				return R.string.hp_not_remove_files;
			case Provider.PROVIDER_GOOGLE_DRIVE:
				return R.string.hp_not_remove_google_drive_files;
			default:
				return R.string.error;
		}
	}

	/**
	 * Lists a folder's children and, on success, updates mTree before the list. If the folder is
	 * already on the stack, which is how onBackPressed goes up, entries are popped until it is on
	 * top; otherwise it is pushed. With [A,B,C], downloadTree(B) pops C and leaves [A,B].
	 */
	private void downloadTree(final Document folder) {
		showProgressDialog(null);
	    PrimadeskNetworkManager.getInstanceSharedManager().getDocumentsInFolder   (folder, new ResponseListener(this) {

			@Override
			public void onResponse(NetworkResult result) {
				dismissProgressDialog();
				if (result.isSucces()) {
					if (mTree.contains(folder)) {
						// Compares by reference, which holds because onBackPressed passes the very
						// instance taken from mTree.
						while (mTree.peek() != folder) {
							mTree.pop();
						}
					} else {
						mTree.push(folder);
					}
					// mTree has to be settled first, because updateList builds the path label from
					// it.
					updateList((List<Document>) result.getResultObj());
				} else {
					// The toast appears only when the error was not handled as an OAuth renewal or
					// authentication failure.
					if(!checkOAuthErrorAndReauthentificate(result.getResponseString()))
					Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Shows a new listing: it stores the entries, rebuilds the path label, switches to the list
	 * page and shows either the list with a new adapter or the empty-folder view.
	 */
	private void updateList(List<Document> files) {
		mFiles = files;
		ImageGetter.stopProcessing();
		String tree = "";
		// Stack iteration runs bottom to top, so [A,B] gives "/A/B"; at the root the label is
		// empty.
		for (Document tmp : mTree) {
			tree += "/" + tmp.getName();
		}
		
		folderPath.setText(tree);
		setScreen(SCREEN_LIST);
		if(files.size() > 0) {
			no_files.setVisibility(View.GONE);
			mListAdapter = new TreeAdapter();
			mList.setAdapter(mListAdapter);
			mList.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.GONE);
			no_files.setVisibility(View.VISIBLE);
		}
	}	
	
	private void blinkBottomBar() {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mPrintlayout_container.setBackgroundResource(R.drawable.dashboardbottom_selector);
			}
		};

		// Shows a flat colour at once; the posted runnable puts the selector background back 100
		// ms later, giving a short flash on each file tap.
		mPrintlayout_container.setBackgroundColor(Color.parseColor("#41474A"));
		mHandler.removeCallbacks(runnable);
		mHandler.postDelayed(runnable, 100);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each return to the activity restarts at the root: the path is cleared and the root is
		// fetched again, but earlier ticks stay in mSelectedFiles.
		mTree.clear();
		if (authenticated())
			downloadRootTree();
		else
			setScreen(SCREEN_LOGIN);
	}

    private void startAuthentication() {
        // Fetches every available provider plan and starts adding each one whose unique id matches
        // curentProviderId; if none match, nothing happens and no message is shown.
        PrimadeskNetworkManager.getInstanceSharedManager().getAllContentPlanProviders(new ResponseListener(this) {
            @Override
            public void onResponse(NetworkResult result) {
                if (result.isSucces()) {
                    for(DocumentAccount documentAccount : (ArrayList<DocumentAccount>) result.getResultObj()){
                        if(documentAccount.getUniqueProviderId() == curentProviderId){
                            addDocumentAccount(documentAccount);
                        }
                    }
                } else {
                    Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Asks the server to register an account for this provider; on success the result is a URL
     * string that opens the OAuth page. Only PROVIDER_OFFICE365 sends a tenant value, common;
     * every other provider sends null.
     */
    private void addDocumentAccount(DocumentAccount documentAccount) {
        String tenant = null;
        if(curentProviderId == Provider.PROVIDER_OFFICE365) {
            tenant = "common";
        }
        PrimadeskNetworkManager.AddProviderParams params = PrimadeskNetworkManager.getInstanceSharedManager().new AddProviderParams(documentAccount.getDisplayName(),"","","",String.valueOf(documentAccount.getId()),String.valueOf(documentAccount.getAuthType()), null, null, tenant, null, null, null, null, null, null, null);
        PrimadeskNetworkManager.getInstanceSharedManager().addProvider(params, new ResponseListener(this) {
            @Override
            public void onResponse(NetworkResult result) {
                dismissProgressDialog();
                if (result.isSucces()) {
                    startAddOAuthProviderActivity((String) result.getResultObj());
                } else {

                    Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startAddOAuthProviderActivity(String url) {
        Intent authenticate = new Intent(this, AddProviderOAuthActivity.class);
        authenticate.putExtra("REDIRECT_URL", url);
        startActivity(authenticate);
        // Closing this activity takes it off the back stack, so the user does not come back to the
        // old login page after OAuth.
        finish();
    }

	/**
	 * From the list page, back steps up one folder; at the root it leaves, and asks first when
	 * files are ticked. From the login page the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (mFlipper.getDisplayedChild() == SCREEN_LOGIN) {
			super.onBackPressed();
			return;
		}
		// One entry means a first-level folder is shown, so its parent is the account root and
		// downloadRootTree lists it.
		if (mTree.size() < 2) {
			if (mTree.size() < 1)
				if (mSelectedFiles.size() > 0) {
					new UserMessage(R.string.exit_filebrowser_confirm,
							UnifyleProviderActivity.this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

						@Override
						public void onClickOK() {
							finish();
						}
					};
				} else {
					super.onBackPressed();
				}
			else {
				downloadRootTree();
			}
		} else {
			// The second entry from the top is the parent; with [A,B,C] this loads B, and
			// downloadTree pops C.
			downloadTree(mTree.elementAt(mTree.size() - 2));
		}
	}

	/**
	 * Lists the account root: mTree becomes a new empty stack and the entries go to updateList, so
	 * the path label is empty.
	 */
	private void downloadRootTree() {

		// show progress dialog
		setScreen(SCREEN_LIST);
		mTree = new Stack<Document>();
		showProgressDialog(null);
		PrimadeskNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(provider, new ResponseListener<ArrayList<Document>>(this) {
			@Override
			public void onResponse(NetworkResult<ArrayList<Document>> result) {
				dismissProgressDialog();
				if (result.isSucces()) {
					updateList(result.getResultObj());
				} else {
					if(!checkOAuthErrorAndReauthentificate(result.getResponseString()))
						Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Reads a failed response body as JSON and returns true when it has dealt with the error
	 * itself, so the caller skips its toast. A renewalUrl offers re-authorisation through a yes/no
	 * dialog; without one, an "authentication-error" deletes the provider on the server and
	 * returns to login. Any other body, including non-JSON, returns false.
	 */
	private boolean checkOAuthErrorAndReauthentificate(String errorResponse){
        boolean tokenExpired = false;
        String redirectUrl = null;
        String error = "";
        try {
            JSONObject errorResponseObject = new JSONObject(errorResponse);
            // Read before renewalUrl: getString throws when the key is missing, and this order
            // still captures the error code before the catch.
            error = errorResponseObject.optString("error");
            redirectUrl = errorResponseObject.getString("renewalUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (redirectUrl != null) {
            final String finalRedirectOAuthUrl  = redirectUrl + "?mobile=true";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(core.primadesk.com.R.string.http_error_invalid_oauth_token));
            builder.setPositiveButton(getResources().getString(core.primadesk.com.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAddOAuthProviderActivity(finalRedirectOAuthUrl);
                }
            });
            builder.setNegativeButton(getResources().getString(core.primadesk.com.R.string.no), null);
            AlertDialog alertDialog  = builder.create();
            alertDialog.show();
            tokenExpired = true;
        } else {
            if("authentication-error".equals(error)){

                showProgressDialog(null);
                // Uses provider, which is set whenever a listing was made, since listings run only
                // when authenticated.
                PrimadeskNetworkManager.getInstanceSharedManager().deleteProviderById(provider.getProviderId(), new ResponseListener(this) {
                    @Override
                    public void onResponse(NetworkResult result) {
                        dismissProgressDialog();
                        if (result.isSucces()) {
                            setScreen(SCREEN_LOGIN);
                        } else {
                            Toast.makeText(UnifyleProviderActivity.this, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                tokenExpired = true;
            }
        }
        return tokenExpired;
	}
	
	/**
	 * The login page disables the bottom bar; the list page enables it and refreshes its counts.
	 * Any other value changes nothing.
	 */
	private void setScreen(int screen) {
		switch (screen) {
		case SCREEN_LOGIN:
			mFlipper.setDisplayedChild(SCREEN_LOGIN);	
			mPrintlayout_container.setEnabled(false);
			break;
		case SCREEN_LIST:
			mFlipper.setDisplayedChild(SCREEN_LIST);
			mPrintlayout_container.setEnabled(true);
            updateBottomBar();
			break;
		}
	}
		
	/**
	 * Downloads every ticked file into a fixed folder under the app cache while a cancellable
	 * horizontal progress dialog shows bytes received. The dialog maximum is the sum of
	 * Document.getSize over the selection, so progress callbacks are counted in the same units.
	 */
	private void downloadFiles() {
		Log.d(Constants.LOG_TAG, "UnifyleProviderActivity:downloadFiles ");

		mDownloadDialog  = new ProgressDialog(this);
		mDownloadDialog.setMessage(getText(R.string.downloading_files));
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		mDownloadDialog.setCancelable(true);
		mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(Constants.LOG_TAG, "UnifyleProviderActivity.showLoading().new OnCancelListener() {...}:onCancel ");
				Toast.makeText(getApplicationContext(), R.string.job_details_error_cancelled,
						Toast.LENGTH_SHORT).show();
				unlockScreen();
			}
		}	);

		String cacheDownloadPath = getCacheDir().getAbsolutePath()	+ "/BOXNET";

		PrimadeskNetworkManager.getInstanceSharedManager().downloadDocuments(mSelectedFiles, cacheDownloadPath, new ProgressListener(this){

			@Override
			public void onProgress(int progress) {
				// Each callback value is added to the total rather than replacing it.
				mDownloadProgress += progress;
				if (mDownloadDialog.isShowing()) {
					mDownloadDialog.setProgress(mDownloadProgress);
				}
			}

			@Override
			public void onResponse(NetworkResult result) {
				if (result.isSucces()) {
					// On success the result holds one NetworkResult per file, whose response
					// string is read as the local path of the downloaded copy.
					ArrayList<NetworkResult> resultArray = (ArrayList<NetworkResult>) result.getResultObj();
					ArrayList<String> fileNames = new ArrayList<String>();
					for(NetworkResult netResult: resultArray){
						fileNames.add(netResult.getResponseString());
					}
					startDirectorySearch(fileNames);
				} else  {
					Log.e(Constants.LOG_TAG, "UnifyleProviderActivity:downloadFile InterruptedException "+result.getErrorMessage());
					Toast.makeText(getApplicationContext(), R.string.level_error, Toast.LENGTH_SHORT).show();

					if(mDownloadDialog.isShowing()){
						mDownloadDialog.dismiss();
					}
					unlockScreen();
				}
			}
		});

		long size = 0;
		for(Document file : mSelectedFiles){
			size += file.getSize();
		}

		mDownloadDialog.setMax((int)size);

		if (!mDownloadDialog.isShowing()) {
			mDownloadDialog.show();
		}
		// Reset after the request is issued and the dialog is shown; onProgress adds from this
		// value.
		mDownloadProgress = 0;
	}

	/**
	 * Hands the downloaded paths on only while the progress dialog is still up; after a cancel the
	 * dialog is gone, so nothing opens and the selection is kept. Otherwise it builds a
	 * PrintableData with a thumbnail for each path, stores the list in a new context from
	 * ApplicationData, clears the selection and opens DirectorySearch with that context's id.
	 */
	private void startDirectorySearch(ArrayList<String> downloadedFiles) {
		Log.d(Constants.LOG_TAG, "BoxNet:startDirectorySearch "	);

		if(mDownloadDialog.isShowing()){
			mDownloadDialog.dismiss();

			ArrayList<PrintableData> map = new ArrayList<PrintableData>();

			PrintableDataContext context =  ApplicationData.getInstance().createPrintableDataContext();

			for(String filePath : downloadedFiles){
				PrintableData printableData = new PrintableData(new   File(filePath));
				printableData.genThumbnail();
				map.add(printableData);
			}
			mSelectedFiles.clear();
			context.setPrintableDataList(map);

			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DirectorySearch.class);

			intent.putExtra("ePrint_PrintableDataContextId", context.getId());

			startActivity(intent);

		}
	}	

	/**
	 * Shows the selection count and total size; the print button is enabled only when at least one
	 * file is ticked. Exactly one file gets the singular label, while zero or several get
	 * main_button_files.
	 */
	private void updateBottomBar() {
		mPrintlayout_numberoffiles.setText(String.valueOf(mSelectedFiles.size()));
		long size = 0;
		for(Document file : mSelectedFiles){
			size += file.getSize();
		}
		mPrintlayout_sizeoffiles.setText(Util.formatSize(size));

		if(mSelectedFiles.size() > 0){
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
	 * Adapter over mFiles for the current folder; file rows reflect whether they are ticked, and
	 * folder rows show how many ticked files lie beneath them.
	 */
	class TreeAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public TreeAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Cached in each row's tag to avoid repeated findViewById calls; the item click handler
		 * also reads checkBox from it.
		 */
		class ViewHolder {
			public TextView name;
			public TextView size;
			public TextView path;
			public TextView selected;
			public ImageView icon;
			public CheckBox checkBox;
			public int position;
			public RelativeLayout loading_container;
			public ProgressBar loading_progressbar;
			public ImageView loading_image;
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, then fills it as a file row, which returns early, or as a
		 * folder row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.filebrowser_listelement, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.filebrowser_element_filename);
				holder.size = (TextView) convertView.findViewById(R.id.filebrowser_element_filesize);
				holder.path = (TextView) convertView.findViewById(R.id.filebrowser_element_filepath);
				holder.selected = (TextView) convertView
						.findViewById(R.id.filebrowser_element_selected);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.filebrowser_editimage);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.filebrowser_element_checkbox);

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

			Document currentFile = mFiles .get(position);

			if (currentFile == null) {
				Log.e(Constants.LOG_TAG,	"BoxNet.TreeAdapter:getView item is null");
				return null;
			}

			holder.path.setVisibility(View.GONE);
			// The checkbox takes no touches or focus, so taps reach the list's item click handler,
			// which flips it.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);

			holder.name.setText(currentFile.getName());
			holder.position = position;		

			if (!currentFile.isFolder()) {

				holder.checkBox.setVisibility(View.VISIBLE);
				holder.size.setVisibility(View.VISIBLE);
				holder.selected.setVisibility(View.GONE);
				holder.name.setTextColor(getResources().getColor(R.color.black));
				holder.size.setText(Util.formatSize(currentFile.getSize()));
				// Cleared first because recycled rows may still show an earlier row's tick; it is
				// set again only when the path is in mSelectedFiles.
				holder.checkBox.setChecked(false);		
				holder.icon.setImageResource(FileSystemTools.getFileIcon(currentFile.getName()));
				holder.loading_container.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);

				for (Document selectedFile : mSelectedFiles) {
					if (currentFile.getPath().equals(selectedFile.getPath())) {
						holder.checkBox.setChecked(true);
						break;
					}
				}

				convertView.setClickable(false);
				convertView.setTag(holder);

				return convertView;
			}

			holder.checkBox.setVisibility(View.GONE);
			holder.size.setVisibility(View.GONE);			
			holder.name.setTextColor(getResources()	.getColor(R.color.thumbnailgrey));
			holder.icon.setImageResource(R.drawable.icon_email_folder);
			holder.loading_container.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);		

			// Each selected file whose stored ancestry holds this folder adds one. A file selected
			// under "/a/b" with ancestry [/a, /a/b] adds 1 to folder "/a" and 1 to "/a/b".
			int selectedInFolder = 0;
			for (Document selectedFile : mSelectedFiles) {
				for (Document treeElem : selectedFile.getParentTree()) {
					if (treeElem.getPath().equals(currentFile.getPath())) {
						selectedInFolder++;
					}
				}
			}

			if (selectedInFolder > 0) {
				holder.selected.setVisibility(View.VISIBLE);
				holder.selected.setText(Integer.toString(selectedInFolder));
			} else {
				holder.selected.setVisibility(View.GONE);
			}

			convertView.setClickable(false);
			convertView.setTag(holder);
			return convertView;
		}
	}

}
