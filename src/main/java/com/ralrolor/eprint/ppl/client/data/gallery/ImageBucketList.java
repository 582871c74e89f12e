/*
 * Groups the images from the external MediaStore images table into ImageBucket objects keyed by
 * bucket id. retrieveAll reads every row in one query and routes each image id to the bucket that
 * getInstance finds or creates. generateAll then asks each image in each bucket to build its
 * thumbnail. The list persists between calls, so a second retrieveAll without clear appends the
 * same image ids again.
 */
package com.ralrolor.eprint.ppl.client.data.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class ImageBucketList {
    private Context mContext;
    private ArrayList<ImageBucket> mBucketList;

    private static final Uri URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] COLUMNS = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    /**
     * Newest first, so buckets are created in order of their newest image, and index 0 of each
     * bucket is its newest image, the one ImageBucket uses for its thumbnail.
     */
    private static final String ORDER_BY = MediaStore.Images.Media.DATE_ADDED + " DESC";

    public ImageBucketList(Context context) {
        mContext = context;
        mBucketList = new ArrayList<ImageBucket>();
    }

    public void retrieveAll() {
        Cursor images = mContext.getContentResolver().query(URI, COLUMNS, null, null, ORDER_BY);
        if (images != null) {
            // The loop is bounded by getCount, so an empty result skips the body even though
            // moveToFirst has nothing to move to.
            images.moveToFirst();
            for (int i = 0; i < images.getCount(); i++) {
                int id = images.getInt(images.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                int bucket_id = images.getInt(images.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                String bucket_name = images.getString(images.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                getInstance(bucket_id, bucket_name).add(new ImageObject(id, mContext));

                images.moveToNext();
            }
            images.close();
        }
    }

    public void generateAll() {
        for (ImageBucket b : mBucketList) {
            for (int j = 0; j < b.size(); j++) {
                b.get(j).genThumbnail();
            }
        }
    }

    /**
     * Linear search by id, where the name only matters for a new bucket. For rows with bucket ids
     * 7, 3, 7, the list becomes [7, 3], and the third row joins the first bucket.
     */
    public ImageBucket getInstance(int bucket_id, String bucket_name) {
        for (ImageBucket i : mBucketList) {
            if (i.getID() == bucket_id)
                return i;
        }
        ImageBucket bucket = new ImageBucket(bucket_id, bucket_name);
        mBucketList.add(bucket);
        return bucket;
    }

    public ImageBucket get(int index) {
        return mBucketList.get(index);
    }

    public void clear() {
        mBucketList.clear();
    }

    public int size() {
        return mBucketList.size();
    }

    public int imageObjectTotal() {
        int total = 0;
        for (ImageBucket i : mBucketList)
            total += i.size();
        return total;
    }
}
