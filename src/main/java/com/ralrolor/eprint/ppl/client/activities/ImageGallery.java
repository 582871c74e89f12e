package com.ralrolor.eprint.ppl.client.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.gallery.ImageBucket;
import com.ralrolor.eprint.ppl.client.data.gallery.ImageBucketList;
import com.ralrolor.eprint.ppl.client.data.gallery.ImageObject;
import com.ralrolor.eprint.ppl.client.util.ImagePreview;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Image gallery: lists the image buckets, shows the images of a bucket in a
 * grid and lets the user select images to print.
 */
@SuppressWarnings("deprecation")
public class ImageGallery extends ActivityBase {

	/**
	 * Bucket list screen.
	 */
	private static final int SCREEN_LIST = 0;

	/**
	 * Grid view screen.
	 */
	private static final int SCREEN_GRID = 1;

	/**
	 * No images found screen.
	 */
	private static final int SCREEN_NO_IMAGES = 2;

	/**
	 * Context in which the activity runs.
	 */
	private Context mContext;

	/**
	 * Path navigation bar.
	 */
	private TextView mPath;

	/**
	 * Handler of the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Pending reset of the bottom bar background.
	 */
	private Runnable mResetBackground;

	/**
	 * Handler of the thread generating the grid thumbnails.
	 */
	private Handler mThumbsHandler;

	private ImageAdapter mImageAdapter;

	private BucketAdapter mBucketAdapter;

	private ImageBucketList mImageBucketList;

	/**
	 * Images currently selected for printing.
	 */
	private ArrayList<ImageObject> mSelectedImages;

	/**
	 * Content view
	 */
	private ViewFlipper mFlipper;

	/**
	 * List-view
	 */
	private ListView mListView;

	/**
	 * Grid-view
	 */
	private GridView mGridView;

	/**
	 * Print layout selection container
	 */
	private LinearLayout mPrintlayout_container;

	/**
	 * Print label text
	 */
	private TextView mPrintlayout_numberoffiles;

	/**
	 * Print label size
	 */
	private TextView mPrintlayout_sizeoffiles;

	/**
	 * Print label print button
	 */
	private TextView mPrintlayout_typeoffile;

	/**
	 * The print button used to start the printing process
	 */
	private LinearLayout mPrintlayout_printcontainer;

	/**
	 * Class constructor
	 */
	public ImageGallery() {

		super(R.layout.image_gallery, true);

	}

	/**
	 * Image gallery on create function.
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/** @see ActivityBase::onCreate() */
		if(isFinishing()) {

			return;

		}

		mContext = this;

		// Init UI components
			mPath = (TextView) findViewById(R.id.gallery_path);
			mFlipper = (ViewFlipper) findViewById(R.id.gallery_flipper);
			mListView = (ListView) findViewById(R.id.gallery_list);
			mGridView = (GridView) findViewById(R.id.gallery_grid);

			mPrintlayout_container = (LinearLayout) findViewById(R.id.printlayout_container);
			mPrintlayout_printcontainer = (LinearLayout) findViewById(R.id.printlayout_printcontainer);
			mPrintlayout_numberoffiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
			mPrintlayout_sizeoffiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);
			mPrintlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);
			mPrintlayout_container.setClickable(false);

		// Create image bucket list and read all buckets
		mImageBucketList = new ImageBucketList(mContext);

		// Buckets are read synchronously here, before the first screen is chosen from their count.
		mImageBucketList.retrieveAll();

		// Init selected files array
		mSelectedImages = new ArrayList<ImageObject>();

		// Init separate thread handler
		{

			// A single HandlerThread runs thumbnail generation one request at a time, off the UI
			// thread. Its looper is quit in onDestroy.
			HandlerThread thumbsThread = new HandlerThread("ThumbsThread");

			thumbsThread.start();

			mThumbsHandler = new Handler(thumbsThread.getLooper());

		}

		mBucketAdapter = new BucketAdapter();
		mListView.setAdapter(mBucketAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * Bucket selection handler
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

				// Opening a bucket builds a new grid adapter for it.
				setScreen(ImageGallery.SCREEN_GRID, mImageBucketList.get(which));

			}

		});

		// Setup on item click listener
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * Image selection handler
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

				// The grid only receives clicks after setScreen(SCREEN_GRID) has set
				// mImageAdapter.
				ImageObject image_clicked = mImageAdapter.mBucket.get(which);

				// Selection is stored on the ImageObject itself, so it survives leaving and
				// reopening its bucket. mSelectedImages collects the selected images across all
				// buckets.
				image_clicked.setSelected(!image_clicked.isSelected());

				// Only the tapped cell is restyled, instead of rebinding the whole grid.
				ImageViewHolder holder = (ImageViewHolder) view.getTag();

					if(image_clicked.isSelected()) {

						mSelectedImages.add(image_clicked);

						holder.checkbox.setVisibility(View.VISIBLE);
						holder.overlay.setVisibility(View.VISIBLE);

						holder.image.setBackgroundColor(getResources().getColor(R.color.blue_print));

					} else {

						mSelectedImages.remove(image_clicked);

						holder.checkbox.setVisibility(View.GONE);
						holder.overlay.setVisibility(View.GONE);

						holder.image.setBackgroundColor(getResources().getColor(R.color.thumbnailgrey));

					}

				// Update bottom bar and blink
				updateBottomBar();
				blinkBottomBar();

			}

		});

		mGridView.setLongClickable(true);
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			/**
			 * Bucket image preview
			 */
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int which, long id) {

				ImageObject image_clicked = mImageAdapter.mBucket.get(which);

					new ImagePreview(image_clicked.getPath(), mContext);

				return true;

			}

		});

		// Setup print listener
		mPrintlayout_printcontainer.setOnClickListener(new View.OnClickListener() {

			/**
			 * Start the print process
			 */
			@Override
			public void onClick(View view) {

				// Setup Application Data
				ArrayList<PrintableData> selected_files = new ArrayList<PrintableData>();
				// Only the context id crosses the Intent. DirectorySearch looks the context up by
				// the "ePrint_PrintableDataContextId" extra.
				PrintableDataContext print_data_context = ApplicationData.getInstance().createPrintableDataContext();

					for(ImageObject image : mSelectedImages) {

						// An image removed from the gallery since it was listed has no file.
						if(image.getFile() == null)
							continue;

						PrintableData print_data = new PrintableData(image.getFile());

							// Images whose thumbnail is broken get a gray placeholder bitmap
							// instead.
							if(image.isBrokenThumb()) {

								print_data.setThumbnail(image.getBrokenThumbnail(Color.GRAY));

							} else {

								print_data.setThumbnail(image.getThumbnailBitmap());

							}

						selected_files.add(print_data);

					}

					print_data_context.setPrintableDataList(selected_files);

				// Do according to intent
				Intent intent = new Intent();

					intent.setClass(getApplicationContext(), DirectorySearch.class);
					intent.putExtra("ePrint_PrintableDataContextId", print_data_context.getId());
					startActivity(intent);

			}

		});

		// Select first screen
		updateBottomBar();

		// With no buckets at all, the no-images screen is shown instead of an empty list.
		if(mImageBucketList.size() > 0) {

			setScreen(ImageGallery.SCREEN_LIST, null);

		} else {

			setScreen(ImageGallery.SCREEN_NO_IMAGES, null);

		}

	}

	/**
	 * Cleanup
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		if(mImageAdapter != null && mImageAdapter.mBucket != null) {

			// Frees the thumbnails of the last opened bucket in the background.
			new ClearGalleryThumbsTask(mImageAdapter.mBucket).execute(new Void[] {});

		}

		// Kill the separate thread
		if(mThumbsHandler != null) {

			mThumbsHandler.getLooper().quit();

		}

	}

	/**
	 * Handle back button presses
	 */
	@Override
	public void onBackPressed() {

		// Flipper child indexes equal the SCREEN_* constants, because setScreen passes them to
		// setDisplayedChild. The layout's child order must match those values.
		switch(mFlipper.getDisplayedChild()) {

			case SCREEN_LIST:

				// Leaving with a selection asks for confirmation first, because the selection
				// would be lost.
				if(mSelectedImages.isEmpty()) {

					super.onBackPressed();

				} else {

					new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

						@Override
						public void onClickOK() {

							ImageGallery.this.finish();

						}

					};

				}

				break;

			// Back from the grid returns to the bucket list rather than leaving the activity.
			case SCREEN_GRID:

				// Setup list screen
				setScreen(SCREEN_LIST, null);

				break;

			case SCREEN_NO_IMAGES:

				if(mSelectedImages.isEmpty()) {

					super.onBackPressed();

				} else {

					new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

						@Override
						public void onClickOK() {

							ImageGallery.this.finish();

						}

					};

				}

				break;

		}

	}

	/**
	 * Handle home button presses
	 */
	@Override
	public void onClickHomeButton() {

		if(mSelectedImages.isEmpty()) {

			super.onClickHomeButton();

		} else {

			new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

				@Override
				public void onClickOK() {

					ImageGallery.this.finish();

				}

			};

		}

	}

	/**
	 * Create menus
	 *
	 * @return True
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
	
		// Inflate the menu
		MenuInflater menu_inflater = getMenuInflater();
	  
		menu_inflater.inflate(R.menu.image_gallery_menu, menu);

		return true;

	}

	/**
	 * Respond to menu item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.imagegallery_menu_clearselection) {

				// Uses the iterator's remove so the list can be emptied while it is being
				// traversed.
				for(Iterator<ImageObject> iter = mSelectedImages.iterator(); iter.hasNext();) {

					ImageObject tmp_file_object = iter.next();

					tmp_file_object.setSelected(false);

					iter.remove();

				}

				// Rebinds the visible cells and rows, so checkboxes and per-bucket selected counts
				// refresh.
				mGridView.invalidateViews();
				mListView.invalidateViews();
				updateBottomBar();
				blinkBottomBar();

				return true;

		}

		return super.onOptionsItemSelected(item);
	
	}

	/**
	 * Toggle items from the menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(mSelectedImages.isEmpty()) {

			// Assumes the clear-selection entry is the first item of image_gallery_menu.
			menu.getItem(0).setEnabled(false);

		} else {

			menu.getItem(0).setEnabled(true);

		}

		return true;

	}

	/**
	 * Show count and total size of the selected images and enable the print
	 * button when something is selected.
	 */
	private void updateBottomBar() {

		mPrintlayout_numberoffiles.setText(Integer.toString(mSelectedImages.size()));

		// Sum of the sizes of all selected images, across every bucket.
		int total_file_size = 0;

			for(ImageObject file : mSelectedImages) {

				total_file_size += file.getSize();

			}

		mPrintlayout_sizeoffiles.setText(Util.formatSize(total_file_size));

		if(mSelectedImages.size() > 0) {

			mPrintlayout_printcontainer.setEnabled(true);

		} else {

			mPrintlayout_printcontainer.setEnabled(false);

		}

		// The plural label is used for 0 and for more than 1. The singular label is used only for
		// exactly 1.
		if((mSelectedImages.size() == 0) || (mSelectedImages.size() > 1)) {

			mPrintlayout_typeoffile.setText(getResources().getString(R.string.images));

		} else {

			mPrintlayout_typeoffile.setText(getResources().getString(R.string.image));

		}

	}

	/**
	 * Blink the bottom bar using a color effect.
	 */
	private void blinkBottomBar() {

		Runnable reset_background = new Runnable() {

			/**
			 * Reset the background to it's previous form
			 */
			@Override
			public void run() {

				mPrintlayout_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboardbottom_selector));

			}

		};

		// Flash a dark color. The selector background is restored 100 ms later.
		mPrintlayout_container.setBackgroundColor(Color.parseColor("#41474A"));

		mHandler.removeCallbacks(mResetBackground);
		mResetBackground = reset_background;
		mHandler.postDelayed(mResetBackground, 100);

	}

	/**
	 * Switch to the given screen, showing the given bucket on the grid screen.
	 */
	public void setScreen(int screen, ImageBucket bucket) {

		// The path shown is the images label, plus "/" and the bucket name when a bucket is given.
		String path = mContext.getResources().getString(R.string.images);

		if(bucket != null) {

			path += "/" + bucket.getName();

		}

		mPath.setText(path);

		switch(screen) {

			case SCREEN_LIST:

				mBucketAdapter.notifyDataSetChanged();
				mFlipper.setDisplayedChild(SCREEN_LIST);

				// On the first visit to the list, no grid adapter exists yet, so bucket thumbnails
				// are generated. Returning from a grid instead frees the thumbnails of the bucket
				// just left.
				if(mImageAdapter == null) {

					new GenListThumbsTask().execute(new Void[] {});

				} else {

					// Cleared on the thumbs thread after dropping its queued requests, so it does
					// not overlap thumbnail generation.
					final ClearGalleryThumbsTask clear_task = new ClearGalleryThumbsTask(mImageAdapter.mBucket);

					mThumbsHandler.removeCallbacksAndMessages(null);
					mThumbsHandler.post(new Runnable() {

						@Override
						public void run() {

							clear_task.doInBackground();

						}

					});
				}

				break;

			case SCREEN_GRID:

				// A fresh adapter per bucket, so its recent-thumbnail stack starts empty.
				mImageAdapter = new ImageAdapter(bucket);
				mGridView.setAdapter(mImageAdapter);
				mImageAdapter.notifyDataSetChanged();
				mFlipper.setDisplayedChild(SCREEN_GRID);

				break;

			case SCREEN_NO_IMAGES:

				mFlipper.setDisplayedChild(SCREEN_NO_IMAGES);

				break;

		}

	}

	/**
	 * View holder of a bucket list row.
	 */
	private class BucketViewHolder {

		public TextView name;

		public TextView path;

		public TextView size;

		public RelativeLayout filebrowser_element_loading_container;

		public TextView selected;

		public ImageView image;

		public CheckBox checkBox;

		public ProgressBar filebrowser_element_loading_progressbar;

		public ImageView filebrowser_element_loading_image;

	}

	/**
	 * View holder of an image grid cell.
	 */
	class ImageViewHolder {

		/**
		 * Position the view currently shows
		 */
		int position;

		CheckBox checkbox;

		FrameLayout image;

		FrameLayout overlay;

		ImageView thumb;

		ProgressBar loading;

	}

	/**
	 * Adapter of the bucket list.
	 */
	public class BucketAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public BucketAdapter() {

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Get the size
		 */
		@Override
		public int getCount() {

			return mImageBucketList.size();

		}

		@Override
		public Object getItem(int location) {

			if(mImageBucketList.size() > 0) {

				return mImageBucketList.get(location);

			} else {

				return null;

			}

		}

		@Override
		public long getItemId(int location) {

			return location;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {

			View view;
			BucketViewHolder holder;

			// Reuse the row only when it already carries a holder.
			if((convertView == null) || ((BucketViewHolder) convertView.getTag() == null)) {

				view = mInflater.inflate(R.layout.filebrowser_listelement, null);
				holder = new BucketViewHolder();
				holder.name = (TextView) view.findViewById(R.id.filebrowser_element_filename);
				holder.size = (TextView) view.findViewById(R.id.filebrowser_element_filesize);
				holder.path = (TextView) view.findViewById(R.id.filebrowser_element_filepath);

				holder.image = (ImageView) view.findViewById(R.id.filebrowser_editimage);
				holder.checkBox = (CheckBox) view.findViewById(R.id.filebrowser_element_checkbox);
				holder.selected = (TextView) view.findViewById(R.id.filebrowser_element_selected);

				holder.filebrowser_element_loading_container = (RelativeLayout) view.findViewById(R.id.filebrowser_element_loading_container);
				holder.filebrowser_element_loading_progressbar = (ProgressBar) view.findViewById(R.id.filebrowser_element_loading_progressbar);
				holder.filebrowser_element_loading_image = (ImageView) view.findViewById(R.id.filebrowser_element_loading_image);
			 
			} else {

				view = convertView;
				holder = (BucketViewHolder) convertView.getTag();

			}

			// Reset every optional part, because a recycled row may still show state from another
			// bucket.
			holder.checkBox.setVisibility(View.GONE);
			holder.size.setVisibility(View.GONE);
			holder.path.setVisibility(View.GONE);
			holder.selected.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);

			holder.filebrowser_element_loading_container.setVisibility(View.VISIBLE);
			holder.filebrowser_element_loading_progressbar.setVisibility(View.GONE);
			holder.filebrowser_element_loading_image.setVisibility(View.VISIBLE);

			holder.filebrowser_element_loading_image.setImageDrawable(mImageBucketList.get(position).getThumbnailDrawable());
			holder.name.setText(mImageBucketList.get(position).getName() + " (" + mImageBucketList.get(position).size() + ")");
			holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));

			int ammount_selected = mImageBucketList.get(position).getAmmountSelected();

			// The selected-count badge appears only when the bucket has selected images. Otherwise
			// it stays hidden from the reset above.
			if(ammount_selected > 0) {

				holder.selected.setVisibility(View.VISIBLE);
				holder.selected.setText(Integer.toString(ammount_selected));

			}

			// A non-clickable row lets the ListView's item click listener receive the tap.
			view.setClickable(false);
			view.setTag(holder);

			return view;

		}

	}

	/**
	 * Adapter of the image grid of a bucket.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private final static int THUMBS_MEMORY_LIMIT_BASE = 8;

		private final static int THUMBS_CACHE_LIMIT_BASE = 100;

		/** Number of thumbnails kept in memory, scaled by the memory class */
		private int mCacheSize;

		/**
		 * Recently shown images, most recent first
		 */
		private Stack<ImageObject> mRecentStack;

		private ImageBucket mBucket;

		/**
		 * @param bucket The bucket
		 */
		public ImageAdapter(ImageBucket bucket) {

			mBucket = bucket;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRecentStack = new Stack<ImageObject>();
			// Thumbnails kept in memory scale with the heap class, using integer division. For
			// example, a 64 MB memory class gives (64 / 8) * 100 = 800 cached thumbnails, and 32
			// MB gives 400.
			mCacheSize = (((ActivityManager) ImageGallery.this.getSystemService(ACTIVITY_SERVICE)).getMemoryClass() / THUMBS_MEMORY_LIMIT_BASE) * THUMBS_CACHE_LIMIT_BASE;

		}

		/**
		 * Get the size
		 */
		public int getCount() {

			if(mBucket == null) {

				return 0;

			} else {

				return mBucket.size();

			}

		}

		/**
		 * @param position The position
		 */
		public Object getItem(int position) {

			// Returns null for an empty bucket.
			if(mBucket.size() > 0) {

				return mBucket.get(position);

			} else {

				return null;

			}

		}

		/**
		 * @param position The position
		 */
		public long getItemId(int position) {

			return position;

		}

		public View getView(final int position, View v, ViewGroup parent) {

				//if you are not creating the view you must set all of its elements to the same as in the if block    
				final ImageViewHolder holder;
			            
				// Inflate a new cell unless the recycled view carries a holder.
				if((v == null) || ((ImageViewHolder) v.getTag() == null)) {

					v = mInflater.inflate(R.layout.images, null);
					holder = new ImageViewHolder();
					holder.image = (FrameLayout) v.findViewById(R.id.img);
					holder.thumb = (ImageView) v.findViewById(R.id.img_thumb);
					holder.checkbox = (CheckBox) v.findViewById(R.id.img_checkbox);
					holder.overlay = (FrameLayout) v.findViewById(R.id.img_overlay);
					holder.loading = (ProgressBar) v.findViewById(R.id.thumb_loading);
				} else {

					holder = (ImageViewHolder) v.getTag();

				}

				// Records which position this recycled view now shows. The background runnables
				// compare against it before touching the view.
				holder.position = position;
				// Show the spinner until a thumbnail is known to be available for this position.
				holder.loading.setVisibility(View.VISIBLE);
				holder.thumb.setVisibility(View.GONE);

			if(mBucket.get(position).isSelected()) {

				holder.checkbox.setVisibility(View.VISIBLE);
				holder.overlay.setVisibility(View.VISIBLE);
				holder.image.setBackgroundColor(getResources().getColor(R.color.blue_print));

			} else {

				holder.checkbox.setVisibility(View.GONE);
				holder.overlay.setVisibility(View.GONE);
				holder.image.setBackgroundColor(getResources().getColor(R.color.thumbnailgrey));

			}

			// Check if element is cached

			int cacheElement = mRecentStack.indexOf(mBucket.get(position));

				if(cacheElement >= 0) {

					// Move to top of stack
					mRecentStack.removeElementAt(cacheElement);
					// Move the hit to the front so it is evicted last.
					mRecentStack.insertElementAt(mBucket.get(position), 0);

					// Set image
					holder.thumb.setImageDrawable(mBucket.get(position).getThumbnailDrawable());

					// Show image, hide progress bar
					holder.loading.setVisibility(View.GONE);
					holder.thumb.setVisibility(View.VISIBLE);

				} else {

					// Load thumbnail in a separate thread
					Runnable generateThumb = new Runnable() {

						public void run() {

							// Skip the work if this cell was rebound to another position before
							// the runnable ran. Fast scrolling queues many requests on the single
							// thumbs thread, and this lets stale ones return at once.
							if(holder.position != position) {

								return;

							}

							mBucket.get(position).genThumbnail();

							// Need to do this on the UI thread since the
							// stack is manipulated
							Runnable showLoadedThumb = new Runnable() {

								@Override
								public void run() {

									// Push to top of stack
									mRecentStack.remove(mBucket.get(position));
									mRecentStack.insertElementAt(mBucket.get(position), 0);

									// Check if stack is oversized
									if(mRecentStack.size() > mCacheSize) {

										// Clear oldest element
										mRecentStack.pop().clear();

									}

									// Check if view was reused in the meantime
									if(holder.position != position) {

										return;

									}

									// Set image
									holder.thumb.setImageDrawable(mBucket.get(position).getThumbnailDrawable());

									// Show image, hide progress bar
									holder.loading.setVisibility(View.GONE);
									holder.thumb.setVisibility(View.VISIBLE);

								}

							};

							// Post to main thread
							mHandler.post(showLoadedThumb);

						}

					};

					mThumbsHandler.post(generateThumb);

				}

			// A non-focusable cell lets the GridView's item click listeners receive taps.
			v.setFocusable(false);
			v.setTag(holder);

			return v;

		}

	}

	/**
	 * Asynchronously generate the bucket thumbnails.
	 */
	private class GenListThumbsTask extends AsyncTask <Void, Integer, Void> {

		/**
		 * Progress indicator
		 */
		ProgressDialog mProgressDialog;

		/**
		 * Display progress dialog
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Hide list
			mListView.setVisibility(View.GONE);

			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(getText(R.string.loading));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			mProgressDialog.setMax(mImageBucketList.size());

		}

		/**
		 * Generate thumbnails
		 */
		@Override
		protected Void doInBackground(Void... param) {

			// Generate thumbnail for each bucket
			for(int i = 0; i < mImageBucketList.size(); i++) {

				mImageBucketList.get(i).genThumbnail();
				// Progress is 1-based, so the last bucket reaches the maximum set in onPreExecute.
				publishProgress(i + 1);

			}

			return null;

		}

		/**
		 * Display progress
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);

			mProgressDialog.setProgress(values[0]);

		}

		/**
		 * Hide progress dialog
		 */
		@Override
		protected void onPostExecute(Void param) {

			super.onPostExecute(param);

			// Show list
			mListView.setVisibility(View.VISIBLE);

			mProgressDialog.dismiss();

		}

	}

	/**
	 * Asynchronously clear thumbnails
	 */
	private class ClearGalleryThumbsTask extends AsyncTask <Void, Void, Void> {

		/**
		 * Bucket object
		 */
		ImageBucket mBucket;

		/**
		 * Constructor with parameters
		 *
		 * @param bucket Bucket whose thumbnails are cleared
		 */
		public ClearGalleryThumbsTask(ImageBucket bucket) {

			mBucket = bucket;

		}

		/**
		 * Clear thumbnails
		 */
		@Override
		protected Void doInBackground(Void... param) {

			// Clean-up thumbnails of each image in the bucket
			for(int i = 0; i < mBucket.size(); i++) {

				// Runs off the UI thread. It frees each image's thumbnail in the bucket.
				mBucket.get(i).clear();

			}

			// Hint for garbage collection
			System.gc();

			return null;

		}

	}

}
