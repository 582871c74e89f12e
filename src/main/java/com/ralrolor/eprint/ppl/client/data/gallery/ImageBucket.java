package com.ralrolor.eprint.ppl.client.data.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Object that will save information for a specific folder containing images.
 */
public class ImageBucket {
    private int mID;
    private String mName;
    private ArrayList<ImageObject> mList;
    private BitmapDrawable mThumbnail;

    /**
     * Constructor
     *
     * @param id Identifier.
     */
    public ImageBucket(int id, String name) {
        mID = id;
        mName = name;
        mList = new ArrayList<ImageObject>();
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    /**
     * Adds a new ImageObject to the list
     *
     * @param image Image object
     * @return true if added and false otherwise.
     */
    public boolean add(ImageObject image) {
        return mList.add(image);
    }

    /**
     * Gets the Image object
     *
     * @param index Position in the list.
     * @return Returns the object at the location specified in the list.
     */
    public ImageObject get(int index) {
        return mList.get(index);
    }

    /**
     * Clear the list of all images.
     */
    public void clear() {
        mList.clear();
    }

    /**
     * Amount of images in the list
     *
     * @return Returns the amount of images in this folder/bucket.
     */
    public int size() {
        return mList.size();
    }

    /**
     * Marks the object as selected
     *
     * @param position Position in the list.
     * @param yes      true if selected false otherwise.
     */
    public void setSelected(int position, boolean yes) {
        // position must be within 0..size()-1.
        mList.get(position).setSelected(yes);
    }

    /**
     * Gets the amount of images that were selected by the user.
     *
     * @return Returns the amount of selected images.
     */
    public int getAmmountSelected() {
        int count = 0;
        // Counted on every call by walking the whole list.
        for (ImageObject i : mList) if (i.isSelected()) count++;
        return count;
    }

    public Drawable getThumbnailDrawable() {
        if (mThumbnail == null)
            genThumbnail();
        return mThumbnail;
    }

    /**
     * The bucket thumbnail comes from the first image only, copied to RGB_565; the first image's
     * own thumbnail is then dropped to free it. An empty bucket leaves mThumbnail null, so every
     * getThumbnailDrawable call tries again and returns null.
     */
    public void genThumbnail() {
        if (mList.size() > 0) {
            ImageObject first = mList.get(0);
            Bitmap thumbnail = first.getThumbnailBitmap();
            if (thumbnail != null)
                mThumbnail = new BitmapDrawable(thumbnail.copy(Bitmap.Config.RGB_565, false));
            first.clear();
        }
    }
}
