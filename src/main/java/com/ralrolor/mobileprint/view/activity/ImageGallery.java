/*
 * Lets the user browse device images grouped into buckets, pick some, and send them for printing.
 * onCreate loads the bucket list, wires a ViewFlipper whose three children (bucket list, image
 * grid, empty notice) are switched by setScreen, and starts a HandlerThread that generates grid
 * thumbnails away from the UI thread. Selection lives both on each ImageObject's selected flag and
 * in mSelectedImages, which the grid click handler, clearSelectedImages, the bottom bar and the
 * print button all read or change. Grid thumbnails are held in a per-adapter recency stack and
 * cleared when evicted or when the user goes back from a bucket to the list.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralrolor.eprint.ppl.client.data.gallery.ImageBucket;
import com.ralrolor.eprint.ppl.client.data.gallery.ImageBucketList;
import com.ralrolor.eprint.ppl.client.data.gallery.ImageObject;
import com.ralrolor.eprint.ppl.client.util.ImagePreview;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.utils.UserMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * Image gallery showing the image buckets as a list and the images of a bucket
 * as a grid. Selected images can be sent for printing.
 */
public class ImageGallery extends BaseActivity {

    private Context mContext;
    
    private ViewFlipper mFlipper;
    private ListView mListView;
    private GridView mGridView;
    private TextView mPath;
    private LinearLayout mPrintlayout_container, mPrintlayout_printcontainer;
    private TextView mPrintlayout_numberoffiles, mPrintlayout_sizeoffiles, mPrintlayout_typeoffile;
    /**
     * Images the user has ticked, in tap order; the grid click handler and clearSelectedImages
     * change this list and each image's selected flag together.
     */
    private ArrayList<ImageObject> mSelectedImages;
    
    private ImageBucketList mImageBucketList;

    private BucketAdapter mBucketAdapter;
    private ImageAdapter mImageAdapter;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the UI looper;
     * thumbnail results and the bottom-bar reset run through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Bound in onCreate to a dedicated HandlerThread, which runs queued runnables one at a time,
     * so thumbnail generation and bucket clearing posted here never overlap.
     */
    private Handler mThumbsHandler;
    /**
     * The reset most recently scheduled by blinkBottomBar, kept so that the next blink can cancel
     * it.
     */
    private Runnable mPendingBottomBarReset;
    
    /**
     * These values double as ViewFlipper child indices: setScreen passes them to setDisplayedChild
     * and onBackPressed compares getDisplayedChild against them, so the layout's child order must
     * match.
     */
    private static final int SCREEN_LIST= 0,
                             SCREEN_GRID= 1,
                             SCREEN_NO_IMAGES= 2;
    
    /**
     * Overlay shown while a print upload is in progress and hidden by both upload callbacks.
     */
    FrameLayout progressBarFrameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);
        setHomeButtonEnabled(true);

        mContext = this;
        progressBarFrameLayout = ((FrameLayout) findViewById(R.id.progress_bar_frame_layout));
        mPath = (TextView)findViewById(R.id.gallery_path);
        mFlipper = (ViewFlipper)findViewById(R.id.gallery_flipper);
        mListView = (ListView)findViewById(R.id.gallery_list);
        mGridView = (GridView)findViewById(R.id.gallery_grid);
        mPrintlayout_container = (LinearLayout) findViewById(R.id.printlayout_container);
        mPrintlayout_printcontainer = (LinearLayout) findViewById(R.id.printlayout_printcontainer);
        mPrintlayout_numberoffiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
        mPrintlayout_sizeoffiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);
        mPrintlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);
        mPrintlayout_container.setClickable(false);

        // start up the image loader
        mImageBucketList = new ImageBucketList(mContext);
        // Must fill the list before the adapters and the initial-screen check below read its size.
        mImageBucketList.retrieveAll();
        
        // create mSelectedImages array list
        mSelectedImages = new ArrayList<ImageObject>();

        {
            // The thread has to be started before getLooper can hand back its looper for the
            // handler.
            HandlerThread thumbsThread= new HandlerThread("ThumbsThread");
            thumbsThread.start();
            mThumbsHandler= new Handler(thumbsThread.getLooper());
        }

        // setup the images buckets view for the list view
        mBucketAdapter = new BucketAdapter();
        mListView.setAdapter(mBucketAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a bucket builds a fresh ImageAdapter for it in setScreen.
                setScreen(SCREEN_GRID, mImageBucketList.get(position));
            }
        });

        // setup the images view for the grid view
        mGridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Toggles the image's flag, keeps mSelectedImages in step and restyles the tapped
            	// cell directly through its holder instead of redrawing the whole grid.
            	ImageObject file = mImageAdapter.mBucket.get(position);
            	file.setSelected(!file.isSelected());
                ImageViewHolder holder = (ImageViewHolder) view.getTag();
                if(file.isSelected()){
                	mSelectedImages.add(file);
                    holder.checkbox.setVisibility(View.VISIBLE);
                    holder.overlay.setVisibility(View.VISIBLE);
                    holder.image.setBackgroundColor(getResources().getColor(R.color.blue_print));
                }
                else{
                	mSelectedImages.remove(file);
                    holder.checkbox.setVisibility(View.GONE);
                    holder.overlay.setVisibility(View.GONE);
                    holder.image.setBackgroundColor(getResources().getColor(R.color.thumbnailgrey));	
                }
                
                // Count, size and label are recomputed, then the bar flashes to acknowledge the
                // tap.
                updateBottomBar();
                blinkBottomBar();
            }
        });
        mGridView.setLongClickable(true);
        mGridView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// A long press previews the image at its path instead of toggling it; returning
            	// true consumes the gesture so it is not also handled as a click.
            	new ImagePreview(mImageAdapter.mBucket.get(position).getPath(),mContext);
            	return true;
			}
        });

        // add button on click action to the bottom bar
        mPrintlayout_printcontainer.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                // With nothing selected the tap does nothing; updateBottomBar also disables the
                // container in that case.
                if(!mSelectedImages.isEmpty()){
                    Vector<File> files = new Vector<File>();
                    for (ImageObject imageObject: mSelectedImages) {
                        // An image removed from the gallery since it was listed has no file.
                        if (imageObject.getFile() != null) {
                            files.add(imageObject.getFile());
                        }
                    }
                    progressBarFrameLayout.setVisibility(View.VISIBLE);
                    // On success the selection is cleared and the activity closes with RESULT_OK
                    // for its caller; on error only the overlay is hidden, so the selection stays
                    // and the user can try again.
                    RepositoryImpl.getInstance(getApplicationContext()).filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
                        @Override
                        public void onSuccess(PrintingFileResponse response) {
                            progressBarFrameLayout.setVisibility(View.GONE);
                            clearSelectedImages();
                            Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(ErrorResult result) {
                            progressBarFrameLayout.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(), result.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // update the bottom bar
        updateBottomBar();

        // determine the initial screen to be displayed
        if (mImageBucketList.size() > 0) {
            // With no buckets the empty notice is shown and no thumbnail task is started.
            setScreen(SCREEN_LIST, null);
        } else {
            setScreen(SCREEN_NO_IMAGES, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the thumbnails of the bucket last opened in the grid, if a grid was ever shown.
        if (mImageAdapter != null && mImageAdapter.mBucket != null) {
            new ClearGalleryThumbsTask(mImageAdapter.mBucket).execute();
        }
        // Stops the thumbs thread; quitting the looper drops runnables still queued on it.
        mThumbsHandler.getLooper().quit();
    }

    @Override
    public void onBackPressed() {
        // In the list or empty screen, back leaves the activity, asking first if images are
        // selected; in the grid it returns to the bucket list.
        switch (mFlipper.getDisplayedChild()) {
            case SCREEN_LIST:
            case SCREEN_NO_IMAGES:
            {
            	if(mSelectedImages.isEmpty()){
            		super.onBackPressed();
            	}
            	else{
            		// The confirmation only finishes the activity when the user accepts; otherwise
            		// the selection stays and the activity remains open.
            		new UserMessage(R.string.exit_filebrowser_confirm,
                			this,UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE){
                		@Override
                		public void onClickOK(){
                			mSelectedImages.clear();
                			finish();
                		}
                	};
            	}
                break;
            }
            case SCREEN_GRID:
            {
                setScreen(SCREEN_LIST, null);
                break;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_gallery_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	// The clear-selection entry is handled here; any other item goes to the base class, which
    	// is also where the home button is routed.
    	if(id==R.id.imagegallery_menu_clearselection){
    		clearSelectedImages();
    		return true;
    	}
		return super.onOptionsItemSelected(item);
	}

	 /**
	  * Unflags every selected image and empties the list through the iterator, then redraws grid
	  * and list so cell highlights and per-bucket counts are rebuilt from the flags; also called
	  * after a successful upload.
	  */
	 final void clearSelectedImages() {
		Iterator<ImageObject> iterator = mSelectedImages.iterator();
		while(iterator.hasNext()){
			iterator.next().setSelected(false);
			iterator.remove();
		}
		mGridView.invalidateViews();
		mListView.invalidateViews();
        updateBottomBar();
        blinkBottomBar();
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Relies on the clear-selection entry being the menu's first item, which is enabled only
    	// while something is selected.
    	if(mSelectedImages.isEmpty()){
    		menu.getItem(0).setEnabled(false);
    	}else{
    		menu.getItem(0).setEnabled(true);
    	}
    	return true;
	}

	/**
	 * Rebuilds count, total size and label from mSelectedImages; for two images of 1000 and 2500
	 * bytes it shows 2, the formatted 3500 summed into an int, and the plural label.
	 */
	private void updateBottomBar() {
        // Update count
        mPrintlayout_numberoffiles.setText(Integer.toString(mSelectedImages.size()));
        // Update size
        int size = 0;
        for(ImageObject file: mSelectedImages){
        	size+=file.getSize();
        }
        mPrintlayout_sizeoffiles.setText(Util.formatSize(size));
        // Enable or disable button/label
        if (mSelectedImages.size() > 0) {
            mPrintlayout_printcontainer.setEnabled(true);
        } else {
            mPrintlayout_printcontainer.setEnabled(false);
        }
        
        // Zero or more than one image gives the plural label; exactly one gives the singular.
        if ( mSelectedImages.size()==0 ||  mSelectedImages.size()>1)  {
            mPrintlayout_typeoffile.setText(getResources().getString(R.string.images));
        } else {
            mPrintlayout_typeoffile.setText(getResources().getString(R.string.image));
        }
    }

    /**
     * Triggers the bottom bar to blink.
     * Do this every time an item is tapped.
     */
    private void blinkBottomBar() {
        // Restores the normal selector background so the flash lasts only briefly.
        Runnable resetBottomBar = new Runnable() {
            @Override
            public void run() {
                mPrintlayout_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboardbottom_selector));
            }
        };

        // Sets a fixed color at once, cancels the reset still pending from an earlier blink and
        // schedules this one after 100 ms, so rapid taps keep the bar highlighted and only the
        // last reset runs.
        mPrintlayout_container.setBackgroundColor(Color.parseColor("#41474A"));
        mHandler.removeCallbacks(mPendingBottomBarReset);
        mPendingBottomBarReset = resetBottomBar;
        mHandler.postDelayed(resetBottomBar, 100);
    }

    public void setScreen(int screen, ImageBucket outer) {
        // The path label is the images string, plus "/" and the bucket name when a bucket is
        // given; callers that show the list pass null.
        String path = mContext.getResources().getString(R.string.images);
        if (outer != null) {
            path += "/" + outer.getName();
        }

        mPath.setText(path);
        switch (screen) {
            case SCREEN_LIST:
            {
                mBucketAdapter.notifyDataSetChanged();
                mFlipper.setDisplayedChild(SCREEN_LIST);
                // mImageAdapter is null only before any bucket has been opened, so bucket
                // thumbnails are generated on the first list display and the grid's thumbnails are
                // cleared on each later return from a bucket.
                if (mImageAdapter == null) {
                    new GenListThumbsTask().execute();
                } else {
                    // Cleared on the thumbs thread after its queued requests are dropped, so it
                    // does not overlap thumbnail generation.
                    final ClearGalleryThumbsTask clearTask = new ClearGalleryThumbsTask(mImageAdapter.mBucket);
                    // Drops thumbnail requests still queued for the bucket being left, so clearing
                    // does not race with them and they do not regenerate thumbnails afterwards.
                    mThumbsHandler.removeCallbacksAndMessages(null);
                    // The task body runs synchronously on the thumbs thread instead of through
                    // AsyncTask's executor.
                    mThumbsHandler.post(() -> clearTask.doInBackground());
                }
                break;
            }
            case SCREEN_GRID:
            {
                // A new adapter per visit also starts with an empty recency stack.
                mImageAdapter = new ImageAdapter(outer);
                mGridView.setAdapter(mImageAdapter);
                mImageAdapter.notifyDataSetChanged();
                mFlipper.setDisplayedChild(SCREEN_GRID);
                break;
            }
            case SCREEN_NO_IMAGES: {
                mFlipper.setDisplayedChild(SCREEN_NO_IMAGES);
                break;
            }
        }
    }

    /**
     * Clears the generated thumbnails of a bucket in the background.
     */
    private class ClearGalleryThumbsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The bucket whose images' thumbnails are cleared.
         */
        ImageBucket mBucket;
        
    	public ClearGalleryThumbsTask(ImageBucket bucket){
    		mBucket= bucket;
    	}
        
		@Override
		protected Void doInBackground(Void... empty) {
			// Calls clear on every image of the bucket, then asks the runtime to collect the freed
			// memory.
			for(int i = 0 ; i< mBucket.size();i++){
				mBucket.get(i).clear();
			}
			System.gc();
			return null;
		}
    }
    
    /**
     * This is a class implemented to hook the display state of the list view
     * with the thumbnail generation task.
     * 
     */
    private class GenListThumbsTask extends AsyncTask<Void, Integer, Void> {
    	/**
    	 * Blocks the screen until every bucket has a thumbnail; it cannot be dismissed by the
    	 * user.
    	 */
    	ProgressDialog progressDialog;
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays hidden until onPostExecute, so no row is drawn before its bucket
            // thumbnail exists.
            mListView.setVisibility(View.GONE);
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(ImageGallery.this.getText(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The maximum is the bucket count, so with five buckets progress runs 1 through 5.
            progressDialog.setMax(mImageBucketList.size());
        }
        
        @Override
        protected Void doInBackground(Void... empty) {
            for (int i = 0; i < mImageBucketList.size(); i++) {
                mImageBucketList.get(i).genThumbnail();
                // Reports the number of buckets done, i+1, so the bar reaches its maximum after
                // the last one.
                publishProgress(i+1);
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            mListView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }


    /**
     * Cached child views of one bucket row, stored as the row's tag so recycled rows skip the
     * lookups.
     */
    private class BucketViewHolder {
        public RelativeLayout filebrowser_element_loading_container;
        public ProgressBar filebrowser_element_loading_progressbar;
        public ImageView filebrowser_element_loading_image;
        public TextView name;
        public TextView size;
        public TextView path;
        public TextView selected;
        public ImageView image;
        public CheckBox checkBox;
    }
    public class BucketAdapter extends BaseAdapter {

        private LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mImageBucketList.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty bucket list yields null instead of reading the list.
            if (mImageBucketList.size() > 0) {
                return mImageBucketList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BucketViewHolder holder;
            // Inflates when there is nothing to recycle or the recycled view has no holder;
            // otherwise reuses the tagged holder.
            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = mInflater.inflate(R.layout.filebrowser_listelement, null);
                holder = new BucketViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.filebrowser_element_filename);
                holder.size = (TextView) convertView.findViewById(R.id.filebrowser_element_filesize);
                holder.path = (TextView) convertView.findViewById(R.id.filebrowser_element_filepath);
                holder.image = (ImageView) convertView.findViewById(R.id.filebrowser_editimage);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.filebrowser_element_checkbox);
                holder.selected = (TextView) convertView.findViewById(R.id.filebrowser_element_selected);
                holder.filebrowser_element_loading_container = (RelativeLayout) convertView.findViewById(R.id.filebrowser_element_loading_container);
                holder.filebrowser_element_loading_progressbar = (ProgressBar) convertView.findViewById(R.id.filebrowser_element_loading_progressbar);
                holder.filebrowser_element_loading_image = (ImageView) convertView.findViewById(R.id.filebrowser_element_loading_image);
            } else {
                holder = (BucketViewHolder) convertView.getTag();
            }
            // Every part is reset on each bind because recycled rows may carry another bucket's
            // state; only the bucket thumbnail, the name and, when needed, the selection badge end
            // up visible.
            holder.checkBox.setVisibility(View.GONE);
            holder.size.setVisibility(View.GONE);
            holder.path.setVisibility(View.GONE);
            holder.selected.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.filebrowser_element_loading_container.setVisibility(View.VISIBLE);
            holder.filebrowser_element_loading_progressbar.setVisibility(View.GONE);
            holder.filebrowser_element_loading_image.setVisibility(View.VISIBLE);
            holder.filebrowser_element_loading_image.setImageDrawable(mImageBucketList.get(position).getThumbnailDrawable());
            // The name carries the bucket's image count, for example "Camera (12)".
            holder.name.setText(mImageBucketList.get(position).getName() + " (" + mImageBucketList.get(position).size() + ")");
            holder.name.setTextColor(getResources().getColor(R.color.thumbnailgrey));
            
            int select = mImageBucketList.get(position).getAmmountSelected();
            // The badge appears only for a positive count; otherwise it stays hidden by the reset
            // above.
            if(select>0){
                holder.selected.setVisibility(View.VISIBLE);
                holder.selected.setText(Integer.toString(select));
            }
            
            convertView.setClickable(false);
            convertView.setTag(holder);
            return convertView;
        }

    }

    public class ImageAdapter extends BaseAdapter {

        /**
         * Together these scale the cache: every 8 units of the device memory class allow 100
         * thumbnails.
         */
        private static final int THUMBS_MEMORY_LIMIT_BASE= 8,
                                 THUMBS_CACHE_LIMIT_BASE= 100;
        
        private int mCacheSize;
        /**
         * Recency order of images whose thumbnails are kept: index 0 is the most recently shown
         * and the end is the oldest.
         */
        private Stack<ImageObject> mRecentStack;

        private ImageBucket mBucket;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        
        public ImageAdapter(ImageBucket b) {
            mBucket = b;
            mRecentStack= new Stack<ImageObject>();
            // number of cached thumbnails scales with the memory class of the device
            mCacheSize= ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()/THUMBS_MEMORY_LIMIT_BASE*THUMBS_CACHE_LIMIT_BASE;
        }

        @Override
        public int getCount() {
            // A null bucket shows an empty grid.
            if (mBucket == null) {
                return 0;
            }
            return mBucket.size();
        }

        @Override
        public Object getItem(int position) {
            if (mBucket.size() > 0) {
                return mBucket.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = mInflater.inflate(R.layout.images, null);
                holder = new ImageViewHolder();
                holder.image = (FrameLayout) convertView.findViewById(R.id.img);
                holder.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.img_checkbox);
                holder.overlay = (FrameLayout) convertView.findViewById(R.id.img_overlay);
                holder.loading = (ProgressBar) convertView.findViewById(R.id.thumb_loading);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            // Records which position this holder now shows; queued thumbnail work compares against
            // it to notice that the view was recycled.
            holder.position = position;
            // The spinner shows until a thumbnail is available, either at once from the cache or
            // later from the thumbs thread.
            holder.loading.setVisibility(View.VISIBLE);
            holder.thumb.setVisibility(View.GONE);
          
            if(mBucket.get(position).isSelected()){
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.overlay.setVisibility(View.VISIBLE);
                holder.image.setBackgroundColor(getResources().getColor(R.color.blue_print));
            }
            else{
                holder.checkbox.setVisibility(View.GONE);
                holder.overlay.setVisibility(View.GONE);
                holder.image.setBackgroundColor(getResources().getColor(R.color.thumbnailgrey));
            }

            // An image still in the stack keeps its thumbnail, so it moves to the front and is
            // shown without touching the thumbs thread.
            int index= mRecentStack.indexOf(mBucket.get(position));
            if(index>=0){
                mRecentStack.removeElementAt(index);
                mRecentStack.insertElementAt(mBucket.get(position), 0);

                holder.thumb.setImageDrawable(mBucket.get(position).getThumbnailDrawable());
                holder.loading.setVisibility(View.GONE);
                holder.thumb.setVisibility(View.VISIBLE);
            }else{
                // The holder and position are captured so the background work can check later
                // whether the cell still shows this image.
                final ImageViewHolder currentHolder= holder;
                final int currentPosition= position;

                Runnable loadThumb= new Runnable() {
                    @Override
                    public void run() {
                        // Skips generation if the cell was reused for another position before this
                        // request ran.
                        if(currentHolder.position != currentPosition) return;
                        
                        mBucket.get(currentPosition).genThumbnail();

                        // The stack and views are touched only on the UI thread, so no locking is
                        // needed.
                        Runnable updateUI= new Runnable() {
                            @Override
                            public void run() {

                                // Moves the image to the front; when the stack grows past
                                // mCacheSize, pop removes the last and least recently shown image
                                // and clears its thumbnail, e.g. with 400 allowed, the 401st
                                // distinct image evicts the oldest.
                                mRecentStack.remove(mBucket.get(currentPosition));
                                mRecentStack.insertElementAt(mBucket.get(currentPosition), 0);
                                if(mRecentStack.size()>mCacheSize){
                                    mRecentStack.pop().clear();
                                }
                                // The cache is updated even if the cell has since been reused;
                                // only the drawing is skipped.
                                if(currentHolder.position != currentPosition) return;

                                currentHolder.thumb.setImageDrawable(mBucket.get(currentPosition).getThumbnailDrawable());
                                currentHolder.loading.setVisibility(View.GONE);
                                currentHolder.thumb.setVisibility(View.VISIBLE);
                            }
                        };
                        mHandler.post(updateUI);
                    }
                };
                // Requests run in the order cells were bound, one at a time on the thumbs thread.
                mThumbsHandler.post(loadThumb);
            }
            convertView.setFocusable(false);
            convertView.setTag(holder);
            return convertView;
        }

    }
    
    /**
     * Cached views of one grid cell plus the position it currently shows, stored as the cell's
     * tag.
     */
    class ImageViewHolder {
        FrameLayout image, overlay;
        ImageView thumb;
        CheckBox checkbox;
        ProgressBar loading;
        /**
         * Written on each bind and read by queued thumbnail work to detect recycled cells.
         */
        int position;
    }

    @Override
    protected void onClickListenerHomeButton() {
        // The home button behaves like back, including the confirmation when images are selected.
        onBackPressed();
    }

}
