/*
 * Lists documents passed in as search results, lets the user pick files, downloads them and opens
 * the directory search screen on the local copies. onCreate wires the views and calls getData,
 * which reads the results and query from the launching intent and hands the list to updateList.
 * Taps toggle a file in mSelectedFiles. TreeAdapter reads that list to draw check marks and
 * per-folder counts, and updateBottomBar reads it for totals. The print bar starts downloadFiles,
 * whose callback turns downloaded paths into PrintableData and starts DirectorySearch. A dialog
 * instance check ties each callback to the download that created it.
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

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnifySearchResultsActivity extends ActivityBase {

	/**
	 * Child indexes in the ViewFlipper layout; onCreate displays SCREEN_LIST.
	 */
	private static final int SCREEN_LOGIN = 0;
	private static final int SCREEN_LIST = 1;

	/**
	 * Dialog of this activity's current download. The progress counter below is static and shared
	 * by every instance of this activity.
	 */
	private ProgressDialog mDownloadDialog;

	private TextView folderPath;
	private ViewFlipper mFlipper;
	private ListView mList;
	private TreeAdapter mListAdapter;

	private LinearLayout no_files;
	private LinearLayout mPrintlayout_container;
	private TextView mPrintlayout_numberoffiles;
	private TextView mPrintlayout_sizeoffiles;
	private LinearLayout mPrintlayout_printcontainer;
	private TextView mPrintlayout_typeoffile;
	private String mCurrentPath;

	/**
	 * Running total for the current download, summed from onProgress increments and used as the
	 * dialog's progress value; downloadFiles sets it to 0 after starting the download.
	 */
	private static int mDownloadProgress;

	private List<Document> mFiles;
	/**
	 * Files the user has checked, matched by path. It drives the check marks, folder counts,
	 * bottom bar totals and the download list, and is cleared once a download has produced its
	 * printable files.
	 */
	private ArrayList<Document> mSelectedFiles;
	/**
	 * Bound to the looper of the thread that creates the activity; it is used to restore the
	 * bottom bar background after a short delay.
	 */
	private Handler mHandler = new Handler();

	public UnifySearchResultsActivity() {
		super(R.layout.activity_unifyle_provider, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFlipper = (ViewFlipper)findViewById(R.id.unifyle_provider_viewFlipper);
		mList = (ListView)findViewById(R.id.unifyle_provider_list);


		mPrintlayout_container = (LinearLayout)findViewById(R.id.printlayout_container);
		mPrintlayout_numberoffiles = (TextView)findViewById(R.id.printlayout_numberoffiles);
		mPrintlayout_sizeoffiles = (TextView)findViewById(R.id.printlayout_sizeoffiles);
		mPrintlayout_printcontainer = (LinearLayout)findViewById(R.id.printlayout_printcontainer);

		folderPath = (TextView) findViewById(R.id.unifyle_provider_path);

		no_files = (LinearLayout)findViewById(R.id.plugins_empty_folder);

		mPrintlayout_typeoffile = (TextView)findViewById(R.id.printlayout_typeoffile);

		mFiles = new ArrayList<Document>();

		mSelectedFiles = new ArrayList<Document>();

		// The print area is clickable only while something is selected, as set in updateBottomBar.
		mPrintlayout_printcontainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				downloadFiles();
			}
		});


		mList.setClickable(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> item, View view, int position, long id) {

				final Document mFile = mFiles.get(position);
				// Folder rows are ignored, so only files can be selected.
				if (mFile.isFolder()) return;

				blinkBottomBar();

				// The row's ViewHolder from getView gives direct access to its checkbox, whose
				// state is flipped here because the checkbox itself is not clickable.
				final TreeAdapter.ViewHolder holder = (TreeAdapter.ViewHolder)view.getTag();

				holder.checkBox.setChecked(!holder.checkBox.isChecked());

				// After the flip, an unchecked box means deselect: the first entry with the same
				// path is removed and the loop stops at once, so iteration never continues over
				// the modified list.
				if (!holder.checkBox.isChecked()){
					for (Document file : mSelectedFiles){
						if (mFile.getPath().equals(file.getPath())){
							mSelectedFiles.remove(file);
							break;
						}
					}
				}
				else{
					mSelectedFiles.add(mFile);
				}

				updateBottomBar();
			}
		});
		mList.setLongClickable(true);
		// Returning true consumes long clicks, so no further long-click handling runs.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> item, View view, int position, long id) {
				return true;
			}
		});

		mFlipper.setDisplayedChild(SCREEN_LIST);
		mPrintlayout_container.setEnabled(true);
		updateBottomBar();
		getData();
	}

	private void getData() {
		// The launching intent is expected to hold the documents under SEARCH_RESULTS_KEY and the
		// query text under SEARCH_QUERY_KEY.
		ArrayList<Document> docs = getIntent().getParcelableArrayListExtra("SEARCH_RESULTS_KEY");
		updateList(docs);
		String search_query = getIntent().getStringExtra("SEARCH_QUERY_KEY");
		// The header is the search_results string, a space, then the query, e.g. a query of report
		// gives the search_results text followed by " report".
		folderPath.setText(String.format("%s %s", getString(R.string.search_results), search_query));
	}

	private void updateList(final List<Document> files){
		// The adapter reads mFiles directly, so replacing it here changes what every row shows;
		// pending ImageGetter work is stopped before the new list appears.
		mFiles = files;
		ImageGetter.stopProcessing();
		// A non-empty list gets a fresh TreeAdapter and is shown; an empty one hides the list and
		// shows the empty-folder view instead.
		if (mFiles.size()>0){

			no_files.setVisibility(View.GONE);
			mListAdapter = new TreeAdapter();
			mList.setAdapter(mListAdapter);
			mList.setVisibility(View.VISIBLE);
		}
		else{
			mList.setVisibility(View.GONE);
			no_files.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flashes the bottom bar a fixed dark color on each file tap, then after 100 ms puts back the
	 * selector drawable.
	 */
	private void blinkBottomBar(){
		Runnable close = new Runnable() {
            @Override
            public void run() {
                mPrintlayout_container.setBackgroundResource(R.drawable.dashboardbottom_selector);
            }
        };

        mPrintlayout_container.setBackgroundColor(Color.parseColor("#41474A"));
        mHandler.removeCallbacks(close);
        mHandler.postDelayed(close, 100);
	}

	@Override
	public void onBackPressed() {
		// Ask for confirmation before leaving with a selection
		if (mSelectedFiles.size()>0){
			// Only the OK choice finishes the activity; otherwise the user stays with the
			// selection intact.
			new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE){

				@Override
				public void onClickOK() {
					finish();
				}};
		}
		else super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// A still-showing dialog is dismissed so it does not outlive the activity's window;
		// nulling the field also makes the instance check in a late download callback fail, so no
		// directory search starts.
		if (mDownloadDialog != null && mDownloadDialog.isShowing()) mDownloadDialog.dismiss();
		mDownloadDialog = null;
		super.onDestroy();
	}

	/**
	 * Reads the outer activity's mFiles and mSelectedFiles directly, so each redraw reflects their
	 * current contents.
	 */
	class TreeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;


		public TreeAdapter() {
			mInflater = (LayoutInflater)UnifySearchResultsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		public int getCount() {
			return mFiles.size();
		}


		public Object getItem(int position) {
			return mFiles.get(position);
		}


		public long getItemId(int position) {
			return position;
		}
		/**
		 * Caches a row's child views in the row's tag so a recycled row skips findViewById;
		 * position records the row the view last showed.
		 */
		class ViewHolder{
			public ProgressBar loading_progressbar;
			public RelativeLayout loading_container;
			public ImageView loading_image;
			public ImageView icon;
			public TextView name;
			public TextView path;
			public TextView size;
	        public CheckBox checkBox;
	        public TextView selected;
	        public int position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row is inflated and looked up; a recycled row reuses the holder from its
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.filebrowser_listelement, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.filebrowser_element_filename);
				holder.size = (TextView) convertView.findViewById(R.id.filebrowser_element_filesize);
				holder.path = (TextView) convertView.findViewById(R.id.filebrowser_element_filepath);
				holder.selected = (TextView) convertView.findViewById(R.id.filebrowser_element_selected);
				holder.icon = (ImageView) convertView.findViewById(R.id.filebrowser_editimage);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.filebrowser_element_checkbox);
				holder.loading_container = (RelativeLayout) convertView.findViewById(R.id.filebrowser_element_loading_container);
				holder.loading_progressbar = (ProgressBar) convertView.findViewById(R.id.filebrowser_element_loading_progressbar);
				holder.loading_image  = (ImageView) convertView.findViewById(R.id.filebrowser_element_loading_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Document item = mFiles.get(position);
			if (item == null) {
				Log.e(Constants.LOG_TAG, "BoxNet.TreeAdapter:getView item is null");
				return null;
			}

			holder.path.setVisibility(View.GONE);

			// The checkbox only reflects the selection; the list item handles the clicks
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);

			holder.name.setText(item.getName());
	        holder.position = position;

	        // File rows show checkbox and size; the checkbox is cleared first so a recycled row
	        // drops its old state, then checked if any selected document has the same path.
	        if (!item.isFolder()){
	        	holder.checkBox.setVisibility(View.VISIBLE);
	        	holder.size.setVisibility(View.VISIBLE);
	        	holder.selected.setVisibility(View.GONE);

	        	holder.name.setTextColor(getResources().getColor(R.color.black));

	    		holder.size.setText(Util.formatSize(item.getSize()));
				holder.checkBox.setChecked(false);
				holder.icon.setImageResource(FileSystemTools.getFileIcon(item.getName()));

				holder.loading_container.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);

				for (Document file : mSelectedFiles){
					if (item.getPath().equals(file.getPath())){
						holder.checkBox.setChecked(true);
						break;
					}
				}
	        }
	        else{
	        	holder.checkBox.setVisibility(View.GONE);
	        	holder.size.setVisibility(View.GONE);

	        	// Folder rows hide checkbox and size, use a grey name and a folder icon, and show
	        	// a count of selected files beneath them.
	        	holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));

	    		holder.icon.setImageResource(R.drawable.icon_email_folder);

				holder.loading_container.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);

				// Count the selected files inside this folder
				int selected = 0;
				// Appending a slash keeps a folder from counting a sibling whose name only starts
				// with the same text, e.g. "/doc" becomes "/doc/" and does not count
				// "/docs/a.pdf".
				String folder = item.getPath().endsWith("/") ? item.getPath() : item.getPath() + "/";
				for (Document file : mSelectedFiles){
					// A folder counts every selected file whose path lies under the folder's path.
					// For example, folder "/docs" counts "/docs/a.pdf" and "/docs/b/c.pdf", which
					// gives 2.
					if (file.getPath().startsWith(folder)){
						selected++;
					}
				}

				// The count label appears only when at least one selected file lies under this
				// folder.
				if (selected>0){
					holder.selected.setVisibility(View.VISIBLE);
					holder.selected.setText(Integer.toString(selected));
				}
				else{
					holder.selected.setVisibility(View.GONE);
				}
	        }

			convertView.setClickable(false);

	        convertView.setTag(holder);

			return convertView;
		}

	    }

	    /**
	     * Downloads every selected file into a BOXNET folder in the cache directory, with a
	     * horizontal progress dialog whose maximum is the total size of the selection.
	     */
	    private void downloadFiles(){
	    	Log.d(Constants.LOG_TAG, "UnifySearchResultsActivity:downloadFiles ");
	        mDownloadDialog = new ProgressDialog(this);
	        // This local copy lets the callbacks compare against mDownloadDialog later: if a newer
	        // download replaced the dialog or onDestroy cleared it, the result starts no search.
	        final ProgressDialog dialog = mDownloadDialog;
	        mDownloadDialog.setMessage(getText(R.string.downloading_files));
	        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDownloadDialog.setCancelable(true);
	        // After a cancel the dialog is no longer showing, so onProgress ignores updates and
	        // startDirectorySearch does nothing when the result arrives.
	        mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialogInterface) {
	            	Log.d(Constants.LOG_TAG, "UnifySearchResultsActivity.showLoading().new OnCancelListener() {...}:onCancel ");
	              Toast.makeText(getApplicationContext(), R.string.job_details_error_cancelled,
	              Toast.LENGTH_SHORT).show();
	              unlockScreen();
	            }
	          });

	        String cacheDir = this.getCacheDir().getAbsolutePath() + "/BOXNET";

	        PrimadeskNetworkManager.
	        getInstanceSharedManager().
	        downloadDocuments(mSelectedFiles, cacheDir, new ProgressListener(this){

	        	@Override
	    		public void onResponse(NetworkManager.NetworkResult result) {
	    			// On success the result object holds one NetworkResult per file, whose
	    			// response string is later used as a local file path.
	    			if (result.isSucces()) {
	                    ArrayList<NetworkManager.NetworkResult> callback = (ArrayList<NetworkManager.NetworkResult>)result.getResultObj();
	                    Iterator it = callback.iterator();

	                    ArrayList<String> names = new ArrayList<String>();


	                    while (it.hasNext()) {
	                        NetworkManager.NetworkResult nr = (NetworkManager.NetworkResult) it.next();
	                        names.add(nr.getResponseString());
	                    }

	                    if (dialog == mDownloadDialog) startDirectorySearch(names);
	                } else {
	                  // On failure the dialog is dismissed and the screen unlocked, while the
	                  // selection stays as it was.
	                  Log.e(Constants.LOG_TAG, "UnifySearchResultsActivity:downloadFile InterruptedException " + result.getErrorMessage());
	                  Toast.makeText(getApplicationContext(), R.string.level_error, Toast.LENGTH_SHORT).show();
	                  if (dialog.isShowing()) dialog.dismiss();
	                  unlockScreen();
	                }
	    		}

	            @Override
				public void onProgress(int progress) {
	            	if (!dialog.isShowing()) return;
	            	// Progress arrives as increments that are summed here, e.g. increments of 40
	            	// and 25 move the bar to 65 of the maximum.
	            	mDownloadProgress += progress;
	            	dialog.setProgress(mDownloadProgress);
				}

	        });


	        long acc = 0L;
            Iterator it = mSelectedFiles.iterator();

            while (it.hasNext()) {
                Document document = (Document) it.next();
                acc = acc + document.getSize();
            }

            // The maximum is the summed sizes of the selection cast to int, e.g. files of 1000 and
            // 2500 give 3500.
            mDownloadDialog.setMax((int) acc);
			if (!mDownloadDialog.isShowing()) mDownloadDialog.show();

			mDownloadProgress = 0;
	    }

	    private void startDirectorySearch(ArrayList<String> names) {
	    	Log.d(Constants.LOG_TAG, "BoxNet:startDirectorySearch ");
	      // Runs only while the dialog is still showing, so after a cancel or a dismissal the
	      // downloaded files are not opened.
	      if (mDownloadDialog.isShowing()) {
	        mDownloadDialog.dismiss();
	        //for the result
	        ArrayList<PrintableData> files =
	            new ArrayList<PrintableData>();

	        PrintableDataContext printableDataContext =
	            ApplicationData.getInstance().createPrintableDataContext();

	        PrintableData printableData;
	        Iterator it = names.iterator();

	        while (it.hasNext()) {
	          String name = (String) it.next();
	          // Each returned path becomes a PrintableData with its thumbnail generated before the
	          // list is stored in a new context.
	          printableData = new PrintableData(new File(name));
	          printableData.genThumbnail();
	          files.add(printableData);
	        }

	        // The selection is cleared before moving on, so the bottom bar and list show no
	        // selection once they are next refreshed or redrawn.
	        mSelectedFiles.clear();
	        printableDataContext.setPrintableDataList(files);
	        Intent directorySearch = new Intent();
	        directorySearch.setClass(getApplicationContext(),
	        		DirectorySearch.class);
	        // The intent carries only the context's id, not the file list itself.
	        directorySearch.putExtra(
	            "ePrint_PrintableDataContextId", printableDataContext.getId());
	        startActivity(directorySearch);
	      }
	    }

	    /**
	     * Shows the selected count and the summed size formatted by Util.formatSize, and enables
	     * the print area only when at least one file is selected.
	     */
	    private void updateBottomBar(){
			mPrintlayout_numberoffiles.setText(String.valueOf(mSelectedFiles.size()));
			long sizeOfFiles = 0;
			for (Document f : mSelectedFiles){
				sizeOfFiles += f.getSize();
			}
			mPrintlayout_sizeoffiles.setText(Util.formatSize(sizeOfFiles));

			if (mSelectedFiles.size()>0){
				mPrintlayout_printcontainer.setEnabled(true);
			}
			else{
				mPrintlayout_printcontainer.setEnabled(false);
			}

			// For exactly one selected file the dashboard_icon_filebrowser string is shown; for
			// zero or two and more it is the main_button_files string.
			if (mSelectedFiles.size()!=1){
				mPrintlayout_typeoffile.setText(getResources().getString(R.string.main_button_files));
			}
			else{
				mPrintlayout_typeoffile.setText(getResources().getString(R.string.dashboard_icon_filebrowser));
			}
	    }
}
