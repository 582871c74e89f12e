/*
 * Loads a bitmap for a URL or a service operation. It reads first from a disk cache keyed by the
 * URL's hashCode, and otherwise downloads in an AsyncTask. ListenerQueue records every getter as
 * downloading or waiting, so later requests for a URL already in flight (compared ignoring case)
 * wait and receive the same result. ImageGetterQueue lets at most four URL downloads run at once
 * and parks the rest. Each URL result starts the most recently parked getter. Operation getters
 * skip that limit and never release a slot, and stopProcessing empties both queues.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceGraphicRetrievalOperation;

import java.io.File;
import java.util.Iterator;

public class ImageGetter {
	/**
	 * Situation codes kept per ListenerQueue entry and returned by its add: downloading means this
	 * getter owns the fetch for its URL, waiting means an earlier getter for the same URL is
	 * already downloading or parked.
	 */
	private static final int SITUATION_DOWNLOADING = 1;
	private static final int SITUATION_WAITING = 2;

	private String mUrl = null;
	private ImageGetterListener mImageGetterListenner = null;
	private ServiceGraphicRetrievalOperation mOp = null;
	private Cache cache;

	public ImageGetter(String url, ImageGetterListener il) {
		// The cache key is the decimal hashCode of the URL, the same derivation
		// ImageLoader.getBitmapCache uses, so both read the same file.
		String hash = String.valueOf(url.hashCode());
		this.cache = ApplicationData.getInstance().createCache(hash);

		File file = cache.getFile();

		Log.d(Constants.LOG_TAG, "ImageGetter URL " + file.getAbsolutePath() + " (" + url + ")");

		if(cache.hasData()) {
			Log.d(Constants.LOG_TAG, "ImageGetter URL " + file.getAbsolutePath() + " cached already");

			// A file that exists but fails to decode falls through to a fresh download instead of
			// returning.
			Bitmap bitmap = Util.decodeFile(file);
			if(bitmap != null) {
				// On a usable cache hit the getter is never queued; an invalid listener simply
				// gets nothing.
				if(il.isValid())
					il.onComplete(bitmap);

				return;
			}
		}

		setUrl(url);
		setImageGetterListenner(il);
		setOp(null);
		// Only the first getter for a URL asks for a slot; pushBack returns false when it took
		// one, so the download starts now, otherwise it stays parked until a result frees a slot.
		if (ListenerQueue.getInstance().add(this) == SITUATION_DOWNLOADING) {
			if (!ImageGetterQueue.getInstance().pushBack(this)) {
				startDownload();
			}
		} else {
			// A duplicate request moves the parked getter for that URL to the end of the vector,
			// which popBack takes next, so recently wanted images are fetched first; if that
			// getter is already running, nothing moves.
			ImageGetterQueue.getInstance().moveBack(this);
		}
	}

	public ImageGetter(ServiceGraphicRetrievalOperation op, ImageGetterListener il) {
		String hash = String.valueOf(op.getUrl().hashCode());
		this.cache = ApplicationData.getInstance().createCache(hash);

		File file = cache.getFile();

		Log.d(Constants.LOG_TAG, "ImageGetter OP " + file.getAbsolutePath() + " (" + op.getUrl() + ")");

		if(cache.hasData()) {
			Log.d(Constants.LOG_TAG, "ImageGetter OP " + file.getAbsolutePath() + " cached already");

			Bitmap bitmap = Util.decodeFile(file);
			if(bitmap != null) {
				if(il.isValid())
					il.onComplete(bitmap);

				return;
			}
		}

		setUrl(op.getUrl());
		setImageGetterListenner(il);
		setOp(op);
		// Operation downloads start at once without taking a download slot; a waiting duplicate
		// just stays in ListenerQueue until the result arrives.
		if (ListenerQueue.getInstance().add(this) == SITUATION_DOWNLOADING) {
			startDownload();
		}
	}

	/**
	 * Running downloads are not cancelled; when they finish, sendResult finds no entries to
	 * notify.
	 */
	public static void stopProcessing() {
		ImageGetterQueue.getInstance().removeAllElements();
		ListenerQueue.getInstance().removeAllElements();
	}


	private void startDownload(final ImageGetterListener il, final String url) {
		class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

			@Override
			protected Bitmap doInBackground(Void... arg0) {
				return Util.getBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				// The one-argument overload releases a slot, handing it to the next parked getter.
				ListenerQueue.getInstance().sendResult(bitmap, mUrl);
			}
		}

		new DownloadImage().execute();
	}

	public void startDownload() {
		if (getOp() != null) {
			Log.d(Constants.LOG_TAG, "ImageGetter::startDownload opt "+ getOp().getUrl());

			startDownload(getImageGetterListenner(), getOp());
		} else {
			Log.d(Constants.LOG_TAG, "ImageGetter::startDownload url "+ getUrl());

			startDownload(getImageGetterListenner(), getUrl());
		}
	}

	private void startDownload(final ImageGetterListener il, final ServiceGraphicRetrievalOperation op) {
		class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

			@Override
			protected Bitmap doInBackground(Void... arg0) {
				return Util.getBitmap(op);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				// Passing false keeps the slot count untouched, matching the fact that operation
				// downloads never incremented it.
				ListenerQueue.getInstance().sendResult(bitmap, op.getUrl(), false);
			}
		}

		new DownloadImage().execute();
	}

	static class ImageGetterQueue {
		private static final int MAXTHREADS = 4;

		private static ImageGetterQueue mInstance = null;

		/**
		 * Number of URL downloads counted as running; pushBack and popBack keep it between 0 and
		 * MAXTHREADS.
		 */
		private static int threads;

		private static java.util.Vector<ImageGetter> mImageGetterVector;

		private ImageGetterQueue() {
			mImageGetterVector = new java.util.Vector<ImageGetter>();
			threads = 0;
		}

		public static synchronized ImageGetterQueue getInstance() {
			if (mInstance == null) {
				mInstance = new ImageGetterQueue();
			}
			return mInstance;
		}

		// Returns true when the getter was queued because all download slots are busy
		public synchronized boolean pushBack(ImageGetter getter) {
			Log.d(Constants.LOG_TAG, "ImageGetter.ImageGetterQueue::pushBack");
			boolean ret = true;

			if (threads < MAXTHREADS) {
				threads += 1;
				ret = false;
			} else {
				mImageGetterVector.add(getter);
			}
			Log.d(Constants.LOG_TAG, "ImageGetter.ImageGetterQueue::pushBack threads:" + threads+ " pushed:" + ret);

			return ret;
		}

		public synchronized void moveBack(ImageGetter getter) {
			Log.d(Constants.LOG_TAG, "ImageGetter.ImageGetterQueue::moveBack");
			ImageGetter getterReal = null;
			Iterator<ImageGetter> iter = mImageGetterVector.iterator();
			while (iter.hasNext()) {
				ImageGetter c = iter.next();
				if (TextUtils.equals(c.getUrl(), getter.getUrl())) {
					getterReal = c;
					break;
				}
			}
			if (getterReal != null) {
				// Remove then add puts the getter last, and popBack takes from the end, so the
				// queue runs newest first.
				mImageGetterVector.remove(getterReal);
				mImageGetterVector.add(getterReal);
			}
		}

		public synchronized ImageGetter popBack() {
			Log.d(Constants.LOG_TAG, "ImageGetter.ImageGetterQueue::popBack");
			int pos = mImageGetterVector.size() - 1;

			ImageGetter ret = null;
			if (pos >= 0) {
				ret = mImageGetterVector.get(pos);
				mImageGetterVector.remove(pos);
			}

			// When a parked getter is popped, the finished download's slot passes straight to it
			// and threads stays the same, e.g. 4 running with 2 parked remains 4; only an empty
			// vector frees a slot.
			if (ret == null) {
				if (threads > 0) {
					threads--;
				} else {
					threads = 0;
				}
			}
			Log.d(Constants.LOG_TAG, "ImageGetter.ImageGetterQueue::popBack threads:" + threads);

			return ret;
		}

		public synchronized void removeAllElements() {
			mImageGetterVector.removeAllElements();
		}
	}

	static class ListenerQueue {
		private static ListenerQueue mInstance = null;

		private static java.util.Vector<QueueEntry> mObjs;

		private ListenerQueue() {
			mObjs = new java.util.Vector<QueueEntry>();
		}

		public static synchronized ListenerQueue getInstance() {
			if (mInstance == null) {
				mInstance = new ListenerQueue();
			}
			return mInstance;
		}

		public synchronized int add(ImageGetter getter) {
			Iterator<QueueEntry> iter = mObjs.iterator();
			int ret = SITUATION_DOWNLOADING;
			while (iter.hasNext()) {
				QueueEntry c = iter.next();
				// Only entries in the downloading situation count as in flight, so a URL with only
				// waiting entries starts a new download.
				if (c != null && c.getSituation() == SITUATION_DOWNLOADING) {
					if (c.getImageGetter() != null &&
						c.getImageGetter().getUrl() != null &&
						c.getImageGetter().getUrl().equalsIgnoreCase(getter.getUrl())) {
						ret = SITUATION_WAITING;
						break;
					}
				}
			}
			// The entry is recorded in either case; sendResult later matches it by URL and removes
			// it.
			mObjs.add(new QueueEntry(getter, ret));

			return ret;
		}

		public synchronized void sendResult(Bitmap bitmap, String url) {
			sendResult(bitmap, url, true);
		}

		/**
		 * Every matching entry is notified and removed, waiting and downloading alike, so one
		 * result serves all duplicates; the bitmap may be null after a failed download.
		 */
		private synchronized void sendResult(Bitmap bitmap, String url, boolean releaseSlot) {
			for (int i=0; i< mObjs.size(); i++) {
				QueueEntry c = mObjs.get(i);
				if (c.getSituation() == SITUATION_WAITING || c.getSituation() == SITUATION_DOWNLOADING) {
					if (c.getImageGetter().getUrl() != null &&
						c.getImageGetter().getUrl().equalsIgnoreCase(url)) {
						if (c.getImageGetter().getImageGetterListenner().isValid())
							c.getImageGetter().getImageGetterListenner().onComplete(bitmap);

						mObjs.remove(i);
						// Stepping the index back after removal keeps the next entry, which
						// shifted into slot i, from being skipped.
						i--;
					}
				}
			}

			// Every URL download result, even one nobody was waiting for, starts one queued getter
			// or frees a slot. Operation downloads never took a slot.
			if (releaseSlot) {
				ImageGetter getter = ImageGetterQueue.getInstance().popBack();
				if (getter != null) {
					getter.startDownload();
				}
			}
		}

		/**
		 * Pairs a getter with its situation code; ListenerQueue adds one per request and drops it
		 * once a result for that URL arrives.
		 */
		class QueueEntry {
			private ImageGetter mImageGetter;
			private int mSituation;

			public QueueEntry(ImageGetter getter, int situation) {
				setImageGetter(getter);
				setSituation(situation);
			}

			public ImageGetter getImageGetter() {
				return mImageGetter;
			}
			private void setImageGetter(ImageGetter mImageGetter) {
				this.mImageGetter = mImageGetter;
			}
			public int getSituation() {
				return mSituation;
			}
			public void setSituation(int mSituation) {
				this.mSituation = mSituation;
			}
		}

		public synchronized void removeAllElements() {
			mObjs.removeAllElements();
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public ImageGetterListener getImageGetterListenner() {
		return mImageGetterListenner;
	}

	public void setImageGetterListenner(ImageGetterListener mImageGetterListenner) {
		this.mImageGetterListenner = mImageGetterListenner;
	}

	public ServiceGraphicRetrievalOperation getOp() {
		return mOp;
	}

	public void setOp(ServiceGraphicRetrievalOperation mOp) {
		this.mOp = mOp;
	}
}
