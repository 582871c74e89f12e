/*
 * Lets the user browse device storage, pick files into a shared print list and send that list for
 * printing. Four tabs (All, PDF, Office, Search) each get their own ListAdapter. All reads the
 * current directory through a navigation stack. PDF and Office read lists filled by a background
 * disk scan started in onCreate, and keepChecking refreshes them every 2 seconds while sIsLoading
 * is true. Ticked files go into the PrintList singleton, which keeps the files plus the indices
 * the user unticked in the print-list panel; those are applied by removeMarkedToRemove before
 * printing or closing the panel. The print button hands the list to RepositoryImpl.filePrinting,
 * and on success clears it and finishes with RESULT_OK.
 */
package com.ralrolor.mobileprint.view.activity;

import android.annotation.SuppressLint;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImagePreview;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.utils.SupportedFileTypesUtil;
import com.ralrolor.mobileprint.utils.UserMessage;
import com.ralrolor.mobileprint.utils.UserMessage.MessageCodePriorityLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * Only one tab is active at a time, recorded in mCurrentBtnActive, and adapters read that field
 * while building rows.
 */
public class FileBrowser extends BaseActivity {

	/**
	 * Tab identifiers; setActiveButton(BUTTON_NONE) greys every tab, and the other values select
	 * the tab whose list is shown.
	 */
	private static final short BUTTON_NONE = 0;
	private static final short BUTTON_ALL = 1;
	private static final short BUTTON_PDF = 2;
	private static final short BUTTON_OFFICE = 3;
	private static final short BUTTON_SEARCH = 5;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * keepChecking and blinkBottomBar run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private short mCurrentBtnActive;

	/**
	 * Files of the current directory for the All tab, rebuilt by updateList on every visit.
	 */
	private ArrayList<File> mBrowseList;
	/**
	 * Last search result, kept so the show-all row can rebuild an unlimited adapter from it.
	 */
	private ArrayList<File> mSearchList;
	private ListAdapter mListAdapterAll;
	private ListAdapter mListAdapterSearch;
	private ListAdapter mListAdapterPdf;
	private ListAdapter mListAdapterOffice;

	/**
	 * Set the first time the All tab opens; navigation holds the directories to return to on Back.
	 */
	private String currentDirPath;
	private Stack<String> navigation;

	private ListView mFilebrowser_listview;
	private ListView mFilebrowser_printview;
	private PrintListAdapter mPrintListAdapter;
	private TextView mFilebrowser_listtitle;
	private LinearLayout mFilebrowser_listtitle_ll;
	private LinearLayout mFileBrowserPrintList;
	private LinearLayout mFileBrowserScrollFileList;
	private LinearLayout mFileBrowserNoResult;
	private LinearLayout mFileBrowserNoSearchResult;
	private ImageView mFileBrowserSliderImage;
	private EditText mFileBrowserSearchEditText;

	private FrameLayout progressBarFrameLayout;

	private TextView printlayout_typeoffile;
	private TextView mFileBrowserNumberOfFiles;
	private TextView mFileBrowserSizeOfFiles;
	/**
	 * Static so that the static checkPrintButton, called from PrintList, can enable or disable it;
	 * onDestroy drops it again.
	 */
	private static LinearLayout sFileBrowser_print;
	private LinearLayout mTbFileBrowserSearchContainer;
	private LinearLayout mFileBrowserAll_ll;
	private LinearLayout mFileBrowserPdf_ll;
	private LinearLayout mFileBrowserOffice_ll;
	private LinearLayout mFileBrowserSearch_ll;
	private LinearLayout mFileBrowserBottomBar;
	private View mFileBrowserAll_line;
	private View mFileBrowserPdf_line;
	private View mFileBrowserOffice_line;
	private View mFileBrowserSearch_line;

	private TextView mFileBrowserAll_text;
	private TextView mFileBrowserPdf_text;
	private TextView mFileBrowserOffice_text;

	private ImageView mFilebrowserSearchImg;
	/**
	 * Remember that a no-result panel was hidden when the print list slid in, so hidePrintList can
	 * show it again afterwards.
	 */
	private boolean mShowNoResult;
	private boolean mShowNoSearchResult;

	// Is loading device files in background
	private static boolean sIsLoading;
	/**
	 * While true, setActiveButton ignores tab taps and the file list is invisible behind the print
	 * list.
	 */
	private boolean isPrintListFront = false;
	private Context mContext;

	/**
	 * Duration in milliseconds of both the slider rotation and the print-list slide animations.
	 */
	private static final int TIME_SHOWHIDE_PRINTFILES = 600;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		setHomeButtonEnabled(true);

		// If the activity is already finishing, stop here so no scan is started and no listeners
		// are attached.
		if (this.isFinishing()) {
			return;
		}

		mContext = this;

		// The flag is static and may still hold a value from an earlier instance; loadAll sets it
		// to true again at once.
		sIsLoading = false;
		// Safe before the views are looked up: the task's UI callbacks are posted to the main
		// thread and cannot run until onCreate returns.
		loadAll();
		// Starting with no active tab lets init's setActiveButton calls treat nothing as
		// highlighted.
		mCurrentBtnActive = BUTTON_NONE;

		progressBarFrameLayout = (FrameLayout) findViewById(R.id.progress_bar_frame_layout);

		mFileBrowserSliderImage = (ImageView) findViewById(R.id.printlayout_sliderimage);

		mFilebrowser_listtitle = (TextView) findViewById(R.id.filebrowser_listtitle);
		mFilebrowser_listtitle_ll = (LinearLayout) findViewById(R.id.filebrowser_listtitle_ll);
		mFileBrowserNoResult = (LinearLayout) findViewById(R.id.FileBrowserNoResult);
		mFileBrowserNoSearchResult = (LinearLayout) findViewById(R.id.FileBrowserNoSearchResult);
		mFileBrowserPrintList = (LinearLayout) findViewById(R.id.FileBrowserPrintList);
		mFileBrowserScrollFileList = (LinearLayout) findViewById(R.id.FileBrowserScrollFileList);

		mFilebrowser_listview = (ListView) findViewById(R.id.filebrowser_listview);
		mFilebrowser_printview = (ListView) findViewById(R.id.filebrowser_printview);
		mPrintListAdapter = new PrintListAdapter();

		mFileBrowserNumberOfFiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
		mFileBrowserSizeOfFiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);
		sFileBrowser_print = (LinearLayout) findViewById(R.id.printlayout_printcontainer);
		mFileBrowserSearchEditText = (EditText) findViewById(R.id.FileBrowserSearchEditText);
		mTbFileBrowserSearchContainer = (LinearLayout) findViewById(R.id.FileBrowserSearchContainer);
		mFileBrowserOffice_ll = (LinearLayout) findViewById(R.id.fileBrowserOffice_ll);
		mFileBrowserPdf_ll = (LinearLayout) findViewById(R.id.fileBrowserPdf_ll);
		mFileBrowserAll_ll = (LinearLayout) findViewById(R.id.fileBrowserAll_ll);
		mFileBrowserSearch_ll = (LinearLayout) findViewById(R.id.fileBrowserSearch_ll);
		mFileBrowserBottomBar = (LinearLayout) findViewById(R.id.printlayout_container);

		mShowNoResult = false;
		mShowNoSearchResult = false;

		mFileBrowserAll_text = (TextView) findViewById(R.id.fileBrowserAll_text);
		mFileBrowserOffice_text = (TextView) findViewById(R.id.fileBrowserOffice_text);
		mFileBrowserPdf_text = (TextView) findViewById(R.id.fileBrowserPdf_text);
		mFileBrowserAll_line = findViewById(R.id.fileBrowserAll_line);
		mFileBrowserOffice_line = findViewById(R.id.fileBrowserOffice_line);
		mFileBrowserSearch_line = findViewById(R.id.fileBrowserSearch_line);
		mFileBrowserPdf_line = findViewById(R.id.fileBrowserPdf_line);
		mFilebrowserSearchImg = (ImageView) findViewById(R.id.fileBrowserSearch_img);

		printlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);

		// The print-list panel starts hidden; the bottom bar slides it in.
		mFileBrowserPrintList.setVisibility(View.GONE);
		mFileBrowserSliderImage.setVisibility(View.VISIBLE);

		// Tab labels are shown in upper case, converted at runtime from their resource text.
		mFileBrowserAll_text.setText(mFileBrowserAll_text
				.getText().toString().toUpperCase());
		mFileBrowserPdf_text.setText(mFileBrowserPdf_text
				.getText().toString().toUpperCase());
		mFileBrowserOffice_text.setText(mFileBrowserOffice_text
				.getText().toString().toUpperCase());

		// Unticked entries are dropped first, so only files still ticked in the print list are
		// uploaded.
		sFileBrowser_print.setOnClickListener(v -> {
			PrintList.getInstance().removeMarkedToRemove();
			moveOn();
		});

		mFileBrowserSearchEditText.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			// Searches only for actionId 0 (IME_NULL, as sent for the Enter key) on a key-down
			// event, hiding the keyboard first.
			if (actionId == 0 && event.getAction() == 0) {
				InputMethodManager imm = (InputMethodManager) FileBrowser.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						mFileBrowserSearchEditText
								.getWindowToken(), 0);
				search();
				handled = true;
			}
			return handled;
		});

		mFileBrowserOffice_ll.setOnClickListener(view -> setActiveButton(BUTTON_OFFICE));

		mFileBrowserPdf_ll.setOnClickListener(view -> setActiveButton(BUTTON_PDF));

		mFileBrowserAll_ll.setOnClickListener(view -> setActiveButton(BUTTON_ALL));

		mFileBrowserSearch_ll
				.setOnClickListener(view -> setActiveButton(BUTTON_SEARCH));

		// Tapping the bottom bar opens or closes the print-list panel.
		mFileBrowserBottomBar.setOnClickListener(view -> showHidePrintList());

		// Runs last, once every view field above has been assigned.
		init();
	}

	/**
	 * 
	 * initialize layout buttons
	 */
	private void init() {
		// Runs before any file is ticked, so it reflects whatever the shared PrintList already
		// holds.
		checkPrintButton(); // enable or disable print button
		rotateSlider();
		updateNumberOfFiles();
		// Greying every tab first means the next call has no previous highlight to clear; it then
		// highlights All and lists the storage root.
		setActiveButton(BUTTON_NONE);// uncheck all buttons
		setActiveButton(BUTTON_ALL);// set active all button
	}

	/**
	 * Matches file names case-insensitively: both query and name are lower-cased, so "rep" finds
	 * "Report.PDF".
	 */
	private void search() {
		// get query string from the edit text, trim it and reduce to lower case
		String query = mFileBrowserSearchEditText.getText().toString().trim()
				.toLowerCase();

		// A blank query (only spaces) shows a warning and leaves the current list untouched.
		if (query == null || query.length() == 0) {
			new UserMessage(R.string.directorysearch_invalid_query,
					FileBrowser.this,
					MessageCodePriorityLevel.WARNING) {

				@Override
				public void onClickOK() {
					// do nothing
				}
			};
		} else {
			// get files whose name contains the query
			mSearchList = FileSystemTools
					.scanDiskContents((dir, filename) -> {
						if (filename.toLowerCase().contains(query)) {
							return true;
						} else {
							return false;
						}
					}, FileSystemTools.getFilesFromDisk());

			// instantiate new list adapter for the found files
			mListAdapterSearch = new ListAdapter(mSearchList, true);
			// With no match, a warning reading "0" plus the files label is shown, and
			// checkNoSearchResult(0) below shows the empty panel.
			if (mListAdapterSearch.getCount() < 1) {
				// show how many files are found
				int noOfFiles = 0;
				String countString = noOfFiles + " "
						+ getResources().getString(R.string.main_button_files);
				new UserMessage(countString, FileBrowser.this,
						MessageCodePriorityLevel.WARNING) {

					@Override
					public void onClickOK() {
						// do nothing
					}
				};
			}
			// set list adapter to show all found files
			mFilebrowser_listview.setAdapter(mListAdapterSearch);
			checkNoSearchResult(mListAdapterSearch.getCount());
		}
	}

	/**
	 * lock all clickable views
	 */
	private void lockAll() {
		// Blocks taps on these tabs while setActiveButton swaps lists; unlockAll releases them at
		// its end.
		mFileBrowserPdf_ll.setClickable(false);
		mFileBrowserAll_ll.setClickable(false);
		mFileBrowserSearch_ll.setClickable(false);
	}

	/**
	 * unlock all clickable views
	 */
	private void unlockAll() {
		mFileBrowserPdf_ll.setClickable(true);
		mFileBrowserAll_ll.setClickable(true);
		mFileBrowserSearch_ll.setClickable(true);
	}

	private void loadFiles() {
		// Runs on the background thread: clears the cached lists, then rescans the disk, with
		// sIsLoading true meanwhile.
		FileSystemTools.clearLocalFilesFromDisk();
		sIsLoading = true;
		FileSystemTools.getFilesFromDisk();
	}

	private void loadOffice() {
		// sort the office files by date
		Collections.sort(FileSystemTools.getOfficeFiles(), new DateComparator());
		mListAdapterOffice = new ListAdapter(FileSystemTools.getOfficeFiles(),
				true);
	}

	private void loadPdf() {
		// sort the pdf files by date
		Collections.sort(FileSystemTools.getPdfFiles(), new DateComparator());
		mListAdapterPdf = new ListAdapter(FileSystemTools.getPdfFiles(), true);
	}

	@SuppressLint("StaticFieldLeak")
	private void loadAll() {
		// doInBackground only posts the periodic refresh to mHandler and runs the scan;
		// onPostExecute runs on the UI thread and refreshes whichever tab is open.
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... arg0) {
				// Posted before the scan starts, so partial results show up while it runs.
				keepChecking();
				loadFiles();
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				sIsLoading = false;
				// Only the PDF and Office tabs depend on the background scan. The All tab reads
				// the current directory directly, and Search results lose their loading row.
				switch (mCurrentBtnActive) {
				case BUTTON_SEARCH:
					if (mListAdapterSearch != null)
						mListAdapterSearch.notifyDataSetChanged();
					break;
				case BUTTON_PDF:
					mFilebrowser_listview.setAdapter(mListAdapterPdf);
					checkNoResult(mListAdapterPdf.getCount());
					break;
				case BUTTON_OFFICE:
					mFilebrowser_listview.setAdapter(mListAdapterOffice);
					checkNoResult(mListAdapterOffice.getCount());
					break;
				default:
				}

			}

		};
		// Set before execute so adapters built before the task starts already show the loading
		// row.
		sIsLoading = true;
		task.execute(0);
	}

	/**
	 * Every 2 seconds while the scan runs, rebuilds the PDF or Office adapter from the partly
	 * filled list so found files appear early; the runnable stops rescheduling itself once
	 * sIsLoading is false.
	 */
	private void keepChecking() {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				switch (mCurrentBtnActive) {
				case BUTTON_PDF:
					mListAdapterPdf = new ListAdapter(
							FileSystemTools.getPdfFiles(), true);
					mFilebrowser_listview.setAdapter(mListAdapterPdf);
					checkNoResult(mListAdapterPdf.getCount());
					break;
				case BUTTON_OFFICE:
					mListAdapterOffice = new ListAdapter(
							FileSystemTools.getOfficeFiles(), true);
					mFilebrowser_listview.setAdapter(mListAdapterOffice);
					checkNoResult(mListAdapterOffice.getCount());
					break;
				}

				if (sIsLoading) {
					mHandler.postDelayed(this, 2000);
				}

			}
		};
		mHandler.removeCallbacks(r);
		// The first refresh comes 2000 ms after the scan begins.
		mHandler.postDelayed(r, 2000);

	}

	private void setActiveButton(short aButton) {

		// Tab changes are ignored while the print list covers the file list.
		if (isPrintListFront)
			return;

		lockAll();

		// Tapping the active tab again unlocks at once; the method still continues and reloads
		// that tab.
		if (mCurrentBtnActive == aButton) {
			unlockAll();
		}

		// hide keyboard
		InputMethodManager imm = (InputMethodManager)FileBrowser.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard that the search field may have opened.
		imm.hideSoftInputFromWindow(mFileBrowserSearchEditText.getWindowToken(), 0);

		// disable current active button
		if (aButton == BUTTON_NONE) {
			mFileBrowserAll_line.setVisibility(View.GONE);
			mFileBrowserAll_ll.setBackgroundColor(Color.TRANSPARENT);
			mFileBrowserAll_text.setTextColor(getResources().getColor(
					R.color.grey_3));

			mFileBrowserPdf_line.setVisibility(View.GONE);
			mFileBrowserPdf_ll.setBackgroundColor(Color.TRANSPARENT);
			mFileBrowserPdf_text.setTextColor(getResources().getColor(
					R.color.grey_3));

			mFileBrowserOffice_line.setVisibility(View.GONE);
			mFileBrowserOffice_ll.setBackgroundColor(Color.TRANSPARENT);
			mFileBrowserOffice_text.setTextColor(getResources().getColor(
					R.color.grey_3));

			mFileBrowserSearch_line.setVisibility(View.GONE);
			mFileBrowserSearch_ll.setBackgroundColor(Color.TRANSPARENT);
			mFilebrowserSearchImg.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_mfs_search_white));

		} else {
			// disable previous button
			switch (mCurrentBtnActive) {
			case BUTTON_NONE:
				break;
			case BUTTON_PDF:
				mFileBrowserPdf_line.setVisibility(View.GONE);
				mFileBrowserPdf_ll.setBackgroundColor(Color.TRANSPARENT);
				mFileBrowserPdf_text.setTextColor(getResources().getColor(
						R.color.grey_3));
				break;
			case BUTTON_OFFICE:
				mFileBrowserOffice_line.setVisibility(View.GONE);
				mFileBrowserOffice_ll.setBackgroundColor(Color.TRANSPARENT);
				mFileBrowserOffice_text.setTextColor(getResources().getColor(
						R.color.grey_3));
				break;
			case BUTTON_ALL:
				mFileBrowserAll_line.setVisibility(View.GONE);
				mFileBrowserAll_ll.setBackgroundColor(Color.TRANSPARENT);
				mFileBrowserAll_text.setTextColor(getResources().getColor(
						R.color.grey_3));
				break;
			case BUTTON_SEARCH:
				mFileBrowserSearch_line.setVisibility(View.GONE);
				mFileBrowserSearch_ll.setBackgroundColor(Color.TRANSPARENT);
				mFilebrowserSearchImg.setImageDrawable(getResources()
						.getDrawable(R.drawable.icon_mfs_search_white));
				break;
			}

			// enable new button
			switch (aButton) {
			case BUTTON_NONE:
				break;
			case BUTTON_PDF:
				mFileBrowserPdf_ll.setBackgroundColor(Color.TRANSPARENT);
				mFileBrowserPdf_text.setTextColor(Color.BLACK);
				mFileBrowserPdf_line.setVisibility(View.VISIBLE);
				break;
			case BUTTON_OFFICE:
				mFileBrowserOffice_ll.setBackgroundColor(Color.TRANSPARENT);
				mFileBrowserOffice_text.setTextColor(Color.BLACK);
				mFileBrowserOffice_line.setVisibility(View.VISIBLE);
				break;
			case BUTTON_ALL:
				mFileBrowserAll_ll.setBackgroundColor(Color.TRANSPARENT);
				mFileBrowserAll_text.setTextColor(Color.BLACK);
				mFileBrowserAll_line.setVisibility(View.VISIBLE);
				break;
			case BUTTON_SEARCH:
				mFileBrowserSearch_ll.setBackgroundColor(Color.TRANSPARENT);
				mFilebrowserSearchImg.setImageDrawable(getResources()
						.getDrawable(R.drawable.icon_mfs_search_black));
				mFileBrowserSearch_line.setVisibility(View.VISIBLE);
				break;
			}
		}

		// update current button state
		mCurrentBtnActive = aButton;

		switch (aButton) {
		case BUTTON_NONE:
			break;
		case BUTTON_PDF:
			hideSearchField();
			// check if list of pdf has been created yet
			if (mListAdapterPdf == null) {
				loadPdf();
			} else {
				// refresh list of files
				mListAdapterPdf = new ListAdapter(
						FileSystemTools.getPdfFiles(), true);
			}
			mFilebrowser_listview.setAdapter(mListAdapterPdf);
			checkNoResult(mListAdapterPdf.getCount());
			break;
		case BUTTON_OFFICE:
			hideSearchField();
			// check if list of office has been created yet
			if (mListAdapterOffice == null) {
				loadOffice();
			} else {
				// refresh list of files
				mListAdapterOffice = new ListAdapter(
						FileSystemTools.getOfficeFiles(), true);
			}
			mFilebrowser_listview.setAdapter(mListAdapterOffice);
			checkNoResult(mListAdapterOffice.getCount());
			break;
		case BUTTON_ALL:
			hideSearchField();

			// The first All visit starts at the external storage root, which becomes the bottom
			// entry of the navigation stack.
			if (currentDirPath == null) {
				currentDirPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				navigation = new Stack<>();
				navigation.push(currentDirPath);
			}
			updateList(BUTTON_ALL);

			break;
		case BUTTON_SEARCH:
			// hide the file list until a search is made
			checkNoResult(-1);
			showSearchField();
			break;
		}

		// The path title is shown only for the All tab.
		if (mCurrentBtnActive == BUTTON_ALL) {
			mFilebrowser_listtitle_ll.setVisibility(View.VISIBLE);
		} else {
			mFilebrowser_listtitle_ll.setVisibility(View.GONE);
		}

		unlockAll();
	}

	/**
	 * Flashes the bottom bar with a solid colour and restores its selector drawable after 100 ms,
	 * as feedback that the selection changed.
	 */
	private void blinkBottomBar() {

		final Runnable r = new Runnable() {
			public void run() {
				mFileBrowserBottomBar.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.dashboardbottom_selector));
			}
		};

		mFileBrowserBottomBar.setBackgroundColor(Color.parseColor("#41474A"));

		mHandler.removeCallbacks(r);
		mHandler.postDelayed(r, 100);
	}

	/**
	 * The slider image rotates one way on opening and the other way on closing, in step with the
	 * panel slide.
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
	 * Updates the display for the total number of files to be printed.
	 */
	private void updateNumberOfFiles() {
		// Counts exclude entries marked for removal: 3 files with 1 unticked shows "2" with the
		// plural label; exactly one uses a different string resource.
		mFileBrowserNumberOfFiles.setText(Integer.toString(PrintList
				.getInstance().getCurrentSize()));

		if (PrintList.getInstance().getCurrentSize() != 1) {
			printlayout_typeoffile.setText(getResources().getString(
					R.string.main_button_files));
		} else {
			printlayout_typeoffile.setText(getResources().getString(
					R.string.dashboard_icon_filebrowser));
		}

		// Byte total of the files still ticked, formatted by Util.formatSize.
		mFileBrowserSizeOfFiles.setText(Util.formatSize(PrintList
				.getInstance().getCurrentSizeFiles()));
	}

	/**
	 * Static method for FileBrowser, PDF, Office and Search tabs - disables print
	 * button when there are no files in the Print tab list and enables when
	 * there are files.
	 */
	public static void checkPrintButton() {
		// Null when no FileBrowser view is registered, for example after onDestroy.
		if (sFileBrowser_print == null)
			return;
		if (PrintList.getInstance().getCurrentSize() > 0)
			sFileBrowser_print.setEnabled(true);
		else
			sFileBrowser_print.setEnabled(false);
	}

	/**
	 * Both rotations load different animation resources but share the accelerating interpolator
	 * and TIME_SHOWHIDE_PRINTFILES.
	 */
	private void rotateSlider() {
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.rotate180);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(TIME_SHOWHIDE_PRINTFILES);
		mFileBrowserSliderImage.startAnimation(animation);
	}

	private void rotateSliderC() {
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.rotate180c);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(TIME_SHOWHIDE_PRINTFILES);
		mFileBrowserSliderImage.startAnimation(animation);
	}

	private void showPrintList() {
		// Set first so tab taps are ignored from the moment the panel starts to appear.
		isPrintListFront = true;
		mFilebrowser_listview.invalidate();
		// Re-attaching the adapter makes the panel read the PrintList contents as they are now.
		mFilebrowser_printview.setAdapter(mPrintListAdapter);
		mFileBrowserPrintList.setVisibility(View.VISIBLE);
		// The no-result panels would show through; they are hidden and remembered for
		// hidePrintList.
		if (mFileBrowserNoResult.getVisibility() == View.VISIBLE) {
			mFileBrowserNoResult.setVisibility(View.GONE);
			mShowNoResult = true;
		}
		if (mFileBrowserNoSearchResult.getVisibility() == View.VISIBLE) {
			mFileBrowserNoSearchResult.setVisibility(View.GONE);
			mShowNoSearchResult = true;
		}
		Animation animation = Animations.outToUpAnimation(TIME_SHOWHIDE_PRINTFILES);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The bar is not clickable during the slide, so a second tap cannot start the
				// opposite animation midway.
				mFileBrowserBottomBar.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFileBrowserBottomBar.setClickable(true);
				// The file list becomes invisible only after the panel fully covers it.
				mFilebrowser_listview.setVisibility(View.INVISIBLE);
			}
		});
		mFileBrowserPrintList.startAnimation(animation);
	}

	private void hidePrintList() {
		// Applied even when the panel is closed (as when moveOn calls this), before the early
		// return.
		PrintList.getInstance().removeMarkedToRemove();
		if (!isPrintListFront) {
			return;
		}
		// Rebuilds the file list so row ticks match the print list after removals.
		updateList(mCurrentBtnActive);
		isPrintListFront = false;

		Animation animation = Animations.inFromDownAnimation(TIME_SHOWHIDE_PRINTFILES);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mFileBrowserBottomBar.setClickable(false);
				mFilebrowser_listview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFileBrowserPrintList.setVisibility(View.GONE);
				mFileBrowserBottomBar.setClickable(true);
				if (mShowNoResult) {
					mFileBrowserNoResult.setVisibility(View.VISIBLE);
					mShowNoResult = false;
				}
				if (mShowNoSearchResult) {
					mFileBrowserNoSearchResult.setVisibility(View.VISIBLE);
					mShowNoSearchResult = false;
				}
			}
		});
		mFileBrowserPrintList.startAnimation(animation);

	}

	private void hideSearchField() {

		// Already hidden: nothing to animate.
		if (mTbFileBrowserSearchContainer.getVisibility() == View.GONE) {
			return;
		}
		Animation animation = Animations.outToLeftAnimation(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// nothing to do
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				// nothing to do
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The container disappears only after its 300 ms slide ends; the no-search-result
				// panel below is hidden at once.
				mTbFileBrowserSearchContainer.setVisibility(View.GONE);
			}
		});
		mTbFileBrowserSearchContainer.startAnimation(animation);
		mFileBrowserNoSearchResult.setVisibility(View.GONE);
	}

	private void showSearchField() {

		if (mTbFileBrowserSearchContainer.getVisibility() == View.VISIBLE) {
			return;
		}
		// Each opening starts with an empty, focused field.
		mFileBrowserSearchEditText.setText("");
		mFileBrowserSearchEditText.requestFocus();
		Animation animation = Animations.inFromLeftAnimation(300);
		// Made visible before the animation starts so the slide-in can be seen.
		mTbFileBrowserSearchContainer.setVisibility(View.VISIBLE);
		mTbFileBrowserSearchContainer.startAnimation(animation);
	}

	/**
	 * Updates the list of files displayed according to the type of button
	 * selected.
	 * 
	 * @param aButton
	 *            The button whose list is displayed.
	 */
	private void updateList(short aButton) {
		// All rescans currentDirPath on every call; the other tabs just re-attach their existing
		// adapters.
		switch (aButton) {
		case BUTTON_ALL:
			// The title is the directory path, shortened to fit the screen.
			mFilebrowser_listtitle.setText(getShortPathText(currentDirPath));
			File file = null;
			if (currentDirPath != null) {
				try {
					file = new File(currentDirPath);
				} catch (Exception e) {
				}
			}

			mBrowseList = FileSystemTools.scanDirContents(file);
			mListAdapterAll = new ListAdapter(mBrowseList, false);
			mFilebrowser_listview.setAdapter(mListAdapterAll);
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
	 * Chooses among three states: a positive size shows the list (and the search field when on the
	 * Search tab); 0 hides the search field and shows the no-result panel; -1 hides both list and
	 * panel. Other negative values change nothing.
	 */
	private void checkNoResult(int fileListSize) {
		if (fileListSize > 0) {
			mFileBrowserNoResult.setVisibility(View.GONE);
			mFileBrowserScrollFileList.setVisibility(View.VISIBLE);
			if (mCurrentBtnActive == BUTTON_SEARCH) {
				showSearchField();
			}
		} else if (fileListSize == 0) {
			hideSearchField();
			mFileBrowserNoResult.setVisibility(View.VISIBLE);
			mFileBrowserScrollFileList.setVisibility(View.GONE);
		} else if (fileListSize == -1) {
			mFileBrowserNoResult.setVisibility(View.GONE);
			mFileBrowserScrollFileList.setVisibility(View.GONE);
		}
	}

	/**
	 * A positive size shows the list, 0 shows the no-search-result panel, and negative values
	 * change nothing.
	 */
	private void checkNoSearchResult(int listSize) {
		if (listSize > 0) {
			mFileBrowserNoSearchResult.setVisibility(View.GONE);
			mFileBrowserScrollFileList.setVisibility(View.VISIBLE);

		} else if (listSize == 0) {
			mFileBrowserNoSearchResult.setVisibility(View.VISIBLE);
			mFileBrowserScrollFileList.setVisibility(View.GONE);
		}
	}

	private void moveOn() {
		// Closing the panel first applies pending removals, so the emptiness check below sees the
		// final list.
		hidePrintList();

		// Nothing is sent and no progress is shown when no files remain.
		if (!PrintList.getInstance().printListFile.isEmpty()) {

			progressBarFrameLayout.setVisibility(View.VISIBLE);

			// The progress overlay stays up until one of the callbacks hides it.
			RepositoryImpl.getInstance(this).filePrinting(
					PrintList.getInstance().printListFile,
					new RepositoryCallback<PrintingFileResponse>() {

						@Override
						public void onSuccess(PrintingFileResponse response) {
							// After a successful upload the shared list is emptied, the counters
							// and ticks refreshed, and the activity finishes with RESULT_OK.
							PrintList.getInstance().clear();
							blinkBottomBar();
							updateNumberOfFiles();
							checkPrintButton();
							progressBarFrameLayout.setVisibility(View.GONE);
							// Goes through runOnUiThread so the refresh works whichever thread
							// delivers the callback.
							notifyAdapterInUIThread(mListAdapterOffice);
							notifyAdapterInUIThread(mListAdapterPdf);
							notifyAdapterInUIThread(mListAdapterAll);
							Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT)
									.show();
							FileBrowser.this.setResult(RESULT_OK);
							FileBrowser.this.finish();
						}

						@Override
						public void onError(ErrorResult errorResult) {
							// On error the print list is kept, so the user can try again; the
							// toast joins the server message with a local error text.
							progressBarFrameLayout.setVisibility(View.GONE);
							Toast.makeText(getBaseContext(),
									   errorResult.getMessage() + " " + FileBrowser.this.getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT)
									.show();
						}

					});
		}
	}

	private void notifyAdapterInUIThread(final ListAdapter listAdapter) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Tabs never opened have no adapter yet and are skipped.
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Helper class to manage the information regarding a list of files on this
	 * device.
	 * 
	 * 
	 */
	public class ListAdapter extends BaseAdapter {
		/**
		 * Row cap for limited adapters, including the show-all row.
		 */
		private static final int MAXFILES = 20;
		private ArrayList<File> localFileList;
		private LayoutInflater inflater = (LayoutInflater)FileBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private boolean mLimitNumberOfFiles;


		public ListAdapter(ArrayList<File> aArrayList, boolean aLimitNumberOfFiles) {
			// A null list is replaced by an empty one so getCount and getView never see null.
			if (aArrayList == null) {
				aArrayList = new ArrayList<File>();
			}
			mLimitNumberOfFiles = aLimitNumberOfFiles;
			localFileList = aArrayList;
		}

		@Override
		public int getCount() {
			// The limit wins over the loading row: a limited list of 35 files gives 20 rows (19
			// files and show-all), while 5 files on the PDF tab during the scan give 6 rows, the
			// last being the loading row.
			if (mLimitNumberOfFiles && localFileList.size() > MAXFILES) {
				// return MAXFILES + show all option
				return MAXFILES;
			} else if ((sIsLoading) && mCurrentBtnActive != BUTTON_ALL) {
				// return list size + one for loading element
				return (localFileList.size() + 1);
			} else {
				return localFileList.size();
			}

		}

		@Override
		public Object getItem(int position) {
			return localFileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// In a limited list of more than 20 files, position 19 becomes the show-all row
			// instead of the 20th file.
			if (mLimitNumberOfFiles && localFileList.size() > MAXFILES && position == MAXFILES - 1) {
				// return showall option
				return getShowMoreView();
			}

			// Positions past the end of the list are the loading row.
			if (localFileList.size() <= position) {
				return getLoadingView();
			}

			// Only tagged views are reused; show-all and loading views have no tag, so a normal
			// row is inflated in their place.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.filebrowser_listelement, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.filebrowser_element_filename);
				holder.size = (TextView)convertView.findViewById(R.id.filebrowser_element_filesize);
				holder.path = (TextView)convertView.findViewById(R.id.filebrowser_element_filepath);
				holder.image = (ImageView)convertView.findViewById(R.id.filebrowser_editimage);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.filebrowser_element_checkbox);
				holder.selected = (TextView)convertView.findViewById(R.id.filebrowser_element_selected);
				convertView.setTag(holder);
			}

			if (holder == null) {
				return convertView;
			}

			// Listeners are set on every bind so they capture this row's position and holder,
			// since views are recycled.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					File file = localFileList.get(position);
					if (file != null) {
						// if directory, navigate inside it
						if (file.isDirectory()) {
							navigation.push(currentDirPath);
							currentDirPath = file.getAbsolutePath();
							updateList(BUTTON_ALL);
						} else {
							// else check checkbox and mark file to print
							if (localFileList.get(position).length() == 0) {
								return;
							}
							// The tick is flipped first; a new tick on an unsupported extension is
							// flipped back with a toast, and an untick removes the file by path.
							holder.checkBox
									.setChecked(!holder.checkBox.isChecked());

							if (holder.checkBox.isChecked()) {
								if (SupportedFileTypesUtil
										.isSupportedFile(getFileExtensionFromName(localFileList
												.get(position).getName()))) {
									PrintList.getInstance().add(
											localFileList.get(position));
								} else {
									holder.checkBox
											.setChecked(!holder.checkBox
													.isChecked());
									// Toast file type can't be printed
									Toast.makeText(
											FileBrowser.this,
											R.string.file_could_not_be_printed_error,
											Toast.LENGTH_SHORT).show();
								}

							} else {
								PrintList.getInstance().remove(
										localFileList.get(position));
							}
							// Feedback and counters update after every tick change, including one
							// that was reverted.
							blinkBottomBar();
							updateNumberOfFiles();
							checkPrintButton();

						}
					}
				}
			});

			// Long-press previews images in place and other previewable types in
			// FilePreviewActivity via the "local_file_path" extra; returning false leaves the long
			// press unconsumed.
			convertView.setOnLongClickListener(v -> {
				File file = localFileList.get(position);
				if (Util.isImageExtension(Util.getExtension(file.getName()))) {
					new ImagePreview(file.getPath(), mContext);
				} else if (Util.isPreviewableFile(file.getName())) {
					Intent intent = new Intent();
					intent.putExtra("local_file_path", file.getPath());
					intent.setClass(getApplicationContext(), FilePreviewActivity.class);
					startActivity(intent);
				}
				return false;
			});

			String name = localFileList.get(position).getName();
			holder.name.setText(name);

			// Directory rows show no checkbox, size or path.
			if (localFileList.get(position).isDirectory()) {
				// if file is directory
				holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));

				holder.image.setImageResource(R.drawable.icon_email_folder);
				holder.size.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
				holder.path.setVisibility(View.GONE);
				holder.selected.setVisibility(View.GONE);

				PrintList list = PrintList.getInstance();
				int total = 0;
				// Counts print-list files anywhere under this directory: for /sdcard/Docs, both
				// /sdcard/Docs/a.pdf and /sdcard/Docs/x/b.pdf count, but /sdcard/Docs2/c.pdf does
				// not, thanks to the trailing separator.
				for (int i = 0; i < list.getSize(); i++) {
					File fileIn = list.getByLocation(i);
					if (fileIn.getPath().startsWith(localFileList.get(position).getPath() + File.separator)) {
						total++;
					}
				}
				if (total > 0) {
					holder.selected.setVisibility(View.VISIBLE);
					holder.selected.setText(Integer.toString(total));
				}

			} else {
				// if file
				holder.size.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.path.setVisibility(View.VISIBLE);
				holder.selected.setVisibility(View.GONE);

				holder.name.setTextColor(getResources().getColor(R.color.black));
				holder.image.setImageResource(FileSystemTools.getFileIcon(name));
				Long length = localFileList.get(position).length();
				holder.size.setText(Util.formatSize(length));
				File file = localFileList.get(position);
				String filePathFull = file.getPath();
				filePathFull = Util.getFileAddress(filePathFull);
				String filePathShort = getShortPathText(filePathFull);
				holder.path.setText(filePathShort);

				// Recycled rows must have their tick reset from PrintList membership, or they
				// would keep the state of the file shown before.
				if (PrintList.getInstance().exist(file)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

			}
			return convertView;
		}

		private View getShowMoreView() {
			LayoutInflater inflater = (LayoutInflater)FileBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.filebrowser_listelementshowall, null);

			final TextView totalfiles = (TextView)view.findViewById(R.id.filebrowser_elementshowall_totalfiles);
			// Reads " 20 / total", for example " 20 / 35".
			totalfiles.setText(" " + MAXFILES + " / " + Integer.toString(localFileList.size()));

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Replaces the current tab's adapter with an unlimited one over the same list;
					// All never gets a limited adapter, so it needs no case.
					switch (mCurrentBtnActive) {
					case BUTTON_PDF:

						mListAdapterPdf = new ListAdapter(
								FileSystemTools.getPdfFiles(), false);
						mFilebrowser_listview.setAdapter(mListAdapterPdf);
						break;
					case BUTTON_OFFICE:
						mListAdapterOffice = new ListAdapter(
								FileSystemTools.getOfficeFiles(), false);
						mFilebrowser_listview.setAdapter(mListAdapterOffice);
						break;
					case BUTTON_SEARCH:
						mListAdapterSearch = new ListAdapter(mSearchList, false);
						mFilebrowser_listview.setAdapter(mListAdapterSearch);
						break;
					}

				}
			});
			return view;
		}

		/**
		 * A fresh untagged view on each call, so getView never reuses it as a file row.
		 */
		private View getLoadingView() {
			LayoutInflater inflater = (LayoutInflater)FileBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.filebrowser_listelementloading, null);

			return view;
		}

		/**
		 * Cached in the row's tag so the child views are looked up once per inflated row.
		 */
		public class ViewHolder {
			public TextView name;
			public TextView size;
			public TextView path;
			public ImageView image;
			public CheckBox checkBox;
			public TextView selected;
		}
	}

	/**
	 * Rows for every file in PrintList, including those marked for removal, which show unticked
	 * until removeMarkedToRemove runs. Every count and item is read live from the singleton.
	 */
	class PrintListAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater)FileBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public PrintListAdapter() {

		}

		@Override
		public int getCount() {
			return PrintList.getInstance().getSize();
		}

		@Override
		public Object getItem(int position) {
			return PrintList.getInstance().getByLocation(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.filebrowser_printlistelement, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.filebrowserprint_element_filename);
				holder.path = (TextView)convertView.findViewById(R.id.filebrowserprint_element_filepath);
				holder.size = (TextView)convertView.findViewById(R.id.filebrowserprint_element_filesize);
				holder.image = (ImageView)convertView.findViewById(R.id.filebrowserprint_editimage);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.filebrowserprint_element_checkbox);
				convertView.setTag(holder);
			}

			// Unticking only marks the index; the file stays until removeMarkedToRemove, so
			// ticking it again simply unmarks it.
			convertView.setOnClickListener(view -> {
				holder.checkBox.setChecked(!holder.checkBox.isChecked());
				if (holder.checkBox.isChecked()) {
					PrintList.getInstance().dontMarkToRemove(position);
				} else {
					PrintList.getInstance().markToRemove(position);
				}
				FileBrowser.this.updateNumberOfFiles();
			});

			convertView.setOnLongClickListener(v -> {
				File file = PrintList.getInstance().getByLocation(position);
				if (Util.isImageExtension(Util.getExtension(file.getName()))) {
					new ImagePreview(file.getPath(), mContext);
				} else if (Util.isPreviewableFile(file.getName())) {
					Intent intent = new Intent();
					intent.putExtra("local_file_path", file.getPath());
					intent.setClass(getApplicationContext(), FilePreviewActivity.class);
					startActivity(intent);
				}
				return false;
			});

			File file = PrintList.getInstance().getByLocation(position);
			holder.name.setText(file.getName());

			String filePathFull = file.getPath();
			filePathFull = Util.getFileAddress(filePathFull);
			String filePathShort = getShortPathText(filePathFull);
			holder.path.setText(filePathShort);

			holder.image.setImageResource(FileSystemTools.getFileIcon(file.getName()));

			long length = PrintList.getInstance().getByLocation(position).length();
			holder.size.setText(Util.formatSize(length));

			file = PrintList.getInstance().getByLocation(position);
			// Ticked only if the file is still in the list and its index is not marked for
			// removal.
			if (PrintList.getInstance().exist(file)
					&& !PrintList.getInstance().isMarkedToRemove(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView name;
			public TextView size;
			public ImageView image;
			public TextView path;
			public CheckBox checkBox;

		}

	}

	/**
	 * Returns null for null paths or paths under 3 characters, as the list title accepts.
	 */
	private String getShortPathText(String path) {
		if (path == null || path.length() < 3) {
			return null;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// available width is one and a half times the screen width
		int device_width = metrics.widthPixels + (metrics.widthPixels >> 1);
		int path_length = path.length() * 24;

		if (device_width < path_length) {
			// cut the beginning of the path and prepend 3 dots
			path = "..." + path.substring((path_length - device_width) / 24);
		}

		return path;
	}

	/**
	 * Returns the extension associated with the file name, without the
	 * '.' (dot) character, in lower case.
	 *
	 * @return String containing all file name characters after the last dot.
	 *         If no dot is found returns the whole name; returns null on error.
	 */
	public String getFileExtensionFromName(String fileName) {
		try {
			String lower = fileName.toLowerCase();
			// For "archive.tar.gz" only the part after the last dot, "gz", is returned.
			int dot = lower.lastIndexOf(".");
			return lower.substring(dot + 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Compares two File's by their date in descending order.
	 * 
	 */
	private class DateComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			Date d1 = new Date(f1.lastModified());
			Date d2 = new Date(f2.lastModified());
			// Reversing the operands gives newest first; equal times compare as 0 and, as
			// Collections.sort is stable, keep their order.
			return d2.compareTo(d1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (mFileBrowserPrintList.getVisibility() == View.VISIBLE) {
				hidePrintList();
				return true;
			} else if (mCurrentBtnActive == BUTTON_ALL && navigation.size() > 1) {
				currentDirPath = navigation.pop();
				updateList(BUTTON_ALL);
				return true;
			} else if (PrintList.getInstance().getSize() > 0) {
				new UserMessage(R.string.exit_filebrowser_confirm, this, MessageCodePriorityLevel.WARNING_CHOOSE) {

					@Override
					public void onClickOK() {
						// Confirming discards the selection before closing; cancelling leaves
						// everything as it was.
						PrintList.getInstance().clear();
						FileBrowser.this.finish();
					}
				};
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onClickListenerHomeButton() {
		// The toolbar home button goes through the same confirmation as Back.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Only a non-empty print list asks for confirmation before leaving.
		if (PrintList.getInstance().getSize() > 0) {
			new UserMessage(R.string.exit_filebrowser_confirm, this, MessageCodePriorityLevel.WARNING_CHOOSE) {

				@Override
				public void onClickOK() {
					PrintList.getInstance().clear();
					FileBrowser.this.finish();
				}
			};
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only if the static reference still points at this activity's button, so a newer
		// FileBrowser's button is not dropped.
		if (sFileBrowser_print != null
				&& sFileBrowser_print == findViewById(R.id.printlayout_printcontainer)) {
			sFileBrowser_print = null;
		}
		super.onDestroy();
	}

	/**
	 * Process-wide selection shared across FileBrowser instances, created lazily on first
	 * getInstance. Files are compared by path ignoring case, and unticks from the print panel are
	 * kept as indices until removeMarkedToRemove applies them.
	 */
	static class PrintList {
		private Vector<File> printListFile = new Vector<>();
		private Vector<Integer> markedToRemove = new Vector<>();
		/**
		 * Id of the last context built by getPrintableDataContextId, reused on later calls.
		 */
		private String printableDataContextId = null;

		private static PrintList instance;

		private PrintList() {
			// empty constructor
		}

		public void add(File file) {
			if (file == null)
				return;
			// Files already present are ignored, and the print button is updated only after a real
			// addition.
			if (!exist(file)) {
				printListFile.add(file);
			} else {
				return;
			}

			checkPrintButton();
		}

		public void remove(File file) {
			if (file == null)
				return;
			// remove file from vector
			int i = 0;
			String str = file.getPath();
			Iterator<File> it = printListFile.iterator();
			// Removes the first entry whose path matches ignoring case; the break right after
			// removal keeps the iterator from advancing over the changed Vector.
			while (it.hasNext()) {
				File f = it.next();
				if (f.getPath().equalsIgnoreCase(str)) {
					printListFile.remove(i);
					break;
				}
				i++;
			}
		}

		public int getSize() {
			return printListFile.size();
		}

		public File getByPath(String str) {
			// Strings shorter than 3 characters never match.
			if (str == null || str.length() < 3)
				return null;
			Iterator<File> it = printListFile.iterator();
			while (it.hasNext()) {
				File file = it.next();
				if (file.getPath().equalsIgnoreCase(str))
					return file;
			}
			return null;
		}

		public File getByLocation(int i) {
			// Indices past the end give null instead of throwing.
			if (i >= printListFile.size())
				return null;
			return printListFile.get(i);
		}

		public static PrintList getInstance() {
			if (instance == null)
				instance = new PrintList();
			return instance;
		}

		public void clear() {
			if (printListFile != null)
				printListFile.clear();
			// Marks are cleared too, so stale indices cannot refer to files added later.
			markedToRemove.clear();
		}

		public boolean exist(File file) {
			// A null file counts as present; otherwise the comparison is by absolute path ignoring
			// case.
			if (file == null)
				return true;
			String path = file.getAbsolutePath();
			Iterator<File> it = printListFile.iterator();
			while (it.hasNext()) {
				File f = it.next();
				if (f.getAbsolutePath().equalsIgnoreCase(path))
					return true;
			}
			return false;
		}

		public void markToRemove(int location) {
			markedToRemove.add(location);
			checkPrintButton();
		}

		public boolean isMarkedToRemove(int location) {
			Iterator<Integer> it = markedToRemove.iterator();
			while (it.hasNext()) {
				if (it.next() == location) {
					return true;
				}
			}
			return false;
		}

		public void dontMarkToRemove(int location) {
			for (int i = 0; i < markedToRemove.size(); i++) {
				if (markedToRemove.get(i) == location) {
					markedToRemove.remove(i);
					checkPrintButton();
					break;
				}
			}
		}

		public void removeMarkedToRemove() {
			@SuppressWarnings("unchecked")
			Comparator<Integer> comparator = Collections.reverseOrder();
			// Removing from the highest index down keeps the lower indices valid: with [a, b, c,
			// d] and marks {1, 3}, d goes first, then b, leaving [a, c].
			Collections.sort(markedToRemove, comparator);
			Iterator<Integer> it = markedToRemove.iterator();
			while (it.hasNext()) {
				Integer location = it.next();
				remove(getByLocation(location));
			}
			// Marks are dropped once applied, since their indices no longer match the list.
			markedToRemove.clear();
		}

		public String getPrintableDataContextId() {
			ArrayList<PrintableData> printableDataList = new ArrayList<>();
			String printableDataContextId;
			ApplicationData applicationData = ApplicationData.getInstance();

			PrintableDataContext context;
			// Reuses the stored context after clearing it, or creates a new one when there is no
			// id or the lookup finds nothing; it is then filled with one PrintableData per file,
			// marked ones included.
			if (this.printableDataContextId != null) {
				context = applicationData
						.getPrintableDataContext(this.printableDataContextId);
				if (context != null) {
					context.clear();
				} else {
					context = applicationData.createPrintableDataContext();
				}
			} else {
				context = applicationData.createPrintableDataContext();
			}

			for (File file : printListFile) {
				printableDataList.add(new PrintableData(file));
			}

			context.setPrintableDataList(printableDataList);
			printableDataContextId = context.getId();
			this.printableDataContextId = printableDataContextId;
			return printableDataContextId;
		}

		public int getCurrentSize() {
			// Files still ticked: 5 files with 2 marked gives 3.
			return printListFile.size() - markedToRemove.size();
		}

		public long getCurrentSizeFiles() {
			// Total byte length of all files minus that of the marked ones.
			long sizeMarkedToRemove = 0;
			long sizefile = 0;
			Iterator<Integer> it = markedToRemove.iterator();
			while (it.hasNext()) {
				Integer i = it.next();
				sizeMarkedToRemove += getByLocation(i).length();
			}
			Iterator<File> it1 = printListFile.iterator();
			while (it1.hasNext()) {
				File f = it1.next();
				sizefile += f.length();
			}
			return sizefile - sizeMarkedToRemove;
		}
	}
}
