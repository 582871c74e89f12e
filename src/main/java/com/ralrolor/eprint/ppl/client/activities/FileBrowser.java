/*
 * Activity for picking local files to print: it browses storage from the external storage root,
 * lists PDF and Office files from a disk scan, or searches file names across the disk. Checked
 * files go into the PrintList singleton, which the bottom-bar panel slides in to show and edit.
 * Tapping print turns that list into a PrintableDataContext and starts DirectorySearch with its
 * id. An AsyncTask rescans the disk through FileSystemTools while a main-thread Handler loop
 * rebuilds the PDF or Office list every two seconds until the static sIsLoading flag clears.
 * setActiveButton owns tab changes, and the print-list panel blocks them while it is in front.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.directory.model.Capability;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImagePreview;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.view.activity.Preview;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * FileBrowser activity. Browse disk contents: Pdf, Office, All, Search
 * 
 */
public class FileBrowser extends ActivityBase {

	// status variable for buttons
	private static final short BUTTON_NONE = 0;
	/**
	 * Tab identifiers stored in mCurrentBtnActive; BUTTON_NONE is only used to reset every tab's
	 * styling and is never kept as the active tab by setActiveButton.
	 */
	private static final short BUTTON_ALL = 1;
	private static final short BUTTON_PDF = 2;
	private static final short BUTTON_OFFICE = 3;
	private static final short BUTTON_SEARCH = 5;

	/**
	 * Duration in milliseconds shared by the slider rotation and the print-list slide animations,
	 * so both finish together.
	 */
	private static final int TIME_SHOWHIDE_PRINTFILES = 600;
	
	private Context 				mContext;
	/**
	 * Currently selected tab; read by the loading callbacks, the adapters' getCount and the
	 * show-more row to decide which list to rebuild.
	 */
	private short 					mCurrentBtnActive;
	private Handler 				mHandler = new Handler();
	private String 					currentDirPath;
	/**
	 * Parent paths for the All tab; the bottom entry is the root pushed when the tab is selected,
	 * so a size of 1 means there is nothing to go back to.
	 */
	private Stack<String> 			navigation;
	private ArrayList<File> 		mBrowseList;
	/**
	 * Full result of the last name search, kept so the show-more row can rebuild the search
	 * adapter without the 20-row limit.
	 */
	private ArrayList<File> 		mSearchList;

	private ImageView 				mFilebrowserSearchImg;
	private ImageView 				mFileBrowserSliderImage;
	private TextView 				mFileBrowserAll_text;
	private TextView 				mFileBrowserPdf_text;
	private TextView 				mFileBrowserOffice_text;
	private TextView 				mFilebrowser_listtitle;
	private TextView 				mFileBrowserNumberOfFiles;
	private TextView 				mFileBrowserSizeOfFiles;
	private TextView printlayout_typeoffile;
	private View 					mFileBrowserSearch_line;
	private View 					mFileBrowserAll_line;
	private View 					mFileBrowserPdf_line;
	private View 					mFileBrowserOffice_line;
	private LinearLayout 			mFileBrowserSearch_ll;
	private LinearLayout 			mFileBrowserAll_ll;
	private LinearLayout 			mFileBrowserPdf_ll;
	private LinearLayout 			mFileBrowserOffice_ll;
	private LinearLayout 			mFileBrowserBottomBar;
	private LinearLayout 			mFilebrowser_listtitle_ll;
	private LinearLayout 			mFileBrowserNoResult;
	private LinearLayout 			mFileBrowserNoSearchResult;
	private LinearLayout 			mFileBrowserPrintList;
	private LinearLayout 			mFileBrowserScrollFileList;
	private LinearLayout 			mTbFileBrowserSearchContainer;
	/**
	 * Static so the static PrintList methods can enable or disable the print button through
	 * checkPrintButton without an activity reference; null when no FileBrowser has it.
	 */
	private static LinearLayout 	sFileBrowser_print;
	private ListView 				mFilebrowser_listview;
	private ListView 				mFilebrowser_printview;
	/**
	 * Cached adapters for the scanned tabs; each is rebuilt when its tab is reselected, by the
	 * polling loop and by the show-more row.
	 */
	private ListAdapter 			mListAdapterPdf;
	private ListAdapter 			mListAdapterOffice;
	private ListAdapter 			mListAdapterSearch;
	private PrintListAdapter 		mPrintListAdapter;
	/**
	 * Remember that a no-result panel was visible when the print list covered it, so hidePrintList
	 * can show it again afterwards.
	 */
	private boolean 				mShowNoResult;
	private boolean 				mShowNoSearchResult;
	/**
	 * True while the print-list panel is in front; setActiveButton ignores tab clicks during that
	 * time.
	 */
	private boolean 				isPrintListFront = false;
	private EditText 				mFileBrowserSearchEditText;

	/**
	 * True while the background disk scan runs; list adapters on the PDF, Office and search tabs
	 * then add one loading row.
	 */
	private static boolean sIsLoading;
	/**
	 * Lower-case file extensions gathered from saved directory capabilities; checked in
	 * ListAdapter before a file may join the print list.
	 */
	private HashSet<String> supportedFileTypes;

	public FileBrowser() {
		super(R.layout.file_browser, true);
	}

	/**
	 * Starts the disk scan before the views are looked up; this works because the scan's callbacks
	 * reach the UI only through the main-thread queue, which runs them after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing()) {
			return;
		}

		mContext = this;
		sIsLoading = false;

		// Kicks off the background scan and the two-second polling loop; sIsLoading becomes true
		// here, before any adapter exists.
		loadAll();
		
		/* set initial button press */
		this.mCurrentBtnActive = BUTTON_NONE;

		/* clear print list */
		PrintList.getInstance().clear();

		
		// initialize all UI components
		this.mFileBrowserSliderImage = (ImageView) findViewById(R.id.printlayout_sliderimage);

		this.mFilebrowser_listtitle = (TextView) findViewById(R.id.filebrowser_listtitle);

		this.mFilebrowser_listtitle_ll = (LinearLayout) findViewById(R.id.filebrowser_listtitle_ll);

		this.mFileBrowserNoResult = (LinearLayout) findViewById(R.id.FileBrowserNoResult);
		this.mFileBrowserNoSearchResult = (LinearLayout) findViewById(R.id.FileBrowserNoSearchResult);
		this.mFileBrowserPrintList = (LinearLayout) findViewById(R.id.FileBrowserPrintList);
		this.mFileBrowserScrollFileList = (LinearLayout) findViewById(R.id.FileBrowserScrollFileList);

		this.mFilebrowser_listview = (ListView) findViewById(R.id.filebrowser_listview);

		this.mPrintListAdapter = new PrintListAdapter();

		this.mFilebrowser_printview = (ListView) findViewById(R.id.filebrowser_printview);

		// Stored in a static field, so a later FileBrowser instance replaces it and onDestroy only
		// clears it when it still points at this activity's view.
		sFileBrowser_print = (LinearLayout) findViewById(R.id.printlayout_printcontainer);

		this.mFileBrowserNumberOfFiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
		this.mFileBrowserSizeOfFiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);

		this.mFileBrowserSearchEditText = (EditText) findViewById(R.id.FileBrowserSearchEditText);
		this.mTbFileBrowserSearchContainer = (LinearLayout) findViewById(R.id.FileBrowserSearchContainer);
		
		this.mFileBrowserOffice_ll = (LinearLayout) findViewById(R.id.fileBrowserOffice_ll);
		this.mFileBrowserPdf_ll = (LinearLayout) findViewById(R.id.fileBrowserPdf_ll);
		this.mFileBrowserAll_ll = (LinearLayout) findViewById(R.id.fileBrowserAll_ll);
		this.mFileBrowserSearch_ll = (LinearLayout) findViewById(R.id.fileBrowserSearch_ll);

		this.mFileBrowserBottomBar = (LinearLayout) findViewById(R.id.printlayout_container);

		this.mShowNoResult = false;
		this.mShowNoSearchResult = false;

		this.mFileBrowserAll_text = (TextView) findViewById(R.id.fileBrowserAll_text);
		this.mFileBrowserOffice_text = (TextView) findViewById(R.id.fileBrowserOffice_text);
		this.mFileBrowserPdf_text = (TextView) findViewById(R.id.fileBrowserPdf_text);

		this.mFileBrowserAll_line = findViewById(R.id.fileBrowserAll_line);
		this.mFileBrowserOffice_line = findViewById(R.id.fileBrowserOffice_line);
		this.mFileBrowserSearch_line = findViewById(R.id.fileBrowserSearch_line);
		this.mFileBrowserPdf_line = findViewById(R.id.fileBrowserPdf_line);

		this.mFilebrowserSearchImg = (ImageView) findViewById(R.id.fileBrowserSearch_img);

		// initialize text Bottom Bar
		this.printlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);

		// set status of UI components
		this.mFileBrowserPrintList.setVisibility(View.GONE);
		this.mFileBrowserSliderImage.setVisibility(View.VISIBLE);
		// Upper-cases the tab labels at runtime, so the layout's text can keep its normal case.
		this.mFileBrowserAll_text.setText(mFileBrowserAll_text.getText().toString().toUpperCase());
		this.mFileBrowserPdf_text.setText(mFileBrowserPdf_text.getText().toString().toUpperCase());
		this.mFileBrowserOffice_text.setText(mFileBrowserOffice_text.getText().toString().toUpperCase());

		/* Set event click listeners */

		/* going on to DirectorySearch */
		sFileBrowser_print.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Commits pending unchecks before moveOn builds the printable context, so files
				// unticked in the panel are not sent.
				PrintList.getInstance().removeMarkedToRemove();
				moveOn();
			}

		});

		/* Setup search box */
		mFileBrowserSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Reacts only to a key-down event whose action id equals KeyEvent.KEYCODE_UNKNOWN,
			// which is zero; the keyboard is hidden before the search runs synchronously on the UI
			// thread.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if ((actionId == KeyEvent.KEYCODE_UNKNOWN) && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mFileBrowserSearchEditText.getWindowToken(), 0);
					search();
					handled = true;
				}
				return handled;
			}
		});

		/* Office list */
		mFileBrowserOffice_ll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Tab clicks go through setActiveButton, which returns at once while the print
				// list is in front.
				setActiveButton(BUTTON_OFFICE);// Office
			}
		});

		/* Pdf list */
		mFileBrowserPdf_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActiveButton(BUTTON_PDF);
			}
		});

		/* All list */
		mFileBrowserAll_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActiveButton(BUTTON_ALL);
			}
		});

		/* Search */
		mFileBrowserSearch_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActiveButton(BUTTON_SEARCH);
			}
		});

		/* Print list (bottom bar) */
		mFileBrowserBottomBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bottom bar toggles the print-list panel; the animations make it unclickable
				// while a slide runs.
				showHidePrintList();
			}
		});

		/* Call the rest of the initialization method */
		init();
		
		// Builds the extension set after init, but still before any list row can be tapped,
		// because row clicks only arrive once onCreate has returned.
		createSupportedFileTypesSet();

	}

	/**
	 * When files are selected, the home button asks for confirmation, and confirming empties the
	 * shared print list before finishing; otherwise the base behaviour runs.
	 */
	@Override
	public void onClickHomeButton() {
		if(PrintList.getInstance().getSize() > 0) {
			UserMessage um = new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
				@Override
				public void onClickOK() {
					PrintList.getInstance().clear();
					finish();
				}
			};
		} else {
			super.onClickHomeButton();
		}
	}

	/**
	 * Reads the persisted DirectoryList and, for every directory with a "FileTypesSupported"
	 * capability, splits its content on commas and keeps each entry except "*", lower-cased.
	 * Example: content "PDF,doc,*" adds "pdf" and "doc". Entries are not trimmed, so "pdf, doc"
	 * yields "pdf" and " doc". With no saved directories the set stays empty.
	 */
	private void createSupportedFileTypesSet() {
		PersistenceManager pm = new PersistenceManager(getApplicationContext());
		this.supportedFileTypes = new HashSet<String>();
		DirectoryList directories = pm.retrieveData(DirectoryList.class);
		if (null != directories) {
			for (Directory d : directories.getDirectories()) {
				Capability capability = d.getCapabilityByType("FileTypesSupported");
				if (null != capability) {
					String[] types = capability.getContent().split(",");
					for (String type : types) {
						if ((null != type) && (!"*".equals(type))) {
							this.supportedFileTypes.add(type.toLowerCase());
						}
						
					}
				}
			}
		}
	}

	/**
	 * Calling NONE before ALL clears every tab's highlight first, because the default branch of
	 * setActiveButton only resets the tab recorded in mCurrentBtnActive, and that is still NONE
	 * here.
	 */
	private void init() {
		checkPrintButton();
		rotateSlider();
		updateNumberOfFiles();
		// initialize UI
		this.setActiveButton(BUTTON_NONE);
		this.setActiveButton(BUTTON_ALL);
	}

	/* Search in all disk contents */
	private void search() {
		// The query is trimmed and lower-cased once; the filter lower-cases each file name, so
		// matching is a case-insensitive substring test, and "Rep" matches "annual_report.pdf".
		final String search = mFileBrowserSearchEditText.getText().toString().trim().toLowerCase();

		if (search != null && search.length() != 0) {
			// Scans the whole disk on the UI thread with the filter, starting from the cached
			// FileSystemTools file set.
			this.mSearchList = FileSystemTools.scanDiskContents(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String temp = filename.toLowerCase();
					if (temp.contains(search)) {
						return true;
					}
					return false;
				}
			}, FileSystemTools.getFilesFromDisk());
			// Search results use the 20-row limit; the full list stays in mSearchList for the
			// show-more row.
			this.mListAdapterSearch = new ListAdapter(this.mSearchList, true);

			// With no match, a warning with a zero count is raised, and checkNoSearchResult(0)
			// below also shows the empty-search panel.
			if (this.mListAdapterSearch.getCount() < 1) {
				@SuppressWarnings("unused")
				UserMessage um = new UserMessage("0 " + getResources().getString(R.string.main_button_files), this, UserMessage.MessageCodePriorityLevel.WARNING) {
					@Override
					public void onClickOK() {
					}
				};
			}

			this.mFilebrowser_listview.setAdapter(this.mListAdapterSearch);
			this.checkNoSearchResult(this.mListAdapterSearch.getCount());
		} else {
			// An empty or all-blank query only raises the invalid-query warning and leaves the
			// current list as it is.
			@SuppressWarnings("unused")
			UserMessage um = new UserMessage(R.string.directorysearch_invalid_query, this, UserMessage.MessageCodePriorityLevel.WARNING) {
				@Override
				public void onClickOK() {
				}
			};
		}
	}

	/**
	 * Makes the tab areas unclickable while setActiveButton rebuilds the list; unlockAll restores
	 * them at its end.
	 */
	private void lockAll() {
		mFileBrowserPdf_ll.setClickable(false);
		mFileBrowserAll_ll.setClickable(false);
		mFileBrowserSearch_ll.setClickable(false);
	}

	private void unlockAll() {
		mFileBrowserPdf_ll.setClickable(true);
		mFileBrowserAll_ll.setClickable(true);
		mFileBrowserSearch_ll.setClickable(true);
	}

	/* method to load all disk contents into FileSystemTools */
	private void loadFiles() {
		/* clear previous local files */
		FileSystemTools.clearLocalFilesFromDisk();
		sIsLoading = true;
		/* get files from disk */
		FileSystemTools.getFilesFromDisk();
	}

	/* Load all Office documents */
	private void loadOffice() {
		// Sorts the scanned Office list in place, newest modification first, before wrapping it in
		// a 20-row-limited adapter.
		Collections.sort(FileSystemTools.getOfficeFiles(), new DateComparator());
		this.mListAdapterOffice = new ListAdapter(FileSystemTools.getOfficeFiles(), true);
	}

	/* Load all Pdf documents */
	private void loadPdf() {
		// Same as loadOffice, but for the scanned PDF list.
		Collections.sort(FileSystemTools.getPdfFiles(), new DateComparator());
		mListAdapterPdf = new ListAdapter(FileSystemTools.getPdfFiles(), true);
	}

	/**
	 * The background task starts the polling loop and then scans; when it finishes on the UI
	 * thread, it clears sIsLoading and rebinds the current tab's adapter.
	 */
	private void loadAll() {
		// create undertaker to load data
		final AsyncTask<Integer, Integer, Integer> undertaker = new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... arg0) {
				Log.d(Constants.LOG_TAG, "FileBrowser::loadFiles start loading files !");
				// Only posts a delayed runnable to mHandler, which was created on the main thread,
				// so the polling itself runs on the UI thread while the scan continues here.
				keepChecking();
				loadFiles();

				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				Log.d(Constants.LOG_TAG, "FileBrowser::loadFiles files loaded! ");
				sIsLoading = false;
				// The All tab lists a directory directly. The scanned PDF and Office lists get a
				// final swap, and search results are refreshed.
				switch (mCurrentBtnActive) {
				case BUTTON_ALL:
					break;

				case BUTTON_SEARCH:
					if (mListAdapterSearch != null) {
						mListAdapterSearch.notifyDataSetChanged();
					}
					break;

				case BUTTON_OFFICE:
					// Setting the adapter again makes the list query getCount anew; with
					// sIsLoading now false, the extra loading row disappears.
					mFilebrowser_listview.setAdapter(mListAdapterOffice);
					checkNoResult(mListAdapterOffice.getCount());
					break;

				case BUTTON_PDF:
					mFilebrowser_listview.setAdapter(mListAdapterPdf);
					checkNoResult(mListAdapterPdf.getCount());
					break;
				}
			}
		};
		sIsLoading = true;
		undertaker.execute(0);
	}

	/**
	 * Posts a runnable that, every two seconds, rebuilds the PDF or Office adapter from the partly
	 * filled scan lists, so results appear while scanning continues. It posts itself again only
	 * while sIsLoading is true, so the loop ends at the first run after the scan completes.
	 */
	private void keepChecking() {

		final Runnable undertakeDataTask = new Runnable() {

			public void run() {

				switch (mCurrentBtnActive) {
				case BUTTON_ALL:
					break;

				case BUTTON_OFFICE:
					mListAdapterOffice = new ListAdapter(FileSystemTools.getOfficeFiles(), true);
					mFilebrowser_listview.setAdapter(mListAdapterOffice);
					checkNoResult(mListAdapterOffice.getCount());
					break;

				case BUTTON_PDF:
					mListAdapterPdf = new ListAdapter(FileSystemTools.getPdfFiles(), true);
					mFilebrowser_listview.setAdapter(mListAdapterPdf);
					checkNoResult(mListAdapterPdf.getCount());
					break;
				}

				if (sIsLoading) {
					// Re-posting this same runnable keeps a single chain alive; the chain stops
					// once onPostExecute has cleared sIsLoading.
					mHandler.postDelayed(this, 2 * 1000);
				}
			}
		};

		mHandler.removeCallbacks(undertakeDataTask);
		mHandler.postDelayed(undertakeDataTask, 2 * 1000);
	}

	/* Set the new view active and perform required actions */
	private void setActiveButton(short button) {
		// Tabs cannot change while the print-list panel covers the list.
		if (this.isPrintListFront) {
			return;
		}

		// lock all buttons
		lockAll();

		// anti toggler
		if (this.mCurrentBtnActive == button) {
			// Selecting the already active tab unlocks at once; the method still goes on and
			// refreshes that tab.
			unlockAll();
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFileBrowserSearchEditText.getWindowToken(), 0);

		// set button back
		switch (button) {
		// NONE removes the highlight from all four tabs and returns early, without updating
		// mCurrentBtnActive, the title row or the locks; init follows it straight away with a real
		// tab, which unlocks them.
		case BUTTON_NONE:
			mFileBrowserAll_line.setVisibility(View.GONE);
			mFileBrowserAll_ll.setBackgroundColor(Color.TRANSPARENT);
			mFileBrowserAll_text.setTextColor(getResources().getColor(R.color.grey_3));

			mFileBrowserPdf_line.setVisibility(View.GONE);
			mFileBrowserPdf_ll.setBackgroundColor(Color.TRANSPARENT);
			mFileBrowserPdf_text.setTextColor(getResources().getColor(R.color.grey_3));

			mFileBrowserOffice_line.setVisibility(View.GONE);
			mFileBrowserOffice_ll.setBackgroundColor(Color.TRANSPARENT);
			mFileBrowserOffice_text.setTextColor(getResources().getColor(R.color.grey_3));

			mFileBrowserSearch_line.setVisibility(View.GONE);
			mFileBrowserSearch_ll.setBackgroundColor(Color.TRANSPARENT);
			mFilebrowserSearchImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mfs_search_white));
			return;
		default:
			// Only the previously active tab needs its highlight removed, because at most one tab
			// is highlighted at a time.
			switch (this.mCurrentBtnActive) {
			case BUTTON_ALL:
				this.mFileBrowserAll_line.setVisibility(View.GONE);
				this.mFileBrowserAll_ll.setBackgroundColor(Color.TRANSPARENT);
				this.mFileBrowserAll_text.setTextColor(getResources().getColor(R.color.grey_3));
				break;
			case BUTTON_PDF:
				this.mFileBrowserPdf_line.setVisibility(View.GONE);
				this.mFileBrowserPdf_ll.setBackgroundColor(Color.TRANSPARENT);
				this.mFileBrowserPdf_text.setTextColor(getResources().getColor(R.color.grey_3));
				break;
			case BUTTON_OFFICE:
				this.mFileBrowserOffice_line.setVisibility(View.GONE);
				this.mFileBrowserOffice_ll.setBackgroundColor(Color.TRANSPARENT);
				this.mFileBrowserOffice_text.setTextColor(getResources().getColor(R.color.grey_3));
				break;
			case BUTTON_SEARCH:
				this.mFileBrowserSearch_line.setVisibility(View.GONE);
				this.mFileBrowserSearch_ll.setBackgroundColor(Color.TRANSPARENT);
				this.mFilebrowserSearchImg
						.setImageDrawable(getResources().getDrawable(R.drawable.icon_mfs_search_white));
				break;
			}
		}
		// set new button active
		switch (button) {
		case BUTTON_ALL:
			this.mFileBrowserAll_ll.setBackgroundColor(Color.TRANSPARENT);
			this.mFileBrowserAll_text.setTextColor(Color.BLACK);
			this.mFileBrowserAll_line.setVisibility(View.VISIBLE);
			break;
		case BUTTON_PDF:
			this.mFileBrowserPdf_ll.setBackgroundColor(Color.TRANSPARENT);
			this.mFileBrowserPdf_text.setTextColor(Color.BLACK);
			this.mFileBrowserPdf_line.setVisibility(View.VISIBLE);
			break;
		case BUTTON_OFFICE:
			this.mFileBrowserOffice_ll.setBackgroundColor(Color.TRANSPARENT);
			this.mFileBrowserOffice_text.setTextColor(Color.BLACK);
			this.mFileBrowserOffice_line.setVisibility(View.VISIBLE);
			break;
		case BUTTON_SEARCH:
			this.mFileBrowserSearch_ll.setBackgroundColor(Color.TRANSPARENT);
			this.mFilebrowserSearchImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mfs_search_black));
			this.mFileBrowserSearch_line.setVisibility(View.VISIBLE);
			break;
		}

		// new button should now be selected
		this.mCurrentBtnActive = button;

		// perform view update
		switch (button) {
		case BUTTON_NONE:
			break;
		case BUTTON_ALL:
			hideSearchField();
			// Selecting All always restarts at the external storage root, with a fresh navigation
			// stack holding only that root.
			currentDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			navigation = new Stack<String>();
			navigation.push(currentDirPath);
			updateList(BUTTON_ALL);
			break;
		case BUTTON_PDF:
			// go to PDF
			hideSearchField();
			// The first visit sorts by date through loadPdf; later visits wrap the current scan
			// list again without sorting it.
			if (mListAdapterPdf == null) {
				loadPdf();
			}else{
				mListAdapterPdf = new ListAdapter(FileSystemTools.getPdfFiles(), true);
			}
			mFilebrowser_listview.setAdapter(mListAdapterPdf);
			checkNoResult(mListAdapterPdf.getCount());
			break;

		case BUTTON_OFFICE:
			// go to Office
			hideSearchField();
			if (mListAdapterOffice == null) {
				loadOffice();
			}else{
				mListAdapterOffice = new ListAdapter(FileSystemTools.getOfficeFiles(), true);
			}
			mFilebrowser_listview.setAdapter(mListAdapterOffice);
			checkNoResult(mListAdapterOffice.getCount());
			break;

		case BUTTON_SEARCH:
			// Passing -1 hides both the result list and the no-result panel until a search is run.
			checkNoResult(-1);
			showSearchField();
			break;
		}

		// The path title row belongs only to the All tab.
		if (button == BUTTON_ALL) {
			this.mFilebrowser_listtitle_ll.setVisibility(View.VISIBLE);
		} else {
			this.mFilebrowser_listtitle_ll.setVisibility(View.GONE);
		}

		unlockAll();
	}

	/**
	 * Briefly sets the bottom bar to a fixed solid color, then restores its selector drawable
	 * after 100 ms, giving visual feedback that the selection changed.
	 */
	private void blinkBottomBar() {
		final Runnable blinkOutTask = new Runnable() {
			public void run() {
				mFileBrowserBottomBar.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.dashboardbottom_selector));
			}
		};

		this.mFileBrowserBottomBar.setBackgroundColor(Color.parseColor("#41474A"));

		this.mHandler.removeCallbacks(blinkOutTask);
		this.mHandler.postDelayed(blinkOutTask, 100);
	}

	/**
	 * isPrintListFront picks the direction; the two rotate animations turn the slider arrow
	 * opposite ways.
	 */
	private void showHidePrintList() {
		if (isPrintListFront) {
			rotateSlider();
			hidePrintList();
		} else {
			rotateSliderC();
			showPrintList();
		}
	}

	/**
	 * Shows how many files stay selected, excluding those unticked in the panel, and their total
	 * size; the singular label is used only when the count is exactly 1.
	 */
	private void updateNumberOfFiles() {
		mFileBrowserNumberOfFiles.setText(Integer.toString(PrintList.getInstance().getCurrentSize()));

		if (PrintList.getInstance().getCurrentSize() != 1) {
			printlayout_typeoffile.setText(getResources().getString(R.string.main_button_files));
		} else {
			printlayout_typeoffile.setText(getResources().getString(R.string.dashboard_icon_filebrowser));
		}
		mFileBrowserSizeOfFiles.setText(Util.formatSize(PrintList.getInstance().getCurrentSizeFiles()));
	}

	/**
	 * Enables the print button only when at least one selected file is not marked for removal; it
	 * does nothing when no activity has set the static view.
	 */
	public static void checkPrintButton() {
		if (sFileBrowser_print == null) {
			return;
		}
		if (PrintList.getInstance().getCurrentSize() > 0) {
			sFileBrowser_print.setEnabled(true);
		} else {
			sFileBrowser_print.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		// Clears the static reference only if it still holds this activity's view, so a newer
		// FileBrowser's button is not detached.
		if (sFileBrowser_print == findViewById(R.id.printlayout_printcontainer)) {
			sFileBrowser_print = null;
		}
		super.onDestroy();
	}

	private void rotateSlider() {
		Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate180);
		rotate.setInterpolator(new AccelerateInterpolator());
		rotate.setDuration(TIME_SHOWHIDE_PRINTFILES);
		mFileBrowserSliderImage.startAnimation(rotate);
	}

	private void rotateSliderC() {
		Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate180c);
		rotate.setInterpolator(new AccelerateInterpolator());
		rotate.setDuration(TIME_SHOWHIDE_PRINTFILES);
		mFileBrowserSliderImage.startAnimation(rotate);
	}

	/*
	 * this method hide the main list and show the print list and setup the
	 * print list
	 */
	@SuppressWarnings("deprecation")
	private void showPrintList() {
		// Set first, so tab clicks are refused from the start of the slide.
		this.isPrintListFront = true;

		this.mFilebrowser_listview.invalidate();

		// Rebinding the adapter makes the panel reread the PrintList singleton each time it opens.
		mFilebrowser_printview.setAdapter(mPrintListAdapter);
		mFileBrowserPrintList.setVisibility(View.VISIBLE);

		// No-result panels would show through the print list, so they are hidden and flagged for
		// hidePrintList to restore.
		if (mFileBrowserNoResult.getVisibility() == View.VISIBLE) {
			mFileBrowserNoResult.setVisibility(View.GONE);
			mShowNoResult = true;
		}
		if (mFileBrowserNoSearchResult.getVisibility() == View.VISIBLE) {
			mFileBrowserNoSearchResult.setVisibility(View.GONE);
			mShowNoSearchResult = true;
		}

		Log.d(Constants.LOG_TAG, "showPrintList");

		Animation animation1 = Animations.outToUpAnimation(TIME_SHOWHIDE_PRINTFILES);

		animation1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// The main list becomes invisible only after the slide ends, so it stays behind
				// the panel while the animation runs.
				mFileBrowserBottomBar.setClickable(true);
				mFilebrowser_listview.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
				mFileBrowserBottomBar.setClickable(false);
			}
		});

		mFileBrowserPrintList.startAnimation(animation1);
	}

	private void hidePrintList() {
		/* remove all files unchecked in the print list */
		PrintList.getInstance().removeMarkedToRemove();

		if (!this.isPrintListFront) {
			return;
		}

		// update list
		updateList(mCurrentBtnActive);

		this.isPrintListFront = false;

		Log.d(Constants.LOG_TAG, "FileBrowser::hidePrintList");

		Animation animation1 = Animations.inFromDownAnimation(TIME_SHOWHIDE_PRINTFILES);

		animation1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				mFileBrowserPrintList.setVisibility(View.GONE);
				mFileBrowserBottomBar.setClickable(true);
				// Restores whichever no-result panel showPrintList hid, then resets the flag.
				if (mShowNoResult) {
					mFileBrowserNoResult.setVisibility(View.VISIBLE);
					mShowNoResult = false;

				}
				if (mShowNoSearchResult) {
					mFileBrowserNoSearchResult.setVisibility(View.VISIBLE);
					mShowNoSearchResult = false;
				}
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
				mFileBrowserBottomBar.setClickable(false);
				mFilebrowser_listview.setVisibility(View.VISIBLE);
			}
		});

		mFileBrowserPrintList.startAnimation(animation1);
	}

	private void hideSearchField() {
		// Does nothing if the search bar is already gone; otherwise the bar is removed only at the
		// end of its slide-out, while the empty-search panel hides at once.
		if (this.mTbFileBrowserSearchContainer.getVisibility() == LinearLayout.GONE) {
			return;
		}

		Animation animation = Animations.outToLeftAnimation(300);

		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				mTbFileBrowserSearchContainer.setVisibility(LinearLayout.GONE);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {

			}
		});
		mTbFileBrowserSearchContainer.startAnimation(animation);
		this.mFileBrowserNoSearchResult.setVisibility(View.GONE);
	}

	private void showSearchField() {
		// Does nothing if the search bar is already visible; otherwise the previous query is
		// cleared and the field takes focus before the bar slides in.
		if (this.mTbFileBrowserSearchContainer.getVisibility() == LinearLayout.VISIBLE) {
			return;
		}

		mFileBrowserSearchEditText.setText("");
		mFileBrowserSearchEditText.requestFocus();
		Animation animation = Animations.inFromLeftAnimation(300);

		mTbFileBrowserSearchContainer.setVisibility(LinearLayout.VISIBLE);
		mTbFileBrowserSearchContainer.startAnimation(animation);
	}

	/**
	 * Only the All tab rescans anything: it lists the current directory with no row limit. The
	 * other tabs just rebind their stored adapter.
	 */
	private void updateList(short type) {
		Log.d(Constants.LOG_TAG, "FileBrowser::updateList");

		switch (type) {
		case BUTTON_ALL:
			// The title shows the current path shortened to fit the screen.
			mFilebrowser_listtitle.setText(getShortPathText(currentDirPath));

			File f = null;
			if (this.currentDirPath != null) {
				try {
					f = new File(this.currentDirPath);
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG, "FileBrowser:updateList error " + e.getMessage());
				}
			}

			mBrowseList = FileSystemTools.scanDirContents(f);
			ListAdapter adapter = new ListAdapter(mBrowseList, false);
			mFilebrowser_listview.setAdapter(adapter);
			checkNoResult(mBrowseList.size());
			break;
		case BUTTON_PDF:
			mFilebrowser_listview.setAdapter(mListAdapterPdf);
			break;
		case BUTTON_OFFICE:
			mFilebrowser_listview.setAdapter(mListAdapterOffice);
			break;
		case BUTTON_SEARCH:
			mFilebrowser_listview.setAdapter(mListAdapterSearch);
			break;
		}
	}

	/**
	 * A positive size shows the list, and on the search tab the search bar too. Zero hides the
	 * search bar and shows the no-result panel. -1 hides both the list and the panel. Other
	 * negative values change nothing.
	 */
	private void checkNoResult(int size) {
		if (size > 0) {
			mFileBrowserNoResult.setVisibility(View.GONE);
			mFileBrowserScrollFileList.setVisibility(View.VISIBLE);
			if(mCurrentBtnActive == BUTTON_SEARCH ) {
				showSearchField();
			}
		} else if (size == 0) {
			hideSearchField();
			mFileBrowserNoResult.setVisibility(View.VISIBLE);
			mFileBrowserScrollFileList.setVisibility(View.GONE);
		} else if (size == -1) {
			mFileBrowserNoResult.setVisibility(View.GONE);
			mFileBrowserScrollFileList.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles only the search panel; a negative size changes nothing.
	 */
	private void checkNoSearchResult(int size) {
		if (size > 0) {
			mFileBrowserNoSearchResult.setVisibility(View.GONE);
			mFileBrowserScrollFileList.setVisibility(View.VISIBLE);
		} else if (size == 0) {
			mFileBrowserNoSearchResult.setVisibility(View.VISIBLE);
			mFileBrowserScrollFileList.setVisibility(View.GONE);
		}
	}

	/* method used to pass all data to directory search */
	private void moveOn() {
		
		// Commits pending unticks and slides the panel back before the printable context is built
		// from the remaining files.
		this.hidePrintList();
		Intent intent = new Intent();
		intent.setClass(this.getApplicationContext(), DirectorySearch.class);
		// The extra carries only an id; DirectorySearch has to look the file list up through
		// ApplicationData.
		intent.putExtra("ePrint_PrintableDataContextId", PrintList.getInstance().getPrintableDataContextId());
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes the print-list panel, then climbs one directory on the All tab, and
		// otherwise asks for confirmation before discarding a non-empty selection.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFileBrowserPrintList.getVisibility() == View.VISIBLE) {
				hidePrintList();
				return true;
			}

			if (mCurrentBtnActive == BUTTON_ALL && this.navigation.size() > 1) {
				// Entering a directory pushes the directory being left, so popping returns to the
				// parent. Example: the stack is [root]; opening Docs makes it [root, root]; Back
				// pops root and leaves [root], whose size of 1 stops further climbing.
				this.currentDirPath = navigation.pop();
				updateList(BUTTON_ALL);
				return true;
			} else{
				if(PrintList.getInstance().getSize() > 0) {
					@SuppressWarnings("unused")
					UserMessage um = new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
						@Override
						public void onClickOK() {
							PrintList.getInstance().clear();
							finish();
						}
					};
					// wait for the user's confirmation before leaving
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/* this method returns a shortened version of a path */
	private String getShortPathText(String fullpath) {
		String ret = fullpath;

		if (fullpath == null || fullpath.length() < 3) {
			Log.d(Constants.LOG_TAG, "FileBrowser::getShortPath null error");
			return null;
		}

		// get screen width to pixel
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// get virtual size
		int screenWidth = metrics.widthPixels + (metrics.widthPixels >> 1);// 1.5 * screen size
		int stringWidth;
		stringWidth = fullpath.length() * 24;

		if ( screenWidth < stringWidth ) {
			//getSubText amount
			int finalsize = (stringWidth - screenWidth)/24;
			ret = "...";
			ret += fullpath.substring(finalsize);
		}
		return ret;
	}

	/* Print list adapter */
	class PrintListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public PrintListAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return PrintList.getInstance().getSize();
		}

		public Object getItem(int position) {
			return PrintList.getInstance().getByLocation(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView path;
			public TextView name;
			public TextView size;
			public ImageView image;
			public CheckBox checkBox;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// A view whose tag is not a holder is inflated again, so rows from other layouts are
			// never reused with the wrong fields.
			if (convertView == null || (ViewHolder) convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.filebrowser_printlistelement, null);
				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.filebrowserprint_element_filename);
				holder.path = (TextView) convertView.findViewById(R.id.filebrowserprint_element_filepath);
				holder.size = (TextView) convertView.findViewById(R.id.filebrowserprint_element_filesize);
				holder.image = (ImageView) convertView.findViewById(R.id.filebrowserprint_editimage);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.filebrowserprint_element_checkbox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Toggling a row only marks or unmarks its position; the file leaves the list when
			// removeMarkedToRemove runs. The label counts are refreshed at once.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder.checkBox.setChecked(!holder.checkBox.isChecked());

					if (holder.checkBox.isChecked()) {
						PrintList.getInstance().dontMarkToRemove(position);
					} else {
						PrintList.getInstance().markToRemove(position);
					}

					updateNumberOfFiles();
				}
			});

			// A long press opens an image preview for image extensions or the Preview activity for
			// other previewable files; it returns false, leaving the long press unconsumed.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					File f = PrintList.getInstance().getByLocation(position);
					if (Util.isImageExtension(Util.getExtension(f.getName()))) {
						@SuppressWarnings("unused")
						ImagePreview imgPreview =new ImagePreview(f.getPath(), mContext);
					} else if(Util.isPreviewableFile(f.getName())) {
						Intent intent = new Intent();
						intent.putExtra("local_file_path", f.getPath());
						intent.setClass( getApplicationContext(), Preview.class);
					
						startActivity(intent);

					}	
					return false;
				}
			});

			File f = PrintList.getInstance().getByLocation(position);
			holder.name.setText(f.getName());

			String path = Util.getFileAddress(f.getPath());
			path = getShortPathText(path);

			holder.path.setText(path);

			// Set image
			String name = f.getName();
			holder.image.setImageResource(FileSystemTools.getFileIcon(name));

			Long ls = PrintList.getInstance().getByLocation(position).length();
			holder.size.setText(Util.formatSize(ls));

			File tempFile = PrintList.getInstance().getByLocation(position);

			// The box is ticked only for files that are still in the list and not marked for
			// removal.
			if (PrintList.getInstance().exist(tempFile) && !PrintList.getInstance().isMarkedToRemove(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			return convertView;
		}
	}

	/**
	 * Process-wide selection shared by every FileBrowser instance, created lazily by getInstance.
	 * Files are kept in insertion order, and unticks are stored as positions in markedToRemove
	 * until removeMarkedToRemove applies them. Those positions index printListFile, so they stay
	 * valid only while no file is added or removed in between.
	 */
	static class PrintList {
		private Vector<File> printListFile;
		private static PrintList instance;
		private Vector<Integer> markedToRemove;
		/**
		 * Id of the last PrintableDataContext built by getPrintableDataContextId, reused so
		 * repeated prints refill one context.
		 */
		private String printableDataContextId = null;

		private PrintList() {
			this.printListFile = new Vector<File>();
			this.markedToRemove = new Vector<Integer>();
		}

		/**
		 * Ignores null and any file whose absolute path already matches an entry without regard to
		 * case; a successful add refreshes the print button.
		 */
		public void add(final File f) {
			if (f == null) {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::add error is null");
				return;
			} else if (!this.exist(f)) {
				printListFile.add(f);
				Log.d(Constants.LOG_TAG, "FileBrowser::PrintList::add success q: " + printListFile.size() + " f: " + f.getPath());
				checkPrintButton();
			} else {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::add error q: " + printListFile.size() + " f: " + f.getPath());
			}
		}

		public int getSize() {
			return this.printListFile.size();
		}

		/**
		 * Looks a file up by its path, ignoring case; paths shorter than three characters are
		 * rejected with null.
		 */
		public File getByPath(String path) {
			if (path == null || path.length() < 3) {
				Log.e(Constants.LOG_TAG, "PrintList::getByPath path is null");
				return null;
			}

			for (File f : printListFile) {
				if (f.getPath().equalsIgnoreCase(path)) {
					return f;
				}
			}

			Log.e(Constants.LOG_TAG, "PrintList::getByPath path not found: " + path);
			return null;
		}

		public File getByLocation(int i) {
			// Indices at or past the end give null instead of throwing, so callers must handle a
			// null file.
			if (i >= this.printListFile.size()) {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::getByLocation error: " + i);
				return null;
			} else {
				return printListFile.get(i);
			}
		}

		public static PrintList getInstance() {
			if (instance == null) {
				instance = new PrintList();
			}
			return instance;
		}

		/**
		 * Empties both the files and the pending marks, so no stale positions survive.
		 */
		public void clear() {
			if (printListFile != null) {
				printListFile.clear();
				markedToRemove.clear();
			} else {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::clear error");
			}
		}

		/**
		 * Reports true for null, so a null file counts as already present.
		 */
		public boolean exist(File f) {

			if (f == null) {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::remove error - path is null");
				return true;
			}

			String path = f.getAbsolutePath();

			for (File file : printListFile) {
				if (file.getAbsolutePath().equalsIgnoreCase(path)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Removes only the first entry whose path matches without regard to case. Breaking right
		 * after the removal ends the for-each loop before the changed Vector is stepped again.
		 */
		public void remove(File f) {
			if (f == null) {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::remove error - path is null");
				return;
			}

			String path = f.getPath();
			int i = 0;
			boolean b = false;

			for (File file : printListFile) {
				if (file.getPath().equalsIgnoreCase(path)) {
					printListFile.remove(i);
					b = true;
					break;
				}
				i++;
			}

			if (!b) {
				Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::remove error - not found in list");
			} else {
				Log.d(Constants.LOG_TAG, "FileBrowser::PrintList::remove success q: " + printListFile.size() + " f: "
						+ f.getPath());
			}
		}

		public void markToRemove(int ind) {
			Log.d(Constants.LOG_TAG, "FileBrowser::PrintList::markToRemove location: " + ind);
			// Positions are appended without a duplicate check; getCurrentSize assumes each
			// position is marked at most once.
			markedToRemove.add(ind);
			checkPrintButton();
		}

		public boolean isMarkedToRemove(int ind) {
			for (Integer i : markedToRemove) {
				if (i == ind) {
					return true;
				}
			}
			return false;
		}

		public void dontMarkToRemove(int ind) {
			Log.d(Constants.LOG_TAG, "FileBrowser::PrintList::dontMarkToRemove location: " + ind);

			// The int argument selects Vector.remove by index, so this drops the matching mark
			// entry and not a value.
			for (int i = 0; i < markedToRemove.size(); i++) {
				if (markedToRemove.get(i) == ind) {
					markedToRemove.remove(i);
					checkPrintButton();
					return;
				}
			}
			Log.e(Constants.LOG_TAG, "FileBrowser::PrintList::dontMarkToRemove not found location: " + ind);
		}

		/**
		 * Marks are sorted in descending order so each removal leaves the lower positions still
		 * pointing at their files. Example: marks [1, 3] on [a, b, c, d] remove d first and then
		 * b, leaving [a, c].
		 */
		public void removeMarkedToRemove() {
			Log.d(Constants.LOG_TAG, "FileBrowser::PrintList::removeMarkedToRemove");

			Comparator<Integer> comparator = Collections.reverseOrder();
			Collections.sort(markedToRemove, comparator);

			// remove from the end up first
			for (Integer i : markedToRemove) {
				remove(getByLocation(i));
			}

			markedToRemove.clear();
		}

		/**
		 * Reuses the remembered context, emptied first, when ApplicationData still has it;
		 * otherwise it creates a new one. It then fills the context with one PrintableData per
		 * selected file in list order and remembers the id.
		 */
		public String getPrintableDataContextId() {
			/* create PrintableData list */
			ArrayList<PrintableData> pl = new ArrayList<PrintableData>();

			/* get singleton */
			ApplicationData appData = ApplicationData.getInstance();
			/* get PrintableDataContext if one was already created, otherwise create new context */
			PrintableDataContext printableContext = null;
			if (this.printableDataContextId != null) {
				printableContext = appData.getPrintableDataContext(this.printableDataContextId);
				if (printableContext != null) {
					printableContext.clear();
				} else {
					printableContext = appData.createPrintableDataContext();
				}
			} else {
				printableContext = appData.createPrintableDataContext();
			}
			Iterator<File> it = printListFile.iterator();
			while (it.hasNext()) {
				File f = it.next();
				PrintableData pd = new PrintableData(f);
				pl.add(pd);
			}
			/* set PrintableDataList on PrintableDataContext */
			printableContext.setPrintableDataList(pl);
			
			// Remember PrintableDataContext identifier
			this.printableDataContextId = printableContext.getId();
			
			/* return PrintableDataContext identifier */
			return printableContext.getId();
		}

		/**
		 * Files that stay after pending unticks; for example, 5 entries with 2 marked give 3.
		 */
		public int getCurrentSize() {
			return printListFile.size() - markedToRemove.size();
		}

		/**
		 * Total bytes of all entries minus those of marked positions. Example: sizes 100, 200 and
		 * 300 with position 1 marked give 600 - 200 = 400.
		 */
		public long getCurrentSizeFiles() {
			long t = 0;
			long n = 0;
			Iterator<Integer> it = markedToRemove.iterator();
			while (it.hasNext()) {
				n += getByLocation(it.next()).length();
			}

			Iterator<File> it2 = printListFile.iterator();
			while (it2.hasNext()) {
				t += it2.next().length();
			}

			t = t - n;
			return t;
		}
	}


	/** List Adapter */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<File> localFileList;
		private static final int MAXFILES = 20;
		private boolean mLimitNumberOfFiles;

		public ListAdapter(ArrayList<File> ar, boolean limitNumberOfFiles) {
			// A null list is replaced by an empty one, so getCount and getView never see null.
			if (ar == null) {
				ar = new ArrayList<File>();
			}

			this.mLimitNumberOfFiles = limitNumberOfFiles;

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.localFileList = ar;
		}

		public int getCount() {
			// The limit takes precedence: a limited list longer than 20 reports exactly 20 rows
			// and no loading row. Otherwise, while scanning outside the All tab, one extra row is
			// counted for the loading view.
			if (this.mLimitNumberOfFiles && this.localFileList.size() > MAXFILES) {
				return MAXFILES;
			} else if (sIsLoading && mCurrentBtnActive != BUTTON_ALL) {
				return this.localFileList.size() + 1;
			} else {
				return this.localFileList.size();
			}
		}

		public Object getItem(int position) {
			return this.localFileList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			public TextView path;
			public TextView name;
			public TextView size;
			public ImageView image;
			public CheckBox checkBox;
			public TextView selected;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			// With more than MAXFILES files, position 19 becomes the "show more" row, so only 19
			// files appear. Example: 50 PDFs give rows 0-18 as files, with row 19 reading " 20 /
			// 50".
			if (this.mLimitNumberOfFiles && this.localFileList.size() > MAXFILES && position == MAXFILES - 1) {
				return this.getShowMoreView();
			} else if (this.localFileList.size() <= position) {
				return this.getLoadingView();
			}
			
			final ViewHolder holder;

			// Loading and show-more views carry no tag, so recycling one of them here inflates a
			// fresh file row.
			if (convertView == null || (ViewHolder) convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.filebrowser_listelement, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.filebrowser_element_filename);
				holder.size = (TextView) convertView.findViewById(R.id.filebrowser_element_filesize);
				holder.path = (TextView) convertView.findViewById(R.id.filebrowser_element_filepath);
				holder.image = (ImageView) convertView.findViewById(R.id.filebrowser_editimage);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.filebrowser_element_checkbox);
				holder.selected = (TextView) convertView.findViewById(R.id.filebrowser_element_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null) {
				Log.e(Constants.LOG_TAG, "FileBrowser.ListAdapter::getView holder is null ");
				return convertView;
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View clickedView) {
					File file = localFileList.get(position);
					
					if (file != null) {
						// Directories navigate instead of selecting: the current path is pushed so
						// Back can return to it.
						if (file.isDirectory()) {
							navigation.push(currentDirPath);
							currentDirPath = file.getAbsolutePath();
							updateList(BUTTON_ALL);
						} else {
							// don't accept empty files
							if (localFileList.get(position).length() == 0) {
								return;
							}

							// Can only check files
							holder.checkBox.setChecked(!holder.checkBox.isChecked());
							if (holder.checkBox.isChecked()) {
								// The extension check applies only when more than one supported
								// type is known. With an empty or one-entry set, any non-empty
								// file is accepted. A rejected file has its checkbox toggled back
								// and a toast is shown.
								if (supportedFileTypes.size() > 1) {
									if (supportedFileTypes.contains(getFileExtensionFromName(localFileList.get(position).getName()))) {
										PrintList.getInstance().add(localFileList.get(position));
									} else {
										holder.checkBox.setChecked(!holder.checkBox.isChecked());
										Toast t = Toast.makeText(FileBrowser.this, "This file could not be printed", Toast.LENGTH_SHORT);
										t.show();
									}	
								} else {
									PrintList.getInstance().add(localFileList.get(position));
								}
							} else {
								PrintList.getInstance().remove(localFileList.get(position));
							}
							// Each change flashes the bottom bar, then refreshes the file count,
							// the total size and the print button.
							blinkBottomBar();
							updateNumberOfFiles();
							checkPrintButton();

						}
					} else {
						Log.e(Constants.LOG_TAG, "FileBrowser::ListAdapter::itemClickListener - error selecting file.");
					}
				}
			});

			// Same preview behaviour as the print-list rows.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					File f = localFileList.get(position);
					
					if (Util.isImageExtension(Util.getExtension(f.getName()))) {
						@SuppressWarnings("unused")
						ImagePreview imgPreview =new ImagePreview(f.getPath(), mContext);
					} else if(Util.isPreviewableFile(f.getName())) {
						Intent intent = new Intent();
						intent.putExtra("local_file_path", f.getPath());
						intent.setClass( getApplicationContext(), Preview.class);
					
						startActivity(intent);
					}		
					return false;
				}
			});

			String name = localFileList.get(position).getName();
			holder.name.setText(name);

			// Rows are recycled between directories and files, so each branch sets every field's
			// visibility again instead of relying on the inflated defaults.
			if (localFileList.get(position).isDirectory()) {
				holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));
				holder.image.setImageResource(R.drawable.icon_email_folder);
				holder.size.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
				holder.path.setVisibility(View.GONE);
				holder.selected.setVisibility(View.GONE);

				PrintList pl = PrintList.getInstance();
				int cnt = 0;
				// Counts print list entries whose path begins with this directory's path and a
				// separator, shown as a badge.
				for (int i = 0; i < pl.getSize(); i++) {
					// The separator stops sibling prefixes from matching. Example: for
					// /sdcard/Docs, entries /sdcard/Docs/a.pdf and /sdcard/Docs/sub/b.pdf give 2,
					// while /sdcard/Docs2/c.pdf is not counted.
					if (pl.getByLocation(i).getPath().startsWith(localFileList.get(position).getPath() + File.separator)) {
						cnt++;
					}
				}

				if (cnt > 0) {
					holder.selected.setVisibility(View.VISIBLE);
					holder.selected.setText(Integer.toString(cnt));
				}
			} else {
				holder.size.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.path.setVisibility(View.VISIBLE);
				holder.selected.setVisibility(View.GONE);

				holder.name.setTextColor(getResources().getColor(R.color.black));

				// INITIALIZE ICONS
				holder.image.setImageResource(FileSystemTools.getFileIcon(name));

				Long ls = localFileList.get(position).length();
				holder.size.setText(Util.formatSize(ls));

				File aux2 = localFileList.get(position);
				String path = Util.getFileAddress(aux2.getPath());
				path = getShortPathText(path);
				holder.path.setText(path);

				// Ticks the box when the file already has a matching entry in the print list.
				if (PrintList.getInstance().exist(aux2)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}

			return convertView;
		}

		/**
		 * The label shows a literal 20 and the full list size. Tapping the row rebuilds the
		 * current tab's adapter without the limit; on the All tab it does nothing, since directory
		 * lists are never limited.
		 */
		private View getShowMoreView() {
			Log.d(Constants.LOG_TAG, "FileBrowser::ListAdapter::getShowMoreView");

			View v = inflater.inflate(R.layout.filebrowser_listelementshowall, null);

			((TextView) v.findViewById(R.id.filebrowser_elementshowall_totalfiles)).setText(" " + Integer.toString(20)
					+ " / " + Integer.toString(this.localFileList.size()));

			v.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					switch (mCurrentBtnActive) {
					case BUTTON_PDF:
						mListAdapterPdf = new ListAdapter(FileSystemTools.getPdfFiles(), false);
						mFilebrowser_listview.setAdapter(mListAdapterPdf);
						break;

					case BUTTON_OFFICE:
						mListAdapterOffice = new ListAdapter(FileSystemTools.getOfficeFiles(), false);
						mFilebrowser_listview.setAdapter(mListAdapterOffice);
						break;

					case BUTTON_ALL:
						break;

					case BUTTON_SEARCH:
						mListAdapterSearch = new ListAdapter(mSearchList, false);
						mFilebrowser_listview.setAdapter(mListAdapterSearch);
						break;

					default:
						break;
					}
				}
			});

			return v;
		}
		
		/**
		 * Each loading row is inflated fresh and carries no holder tag.
		 */
		private View getLoadingView() {
			Log.d(Constants.LOG_TAG, "FileBrowser::ListAdapter::getLoadingView");
			View v = inflater.inflate(R.layout.filebrowser_listelementloading, null);
			return v;
		}
	}

	/**
	 * Orders files by last-modified time, newest first, because rhs is compared with lhs.
	 */
	private class DateComparator implements java.util.Comparator<File> {
		public int compare(File lhs, File rhs) {
			Date lastModLhs = new Date(lhs.lastModified());
			Date lastModRhs = new Date(rhs.lastModified());
			return lastModRhs.compareTo(lastModLhs);
		}		
	}

	/**
	 * Returns the text after the last dot, in lower case: "Report.PDF" gives "pdf". A name without
	 * a dot yields the whole name, because lastIndexOf returns -1 and substring starts at 0. A
	 * null name throws, the exception is swallowed, and null is returned.
	 */
	public String getFileExtensionFromName(String filename) {
		String fileExtension = null;
		try {
			fileExtension = filename.substring(filename.lastIndexOf(".") + 1);
			fileExtension = fileExtension.toLowerCase();
		} catch (Exception e) {
		}
		return fileExtension;
	}
}
