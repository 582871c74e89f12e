/*
 * Shows remote images in ImageViews using an in-memory map keyed by URL, with one background
 * thread filling it. A cache hit layers the bitmap over the caller's drawables at once. A miss
 * pushes a request onto a stack, shows the stub icon on top meanwhile, and wakes PhotosLoader.
 * PhotosLoader takes the newest request first, downloads it, stores it in the map and posts a
 * BitmapDisplayer to the view's Activity. init must run before getInstance returns anything but
 * null, and three bundled drawables are preloaded under their resource ids.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceGraphicRetrievalOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class ImageLoader {
	private static ImageLoader instance = null;
	/**
	 * Keys are URLs, or the decimal resource id for the preloaded drawables; every access
	 * synchronizes on the map itself because the loader thread writes it.
	 */
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Context context;
	private final PhotosLoader loaderThread = new PhotosLoader();
	/**
	 * A stack makes the loader serve the most recently requested image first; its monitor is also
	 * what the loader waits on and startOperation notifies.
	 */
	private final Stack<OperationContainer> operationQueue = new Stack<OperationContainer>();
	private final int mStubImageId;

	private ImageLoader(Context context) {
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.context = context;
		mStubImageId = R.drawable.list_icon;
		loadLocalImages();
	}

	public static void init(Context context) {
		// Only the first call creates the loader, so its context is kept and later contexts are
		// ignored.
		if (instance == null)
			instance = new ImageLoader(context);
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	private void loadLocalImages() {
		int[] images = { R.drawable.notification_icon, R.drawable.list_icon,
				R.drawable.services_all };

		for (int i = 0; i < images.length; i++) {
			Drawable image = this.context.getResources()
					.getDrawable(images[i]);
			// The cast requires each preloaded resource to be a BitmapDrawable, otherwise a
			// ClassCastException is thrown during init.
			this.cache.put(Integer.toString(images[i]),
					((BitmapDrawable) image).getBitmap());
		}
	}

	public void displayImage(String url, ImageView imageView) {
		if (url == null || imageView == null) {
			Log.e(Constants.LOG_TAG,
					"ImageLoader::displayImage url or imageView is null");
			return;
		}
		displayImage(url, imageView, new ArrayList<Drawable>());
	}

	public void displayImage(String url, ImageView imageView,
			List<Drawable> originalDrawables) {
		// A null URL just shows the caller's drawables with the stub on top, and nothing is
		// queued.
		if (url == null) {
			setImageView(imageView, originalDrawables);
		} else if (cacheContains(url)) {
			Bitmap cachedBitmap = cacheGet(url);
			// The caller's list is changed in place: the bitmap is appended as the top layer.
			originalDrawables.add(new BitmapDrawable(cachedBitmap));
			LayerDrawable layerDrawable = new LayerDrawable(originalDrawables
					.toArray(new Drawable[originalDrawables.size()]));
			imageView.setImageDrawable(layerDrawable);
		} else {
			// The container keeps the same list, so BitmapDisplayer later appends the downloaded
			// bitmap to exactly the layers shown with the stub now.
			queueOperation(url, imageView, originalDrawables);
			setImageView(imageView, originalDrawables);
		}
	}

	public void displayImage(ServiceGraphicRetrievalOperation operation,
			ImageView imageView) {
		this.displayImage(operation, imageView, new ArrayList<Drawable>());
	}

	public void displayImage(ServiceGraphicRetrievalOperation operation,
			ImageView imageView, List<Drawable> originalDrawables) {
		// Operations share the map with plain URLs, keyed by the operation's URL.
		if (cacheContains(operation.getUrl())) {
			Bitmap cachedBitmap = cacheGet(operation.getUrl());
			originalDrawables.add(new BitmapDrawable(cachedBitmap));
			LayerDrawable layerDrawable = new LayerDrawable(originalDrawables
					.toArray(new Drawable[originalDrawables.size()]));
			imageView.setImageDrawable(layerDrawable);
		} else {
			queueOperation(operation, imageView, originalDrawables);
			setImageView(imageView, originalDrawables);
		}
	}

	// Shows the given drawables with the stub image layered on top
	private void setImageView(ImageView imageView,
			List<Drawable> originalDrawables) {
		// One extra slot holds the stub; with two caller drawables the array has three entries and
		// the stub at index 2 is drawn last, on top.
		Drawable[] drawables = new Drawable[originalDrawables.size() + 1];
		originalDrawables.toArray(drawables);
		drawables[originalDrawables.size()] = this.context.getResources()
				.getDrawable(this.mStubImageId);
		LayerDrawable layerDrawable = new LayerDrawable(drawables);
		imageView.setImageDrawable(layerDrawable);
	}

	private void queueOperation(ServiceGraphicRetrievalOperation operation,
			ImageView imageView, List<Drawable> originalDrawables) {
		OperationContainer container = new OperationContainer(operation,
				imageView, originalDrawables);
		startOperation(container);
	}

	private void queueOperation(String url, ImageView imageView,
			List<Drawable> originalDrawables) {
		OperationContainer container = new OperationContainer(url, imageView,
				originalDrawables);
		startOperation(container);
	}

	private void startOperation(OperationContainer container) {
		synchronized (this.operationQueue) {
			this.operationQueue.push(container);
			this.operationQueue.notifyAll();
		}
		// A Thread can be started only once, so it is started lazily on the first request and left
		// alone in any later state.
		if (loaderThread.getState() == Thread.State.NEW) {
			loaderThread.start();
		}
	}

	private Bitmap getBitmap(OperationContainer container) {
		Bitmap bitmap = null;
		// Operation requests are fetched by the operation's URL through the same plain URL
		// download.
		if (container.op != null) {
			bitmap = Util.getBitmap(container.op.getUrl());
		} else {
			bitmap = Util.getBitmap(container.url);
		}
		return bitmap;
	}

	/**
	 * Reads only the disk file that ImageGetter writes under the same hash key, not the in-memory
	 * map.
	 */
	public Bitmap getBitmapCache(String url) {
		if (url == null) {
			Log.e(Constants.LOG_TAG, "ImageLoader::getBitmap url is null");
			return null;
		}

		String hash = String.valueOf(url.hashCode());
		Cache cache = ApplicationData.getInstance().createCache(hash);
		return Util.decodeFile(cache.getFile());
	}

	public void putCache(String url, Bitmap bmp) {
		if (url == null || bmp == null) {
			Log.e(Constants.LOG_TAG,
					"ImageLoader::putCache url or bmp is null");
			return;
		}
		synchronized (cache) {
			cache.put(url, bmp);
		}
	}

	/**
	 * The interrupt either breaks a pending wait with InterruptedException or is seen by the
	 * Thread.interrupted check at the end of the loop, ending the loader.
	 */
	public void stopThread() {
		this.loaderThread.interrupt();
	}

	public void clearCache() {
		synchronized (this.cache) {
			this.cache.clear();
		}
	}

	private boolean cacheContains(String url) {
		synchronized (cache) {
			return cache.containsKey(url);
		}
	}

	private Bitmap cacheGet(String url) {
		synchronized (cache) {
			return cache.get(url);
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// The size check is made under the lock, and the loop re-checks the size
					// after waking.
					synchronized (operationQueue) {
						if (operationQueue.size() == 0) {
							operationQueue.wait();
						}
					}
					// After waking, a request is popped only if the stack is non-empty.
					if (operationQueue.size() != 0) {
						OperationContainer container;
						synchronized (operationQueue) {
							container = operationQueue.pop();
						}

						Bitmap bmp = getBitmap(container);
						// A failed download stores nothing and posts nothing, so the view keeps
						// showing the stub.
						if (bmp != null) {
							String url = null;
							if (container.op != null) {
								url = container.op.getUrl();
							} else {
								url = container.url;
							}
							synchronized (cache) {
								cache.put(url, bmp);
							}

							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									container.imageView, container.drawableList);
							// The view's context must be an Activity so the update can run on its
							// UI thread.
							Activity a = (Activity) container.imageView
									.getContext();
							a.runOnUiThread(bd);
						}
					}
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
				Log.e(Constants.LOG_TAG,"ImageLoader::decodeFile - InterruptedException: " + e.getMessage());
			}
		}
	}

	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		List<Drawable> drawableList;

		public BitmapDisplayer(Bitmap b, ImageView iv,
				List<Drawable> drawableList) {
			this.bitmap = b;
			this.imageView = iv;
			this.drawableList = drawableList;
		}

		/**
		 * The loader only posts non-null bitmaps, but a null one would show the stub instead.
		 */
		public synchronized void run() {
			Drawable drawable = null;
			if (bitmap != null) {
				drawable = new BitmapDrawable(bitmap);
			} else {
				drawable = context.getResources().getDrawable(mStubImageId);
			}
			drawableList.add(drawable);
			LayerDrawable layerDrawable = new LayerDrawable(drawableList
					.toArray(new Drawable[drawableList.size()]));
			imageView.setImageDrawable(layerDrawable);
		}
	}

	/**
	 * Exactly one of op and url is set, depending on the constructor; getBitmap and the loader
	 * test op first.
	 */
	private class OperationContainer {
		public ServiceGraphicRetrievalOperation op;
		public String url;
		public ImageView imageView;
		public List<Drawable> drawableList;

		public OperationContainer(ServiceGraphicRetrievalOperation op,
				ImageView imageView, List<Drawable> drawableList) {
			this.op = op;
			this.imageView = imageView;
			this.drawableList = drawableList;
		}

		public OperationContainer(String url, ImageView imageView,
				List<Drawable> drawableList) {
			this.url = url;
			this.imageView = imageView;
			this.drawableList = drawableList;
		}
	}

}
