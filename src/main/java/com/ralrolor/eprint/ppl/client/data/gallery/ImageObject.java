/*
 * Represents one MediaStore image by its row id. It looks up its file path and a micro thumbnail
 * through the content resolver on first request and caches both. When the store gives no
 * thumbnail, a bundled broken-image bitmap stands in. An out-of-memory error leaves the cache
 * empty, so later getters try again. The selection flag is only stored here and is set by callers
 * such as ImageBucket.
 */
package com.ralrolor.eprint.ppl.client.data.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.File;

/**
 * Class represents an Image object (pictures) that has information like image
 * path and thumbnail.
 */
public class ImageObject {
    private int mID;
    private String mPath;
    private BitmapDrawable mDThumbnail;
    private boolean isSelected;
    private Context mContext;
    private boolean isBrokenThumb;

    public ImageObject(int id, Context context) {
        mID = id;
        mContext = context;
        mPath = null;
        isSelected = false;
        mDThumbnail = null;
        isBrokenThumb = false;
    }

    /**
     * Null when the path lookup found no row for this id. In that case getSize reports 0.
     */
    public File getFile() {
        String path = getPath();
        return path == null ? null : new File(path);
    }

    /**
     * Returns the size of the image object.
     *
     * @return Size of the image.
     */
    public long getSize() {
        long total = 0;
        File file = getFile();
        if (file != null)
            total = file.length();
        return total;
    }

    /**
     * Clears all thumbnails from memory.
     */
    public void clear() {
        // Dropping the reference lets the next thumbnail getter regenerate it. ImageBucket calls
        // this after copying the first image's bitmap.
        if (mDThumbnail != null) mDThumbnail = null;
    }

    public Drawable getThumbnailDrawable() {
        if (mDThumbnail == null)
            genThumbnail();
        return mDThumbnail;
    }

    public Bitmap getThumbnailBitmap() {
        if (mDThumbnail == null)
            genThumbnail();
        // genThumbnail can return with nothing cached after an out-of-memory error, hence the null
        // check.
        BitmapDrawable temp = mDThumbnail;
        return temp == null ? null : temp.getBitmap();
    }

    public void genThumbnail() {
        // The guard makes repeat calls free, so ImageBucketList.generateAll can call this on every
        // image without redoing cached ones.
        if (mDThumbnail == null) {
            Bitmap thumb;
            try {
                thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                        mID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            } catch (OutOfMemoryError e) {
                Log.e(Constants.LOG_TAG, "ImageObject::genThumbnail OutOfMemoryError " + e.getMessage());
                // Returns without caching anything or setting isBrokenThumb, so the next request
                // retries the real thumbnail.
                System.gc();
                return;
            }
            if (thumb == null) {
                Log.e(Constants.LOG_TAG, "ImageObject::gen could not load mDThumbnail");
                // Set before the fallback decode, so it stays true even if that decode then runs
                // out of memory and nothing is cached.
                isBrokenThumb = true;
                try {
                    thumb = getBrokenThumbnail(Color.WHITE);
                } catch (OutOfMemoryError e) {
                    Log.e(Constants.LOG_TAG, "ImageObject::genThumbnail OutOfMemoryError " + e.getMessage());
                    System.gc();
                    return;
                }
            }
            mDThumbnail = new BitmapDrawable(thumb);
        }
    }

    /**
     * Decode the broken image resource.
     * Gets called only when the thumbnail could not be loaded.
     *
     * @param color Color of the symbol.
     * @return The decoded symbol, or null if the color is not supported.
     */
    public Bitmap getBrokenThumbnail(int color) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Setting inDensity to the screen density makes the decoder treat the resource as already
        // at that density, so it is not rescaled for the folder it came from.
        options.inScaled = true;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        options.inDensity = metrics.densityDpi;
        // Only white and gray have a resource, and any other color yields null. genThumbnail only
        // ever asks for white.
        if (color == Color.WHITE) {
            return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.broken_image_white, options);
        } else if (color == Color.GRAY) {
            return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.broken_image_gray, options);
        }
        return null;
    }

    public boolean isBrokenThumb() {
        return isBrokenThumb;
    }

    /**
     * Marks the image as selected.
     *
     * @param yes true if selected and false otherwise.
     */
    public void setSelected(boolean yes) {
        isSelected = yes;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Cached once found. If the id has no row, mPath stays null and each call queries again.
     */
    public String getPath() {
        if (mPath == null)
            genPath();
        return mPath;
    }

    private void genPath() {
        // Builds the URI of the single row, for example id 42 gives the images content URI with
        // "/42" appended.
        Uri uriImg = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(mID));
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = mContext.getContentResolver().query(uriImg, filePathColumn, null, null, null);

        if (cursor != null) {
            try {
                // moveToFirst is false when the id is no longer in the store. The finally closes
                // the cursor on both paths.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    mPath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
